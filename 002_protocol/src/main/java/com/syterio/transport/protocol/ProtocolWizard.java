package com.syterio.transport.protocol;

import com.syterio.transport.CCEnvironment;
import com.syterio.transport.CCTransportType;
import com.syterio.transport.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client side of the caption protocol. One wizard carries one call: startCall, startCaptions,
 * resumeCall, pickUpCall or declineCall connects to the gateway, sends REGISTER with the fields
 * set on the wizard and then the call's own command; endCall and stopCall send END or STOP later.
 * Lines are UTF-8, one per message; values are sent as URL-encoded key=value pairs joined by '&'.
 * The gateway answers with "<EVENT> <text>" lines, each reported to the ProtocolInterface as the
 * matching transport.STATE.
 *
 * Connecting and writing run in order on the wizard's own sender thread and reading runs on a
 * StreamIOThread, so no call on the wizard touches the network on the caller's thread.
 */
public class ProtocolWizard
{
	/** Connect attempts before giving up with a ConnectionRetryException. */
	private static final int CONNECT_ATTEMPTS = 3;
	/** Pause between two connect attempts, in milliseconds. */
	private static final int RETRY_DELAY = 1000;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	/** How long endCall and stopCall wait for the gateway's ENDED before closing anyway. */
	private static final int ENDED_WAIT = 5 * 1000;
	private static final int DEFAULT_PORT = 10036;

	private final ProtocolInterface mListener;
	/** Serializes reports, so an answer is never reported before the command that caused it. */
	private final Object mLock = new Object();
	private final ScheduledExecutorService mSender;

	private String mHost = null;
	private int mPort = DEFAULT_PORT;
	private String mID = null;
	private String mDeviceID = null;
	private String mPushToken = null;
	private String mToken = null;
	private String mUserAgent = null;
	private String mAppVersion = null;
	private String mDeviceCaps = null;
	private String mCallType = null;
	private CCEnvironment mEnvironment = null;
	private CCTransportType mTransportType = CCTransportType.CUSTOM;
	private String mCallNumber = null;
	private String mCallbackNumber = null;
	private String mInstructions = null;
	private volatile String mSession = null;

	private Socket mSocket = null;
	private OutputStream mOut = null;
	private volatile InputStream mIn = null;
	private StreamIOThread mReader = null;
	private final byte[] mBuffer = new byte[4096];
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

	/** A call has been started on this wizard. */
	private volatile boolean mStarted = false;
	/** END, STOP or DECLINE was asked for: the connection closing is expected. */
	private volatile boolean mEnding = false;
	/** The gateway ended the call (ENDED, ERROR, DEVICEFAILED) or connecting failed. */
	private volatile boolean mCallOver = false;
	private volatile boolean mClosed = false;

	public ProtocolWizard(ProtocolInterface pi)
	{
		mListener = pi;
		ScheduledThreadPoolExecutor sender = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "ProtocolWizard.sender");
			t.setDaemon(true);
			return t;
		});
		sender.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		mSender = sender;
	}

	public void host(String host)
	{
		mHost = host;
	}

	public void port(int port)
	{
		mPort = port;
	}

	public void ID(String id)
	{
		mID = id;
	}

	public void deviceID(String deviceID)
	{
		mDeviceID = deviceID;
	}

	public void pushToken(String pushToken)
	{
		mPushToken = pushToken;
	}

	/**
	 * The token handed to this call (from the intent); sent as the registration's token.
	 */
	public void overrideToken(String token)
	{
		mToken = token;
	}

	public void userAgent(String userAgent)
	{
		mUserAgent = userAgent;
	}

	public void appVersion(String appVersion)
	{
		mAppVersion = appVersion;
	}

	public void deviceCaps(String deviceCaps)
	{
		mDeviceCaps = deviceCaps;
	}

	public void callType(String callType)
	{
		mCallType = callType;
	}

	public void environment(CCEnvironment env)
	{
		mEnvironment = env;
	}

	public void transportType(CCTransportType type)
	{
		mTransportType = type;
	}

	public void callNumber(String number)
	{
		mCallNumber = number;
	}

	public void callbackNumber(String number)
	{
		mCallbackNumber = number;
	}

	public void instructions(String instructions)
	{
		mInstructions = instructions;
	}

	/**
	 * The session to resume, pick up or decline.
	 */
	public void session(String session)
	{
		mSession = session;
	}

	/**
	 * The session id the gateway gave in CONNECTED, or the one set.
	 */
	public String session()
	{
		return mSession;
	}

	/**
	 * Places a captioned call to the call number.
	 */
	public void startCall()
	{
		open("CALL", pairs("number", mCallNumber, "callback", mCallbackNumber, "instructions", mInstructions));
	}

	/**
	 * Opens a captions-only session.
	 */
	public void startCaptions()
	{
		open("CAPTIONS", "");
	}

	/**
	 * Reattaches to the session set with session(String).
	 */
	public void resumeCall()
	{
		open("RESUME", pairs("session", mSession));
	}

	/**
	 * Answers the rung inbound session set with session(String).
	 */
	public void pickUpCall()
	{
		open("PICKUP", pairs("session", mSession));
	}

	/**
	 * Refuses the rung inbound session set with session(String); the gateway closes the
	 * connection after it.
	 */
	public void declineCall()
	{
		if (mStarted)
		{
			return;
		}
		mEnding = true;
		open("DECLINE", pairs("session", mSession));
	}

	/**
	 * Sends END; the gateway's ENDED is reported as STATE_CALL_ENDED before the wizard closes.
	 */
	public void endCall()
	{
		finish("END");
	}

	/**
	 * Sends STOP, the end of a captions-only session; otherwise as endCall.
	 */
	public void stopCall()
	{
		finish("STOP");
	}

	/**
	 * The stream StreamIOThread reads from, null once the wizard is closed.
	 */
	InputStream inputStream()
	{
		return mIn;
	}

	/**
	 * Called by StreamIOThread: reads what the gateway sent (blocking until something arrives) and
	 * reports every complete line. The end of the stream closes the wizard.
	 */
	void processData()
	{
		InputStream in = mIn;
		if (in == null)
		{
			return;
		}
		int n;
		try
		{
			n = in.read(mBuffer);
		}
		catch (IOException e)
		{
			transport.trace("ProtocolWizard.processData() read failed: " + e);
			n = -1;
		}
		if (n < 0)
		{
			lost();
			return;
		}
		for (int i = 0; i < n && !mClosed; i++)
		{
			if (mBuffer[i] == '\n')
			{
				String line = new String(mLine.toByteArray(), StandardCharsets.UTF_8);
				mLine.reset();
				if (line.endsWith("\r"))
				{
					line = line.substring(0, line.length() - 1);
				}
				dispatch(line);
			}
			else
			{
				mLine.write(mBuffer[i]);
			}
		}
	}

	/**
	 * Queues the connection, REGISTER and the command on the sender thread.
	 */
	private void open(final String command, final String args)
	{
		if (mStarted)
		{
			transport.trace("ProtocolWizard.open() " + command + " ignored, this wizard already started a call");
			return;
		}
		mStarted = true;
		final boolean decline = mEnding;
		mSender.execute(() -> {
			// endCall before the connection was made: nothing to end.
			if (mEnding && !decline)
			{
				close();
				return;
			}
			if (!connect())
			{
				return;
			}
			synchronized (mLock)
			{
				send("REGISTER " + registration());
				report(transport.STATE.STATE_REGISTERING, "Registering with the captioning system");
				send(args.length() > 0 ? command + " " + args : command);
				if (command.equals("CALL"))
				{
					report(transport.STATE.STATE_CALLING, "Calling " + mCallNumber);
				}
			}
			if (decline)
			{
				// the gateway closes the connection after DECLINE; close anyway if it does not
				mSender.schedule(this::close, ENDED_WAIT, TimeUnit.MILLISECONDS);
			}
		});
	}

	private void finish(final String command)
	{
		if (!mStarted || mEnding || mClosed)
		{
			return;
		}
		mEnding = true;
		try
		{
			mSender.execute(() -> {
				if (mClosed)
				{
					return;
				}
				if (mOut == null || mCallOver)
				{
					close();
					return;
				}
				send(command);
				mSender.schedule(this::close, ENDED_WAIT, TimeUnit.MILLISECONDS);
			});
		}
		catch (java.util.concurrent.RejectedExecutionException e)
		{
			// closed meanwhile
		}
	}

	/**
	 * Runs on the sender thread. Reports CONTACTING_GATEWAY, then tries CONNECT_ATTEMPTS times;
	 * when they run out it reports CONNECT_FAILED with the ConnectionRetryException's message.
	 */
	private boolean connect()
	{
		report(transport.STATE.STATE_CONTACTING_GATEWAY, "Contacting " + mHost + ":" + mPort);
		try
		{
			Socket socket = connectWithRetries();
			synchronized (mLock)
			{
				mSocket = socket;
				mOut = socket.getOutputStream();
				mIn = socket.getInputStream();
			}
		}
		catch (ConnectionRetryException e)
		{
			mCallOver = true;
			report(transport.STATE.STATE_CONNECT_FAILED, e.getMessage());
			close();
			return false;
		}
		catch (IOException e)
		{
			mCallOver = true;
			report(transport.STATE.STATE_CONNECT_FAILED, e.getMessage());
			close();
			return false;
		}
		mReader = new StreamIOThread(this);
		mReader.setDaemon(true);
		mReader.start();
		return true;
	}

	private Socket connectWithRetries() throws ConnectionRetryException
	{
		for (int attempt = 1; attempt <= CONNECT_ATTEMPTS; attempt++)
		{
			Socket socket = new Socket();
			try
			{
				socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
				return socket;
			}
			catch (IOException e)
			{
				transport.trace("ProtocolWizard.connect() attempt " + attempt + " to " + mHost + ":" + mPort + " failed: " + e);
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{}
			}
			if (attempt < CONNECT_ATTEMPTS)
			{
				try
				{
					Thread.sleep(RETRY_DELAY);
				}
				catch (InterruptedException ie)
				{
					break;
				}
			}
		}
		throw new ConnectionRetryException(mHost, mPort);
	}

	/**
	 * Maps one gateway line "<EVENT> <text>" to its state.
	 */
	private void dispatch(String line)
	{
		transport.trace("ProtocolWizard received " + line);
		int space = line.indexOf(' ');
		String event = space < 0 ? line : line.substring(0, space);
		String text = space < 0 ? "" : line.substring(space + 1);
		transport.STATE state;
		switch (event)
		{
			case "CONNECTED":
				mSession = text;
				state = transport.STATE.STATE_CONNECTED;
				break;
			case "QUEUED":
				state = transport.STATE.STATE_QUEUED;
				break;
			case "WAITING":
				state = transport.STATE.STATE_WAITING;
				break;
			case "WAITOVER":
				state = transport.STATE.STATE_WAIT_OVER;
				break;
			case "ONLINE":
				state = transport.STATE.STATE_ONLINE;
				break;
			case "DATA":
				state = transport.STATE.STATE_DATA;
				break;
			case "RESUMED":
				state = transport.STATE.STATE_RESUME;
				break;
			case "INCOMING":
				state = transport.STATE.STATE_WAITING_FOR_INCOMING_CALL;
				break;
			case "OFFLINE":
				state = transport.STATE.STATE_OFFLINE;
				break;
			case "ENDED":
				mCallOver = true;
				state = transport.STATE.STATE_CALL_ENDED;
				break;
			case "ERROR":
				mCallOver = true;
				state = transport.STATE.STATE_ERROR;
				break;
			case "DEVICEFAILED":
				mCallOver = true;
				state = transport.STATE.STATE_DEVICE_FAILED;
				break;
			default:
				transport.trace("ProtocolWizard.dispatch() unknown event " + event);
				return;
		}
		report(state, text);
		if (state == transport.STATE.STATE_CALL_ENDED)
		{
			close();
		}
	}

	/**
	 * The stream ended or failed. Unless the call was over or being ended, that is a lost
	 * connection.
	 */
	private void lost()
	{
		if (mClosed)
		{
			return;
		}
		if (!mEnding && !mCallOver)
		{
			report(transport.STATE.STATE_CONNECTION_LOST, "The connection to the captioning system was lost.");
		}
		close();
	}

	private void close()
	{
		synchronized (mLock)
		{
			if (mClosed)
			{
				return;
			}
			mClosed = true;
			mIn = null;
			mOut = null;
			if (mReader != null)
			{
				mReader.setForceExit(true);
			}
			if (mSocket != null)
			{
				try
				{
					mSocket.close();
				}
				catch (IOException e)
				{}
			}
			mSender.shutdownNow();
		}
		report(transport.STATE.STATE_ONHOOK, "");
	}

	private void send(String line)
	{
		OutputStream out = mOut;
		if (out == null)
		{
			return;
		}
		try
		{
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch (IOException e)
		{
			// the reader sees the broken connection and reports it
			transport.trace("ProtocolWizard.send() failed: " + e);
		}
	}

	private void report(transport.STATE state, String text)
	{
		synchronized (mLock)
		{
			mListener.processState(state, text);
		}
	}

	private String registration()
	{
		return pairs("id", mID, "deviceID", mDeviceID, "pushToken", mPushToken, "token", mToken,
				"userAgent", mUserAgent, "appVersion", mAppVersion, "deviceCaps", mDeviceCaps,
				"callType", mCallType, "environment", mEnvironment != null ? mEnvironment.name() : null);
	}

	/**
	 * key=value pairs, URL-encoded and joined by '&'; unset (null) values are left out.
	 */
	private static String pairs(String... keysAndValues)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
		{
			if (keysAndValues[i + 1] == null)
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
