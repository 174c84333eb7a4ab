/*
 * Checked exception saying retry attempts ran out; its message adds host and port only when they
 * were supplied.
 */
package com.syterio.transport.protocol;

public class ConnectionRetryException extends Exception
{
    
	private static final long serialVersionUID = -1448810556948105445L;
	private String mHost = null;
	private int mPort = -1;

	public ConnectionRetryException(String h)
	{
		mHost = h;
	}

	public ConnectionRetryException(String h, int p)
	{
		mHost = h;
		mPort = p;
	}

	public String getMessage()
	{
		StringBuffer sb = new StringBuffer("Maximum number retry attempts exceeded.");
		if (mHost != null)
		{
			sb.append(" Host: [" + mHost + "]");
		}
		// A port of -1 means none was given, so the one-argument constructor omits it.
		if (mPort != -1)
		{
			sb.append(" Port: [" + mPort + "]");
		}
		return sb.toString();
	}
}
