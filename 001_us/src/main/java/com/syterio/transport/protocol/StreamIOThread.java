package com.syterio.transport.protocol;

import com.syterio.transport.transport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Background thread that repeatedly lets the wizard process its input stream
 * until forced to exit or the stream goes away.
 *
 */
class StreamIOThread extends Thread {
	
	ProtocolWizard mWizard;
	/**
	 * Not volatile, so an exit set from another thread may not be seen by the loop right away.
	 */
	boolean forceExit = false;
	
	public StreamIOThread(ProtocolWizard pw){
		setPriority(Thread.MIN_PRIORITY);
		this.mWizard = pw;
	}

	public void run(){
		try {
		while(!done()){
			// A null input stream ends the loop for good by setting the exit flag before breaking.
			if(mWizard.inputStream()==null){
				transport.trace("ProtocolWizard.StreamIOThread.run() EXITING via break because mWizard.inputStream()==null");
				setForceExit(true);
				break;
			}
			mWizard.processData();
			try {
				// Polls every 100 ms; an interrupt only cuts one sleep short and does not stop the
				// thread.
				sleep(100);
			} catch (InterruptedException ignore) {}
		}
		} catch (Exception e) { 
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            transport.trace("ProtocolWizard.StreamIOThread.run() got Exception="+result.toString());
		}
		transport.trace("ProtocolWizard.StreamIOThread.run() EXIT");
	}
	
	public void setForceExit(boolean b){
		forceExit = b;
	}
	
	public boolean getForceExit(){
		return forceExit;
	}
	
	public boolean done(){
		return forceExit;
	}
}
