package com.syterio.transport.protocol;

public class ConnectionRetryException extends Exception {

	private static final long serialVersionUID = -1448810556948105445L;
	
	/**
	 * Null host is left out of the message.
	 */
	private String	host = null;
	private int		port = -1;

	public ConnectionRetryException(String h) {
		host = h;
	}
	
	public ConnectionRetryException(String h, int p) {
		host = h;
		port = p;
	}

	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer("Maximum number retry attempts exceeded.");
		if (host != null)
		{
			sb.append(" Host: ["+host+"]");
		}
		
		// A port of -1 means none was given, so the one-argument constructor omits the port from
		// the message.
		if (port != -1)
		{
			sb.append(" Port: ["+port+"]");
		}
		
		return sb.toString();
	}
	
	
}
