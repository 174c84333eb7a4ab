package com.syterio.transport;

import java.util.logging.Logger;

/**
 * Shared pieces of the caption transport: the trace log and the states a ProtocolWizard reports
 * to its ProtocolInterface.
 */
public class transport
{
	private static final Logger log = Logger.getLogger("com.syterio.transport");

	/**
	 * The states reported through ProtocolInterface.processState. The gateway's events map to
	 * CONNECTED, QUEUED, WAITING, WAIT_OVER, ONLINE, DATA, RESUME, WAITING_FOR_INCOMING_CALL,
	 * CALL_ENDED, ERROR, DEVICE_FAILED and OFFLINE; the wizard adds CONTACTING_GATEWAY,
	 * REGISTERING, CALLING, CONNECT_FAILED, CONNECTION_LOST and ONHOOK itself.
	 */
	public enum STATE
	{
		STATE_ONHOOK,
		STATE_CONTACTING_GATEWAY,
		STATE_CONNECT_FAILED,
		STATE_REGISTERING,
		STATE_DEVICE_FAILED,
		STATE_CALLING,
		STATE_CONNECTED,
		STATE_QUEUED,
		STATE_WAITING,
		STATE_WAIT_OVER,
		STATE_WAITING_FOR_INCOMING_CALL,
		STATE_ONLINE,
		STATE_DATA,
		STATE_RESUME,
		STATE_OFFLINE,
		STATE_ERROR,
		STATE_CONNECTION_LOST,
		STATE_CALL_ENDED
	}

	/**
	 * Writes one line to the transport's trace log (java.util.logging, level FINE).
	 */
	public static void trace(String s)
	{
		log.fine(s);
	}
}
