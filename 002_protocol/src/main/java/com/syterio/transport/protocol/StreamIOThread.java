/*
 * Low-priority worker that asks a ProtocolWizard to process data every 100 ms until forced to exit
 * or its input stream becomes null.
 */
package com.syterio.transport.protocol;

import com.syterio.transport.transport;

import java.io.PrintWriter;
import java.io.StringWriter;

class StreamIOThread extends Thread
{
	/**
	 * Volatile, so another thread's setForceExit is seen by the loop.
	 */
	volatile boolean forceExit = false;
	ProtocolWizard mWizard;

	public StreamIOThread(ProtocolWizard pw) 
	{
		setPriority(Thread.MIN_PRIORITY);
		mWizard = pw;
	}
	
	public void run()
	{
		try
		{
			while (done() == false)
			{
				if (mWizard.inputStream() != null)
				{
					mWizard.processData();
				}
				else
				{
					transport.trace("ProtocolWizard.StreamIOThread.run() EXITING via break because mWizard.inputStream()==null");
					// Setting the flag before breaking keeps done() and getForceExit() true after
					// this exit.
					this.setForceExit(true);
					break;
				}
				
				// An interrupt only shortens the pause; the loop continues until forceExit is set.
				try
				{
					sleep(100);
				}
				catch(InterruptedException ie)
				{}
			}
		}
		catch(Exception exc)
		{
			// Any exception from processData ends the thread, after its stack trace is traced as
			// text.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exc.printStackTrace(pw);
			transport.trace("ProtocolWizard.StreamIOThread.run() got Exception="+sw.toString());
		}
		transport.trace("ProtocolWizard.StreamIOThread.run() EXIT");
	}
	
	public void setForceExit(boolean b)
	{
		forceExit = b;
	}
	
	public boolean getForceExit()
	{
		return forceExit;
	}
	
	public boolean done()
	{
		return forceExit;
	}
}
