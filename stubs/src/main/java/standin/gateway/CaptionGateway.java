/*
 * Stand-in for the relay's caption gateway, the server end of the caption protocol that
 * com.syterio.transport.protocol.ProtocolWizard speaks. A plain Java program run
 * in its own process:
 *
 *   java -cp stubs/target/classes standin.gateway.CaptionGateway [port]
 *
 * It listens on 127.0.0.1 (port 10036 unless given) for UTF-8 lines. The client sends
 * "REGISTER key=value&..." and then one of CALL, CAPTIONS, RESUME, PICKUP or DECLINE, later END or
 * STOP; the gateway answers "<EVENT> <text>" lines. Sessions get a captioner number after a short
 * wait, and the captioner is whoever types on this program's console: every line typed goes to
 * the online sessions as DATA. Lines starting with '/' are commands (printed at start). A session
 * outlives its connection, so a dropped client can RESUME it until it is ended.
 *
 * A registration without a user id gets DEVICEFAILED when it asks for a call, captions, a pickup
 * or a decline. RESUME needs no id: the live session it names stands for the registration it was
 * opened with.
 */
package standin.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CaptionGateway
{
	static final int DEFAULT_PORT = 10036;
	/** How long a new session waits for its captioner, in milliseconds. */
	static final long WAIT_MILLIS = 500;
	static final String HELP = "Commands: /hangup [session]  /drop [session]  /ring <userid> <caller number>  /quit  /help"
			+ " ; any other line is sent to the online sessions as captions.";

	private final ServerSocket mServer;
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "gateway-timer");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, Session> mSessions = new LinkedHashMap<>();
	private final List<Connection> mConnections = new ArrayList<>();
	/** The latest registration of each user id, for the push of a rung call. */
	private final Map<String, Map<String, String>> mDevices = new HashMap<>();
	private int mNextConnection = 1;
	private int mNextCaptioner = 4001;

	static class Session
	{
		final String id;
		/** CALL, CAPTIONS or INBOUND */
		final String kind;
		final String number;
		final String userId;
		boolean ringing;
		boolean online;
		int captioner;
		Connection conn;

		Session(String kind, String number, String userId)
		{
			this.id = UUID.randomUUID().toString();
			this.kind = kind;
			this.number = number;
			this.userId = userId;
		}
	}

	class Connection implements Runnable
	{
		final int number;
		final Socket socket;
		final OutputStream out;
		Map<String, String> registration;
		Session session;

		Connection(int number, Socket socket) throws IOException
		{
			this.number = number;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run()
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					handle(this, line);
				}
			}
			catch (IOException e)
			{
				// dropped
			}
			dropped(this);
		}

		void send(String event, String text)
		{
			String line = text.isEmpty() ? event : event + " " + text;
			synchronized (out)
			{
				try
				{
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				catch (IOException e)
				{
					// the reader sees the broken connection
				}
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{}
		}
	}

	public CaptionGateway(int port) throws IOException
	{
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		CaptionGateway gateway = new CaptionGateway(port);
		Thread acceptor = new Thread(gateway::accept, "gateway-accept");
		acceptor.start();
		log("Caption gateway listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
		log(HELP);
		gateway.console(System.in);
	}

	static void log(String s)
	{
		System.out.println(s);
		System.out.flush();
	}

	private void accept()
	{
		while (true)
		{
			try
			{
				Socket socket = mServer.accept();
				Connection conn;
				synchronized (this)
				{
					conn = new Connection(mNextConnection++, socket);
					mConnections.add(conn);
				}
				log("connection " + conn.number + " from " + socket.getRemoteSocketAddress());
				new Thread(conn, "gateway-connection-" + conn.number).start();
			}
			catch (IOException e)
			{
				if (mServer.isClosed())
				{
					return;
				}
				log("accept failed: " + e);
			}
		}
	}

	/**
	 * Reads the captioner's console until it ends; the gateway goes on serving after that.
	 */
	void console(InputStream input) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith("/"))
			{
				command(line.substring(1).trim().split("\\s+"));
			}
			else if (!line.isEmpty())
			{
				captions(line);
			}
		}
		log("console closed; still serving");
	}

	private synchronized void command(String[] words)
	{
		String arg = words.length > 1 ? words[1] : null;
		switch (words[0])
		{
			case "hangup":
				for (Session s : targets(arg))
				{
					if (s.ringing)
					{
						continue;
					}
					mSessions.remove(s.id);
					log("session " + s.id + " hung up by the other party");
					if (s.conn != null)
					{
						s.conn.session = null;
						s.conn.send("ENDED", "Call ended.");
						closeConnection(s.conn);
					}
				}
				break;
			case "drop":
				List<Connection> drop = new ArrayList<>();
				if (arg == null)
				{
					drop.addAll(mConnections);
				}
				else
				{
					for (Session s : targets(arg))
					{
						if (s.conn != null)
						{
							drop.add(s.conn);
						}
					}
				}
				for (Connection c : drop)
				{
					log("dropping connection " + c.number
							+ (c.session != null ? "; session " + c.session.id + " kept for resume" : ""));
					detach(c);
					closeConnection(c);
				}
				break;
			case "ring":
				if (words.length < 3)
				{
					log("usage: /ring <userid> <caller number>");
					break;
				}
				ring(words[1], words[2]);
				break;
			case "quit":
				for (Connection c : new ArrayList<>(mConnections))
				{
					c.send("OFFLINE", "The captioning system is going offline.");
					closeConnection(c);
				}
				log("gateway stopped");
				System.exit(0);
				break;
			default:
				log(HELP);
				break;
		}
	}

	private List<Session> targets(String sessionId)
	{
		List<Session> list = new ArrayList<>();
		if (sessionId == null)
		{
			list.addAll(mSessions.values());
		}
		else if (mSessions.containsKey(sessionId))
		{
			list.add(mSessions.get(sessionId));
		}
		else
		{
			log("no session " + sessionId);
		}
		return list;
	}

	/**
	 * Opens a ringing inbound session for the user and prints the push that would reach the
	 * user's device, fields in the order the app reads them: user, method, session, device,
	 * number, time.
	 */
	private void ring(String userId, String callerNumber)
	{
		Session s = new Session("INBOUND", callerNumber, userId);
		s.ringing = true;
		mSessions.put(s.id, s);
		Map<String, String> device = mDevices.getOrDefault(userId, new HashMap<>());
		String deviceId = device.getOrDefault("deviceID", "");
		String message = "user=" + enc(userId)
				+ "&method=INBOUNDCALL"
				+ "&session=" + enc(s.id)
				+ "&device=" + enc(deviceId)
				+ "&number=" + enc(callerNumber)
				+ "&time=" + System.currentTimeMillis();
		log("ringing user " + userId + " from " + callerNumber + ", session " + s.id
				+ " (device " + (deviceId.isEmpty() ? "unknown" : deviceId)
				+ ", push token " + device.getOrDefault("pushToken", "unknown") + ")");
		log("PUSH " + message);
	}

	private synchronized void captions(String text)
	{
		int n = 0;
		for (Session s : mSessions.values())
		{
			if (s.online && s.conn != null)
			{
				s.conn.send("DATA", text);
				n++;
			}
		}
		log("captions to " + n + " session(s): " + text);
	}

	private synchronized void handle(Connection conn, String line)
	{
		int space = line.indexOf(' ');
		String cmd = space < 0 ? line : line.substring(0, space);
		Map<String, String> f = fields(space < 0 ? "" : line.substring(space + 1));
		Map<String, String> shown = new LinkedHashMap<>(f);
		shown.computeIfPresent("token", (k, v) -> "<hidden>");
		log("connection " + conn.number + ": " + cmd + (f.isEmpty() ? "" : " " + shown));
		Session s;
		switch (cmd)
		{
			case "REGISTER":
				conn.registration = f;
				if (!f.getOrDefault("id", "").isEmpty())
				{
					mDevices.put(f.get("id"), f);
				}
				break;
			case "CALL":
			case "CAPTIONS":
				if (!registered(conn))
				{
					break;
				}
				s = new Session(cmd, f.get("number"), conn.registration.get("id"));
				mSessions.put(s.id, s);
				attach(s, conn);
				log("session " + s.id + " opened: " + cmd + (s.number != null ? " to " + s.number : "")
						+ " for user " + s.userId);
				conn.send("CONNECTED", s.id);
				int ahead = 0;
				for (Session other : mSessions.values())
				{
					if (other != s && !other.online && !other.ringing)
					{
						ahead++;
					}
				}
				if (ahead > 0)
				{
					conn.send("QUEUED", ahead + " call(s) ahead of you.");
				}
				scheduleOnline(s);
				break;
			case "RESUME":
				s = mSessions.get(f.getOrDefault("session", ""));
				if (s == null || s.ringing)
				{
					error(conn, "No session " + f.getOrDefault("session", "") + " to resume.");
					break;
				}
				attach(s, conn);
				log("session " + s.id + " resumed on connection " + conn.number);
				conn.send("CONNECTED", s.id);
				conn.send("RESUMED", "Call resumed.");
				break;
			case "PICKUP":
				s = ringing(conn, f);
				if (s == null)
				{
					break;
				}
				s.ringing = false;
				attach(s, conn);
				log("session " + s.id + " picked up on connection " + conn.number);
				conn.send("CONNECTED", s.id);
				conn.send("INCOMING", "Waiting for the caller " + s.number + " to connect...");
				scheduleOnline(s);
				break;
			case "DECLINE":
				s = ringing(conn, f);
				if (s == null)
				{
					break;
				}
				mSessions.remove(s.id);
				log("session " + s.id + " declined");
				closeConnection(conn);
				break;
			case "END":
			case "STOP":
				s = detach(conn);
				if (s != null)
				{
					mSessions.remove(s.id);
					log("session " + s.id + (cmd.equals("END") ? " ended" : " stopped"));
				}
				conn.send("ENDED", cmd.equals("END") ? "Call ended." : "Captions stopped.");
				closeConnection(conn);
				break;
			default:
				error(conn, "Unknown command " + cmd + ".");
				break;
		}
	}

	/** The rung session a PICKUP or DECLINE names, or null after answering the error. */
	private Session ringing(Connection conn, Map<String, String> f)
	{
		if (!registered(conn))
		{
			return null;
		}
		Session s = mSessions.get(f.getOrDefault("session", ""));
		if (s == null || !s.ringing)
		{
			error(conn, "No ringing call " + f.getOrDefault("session", "") + ".");
			return null;
		}
		return s;
	}

	private boolean registered(Connection conn)
	{
		if (conn.registration == null || conn.registration.getOrDefault("id", "").isEmpty())
		{
			log("connection " + conn.number + ": device failed, no user id registered");
			conn.send("DEVICEFAILED", "This device is not registered for captioned calls.");
			closeConnection(conn);
			return false;
		}
		return true;
	}

	private void error(Connection conn, String text)
	{
		log("connection " + conn.number + ": error: " + text);
		conn.send("ERROR", text);
		closeConnection(conn);
	}

	private void attach(Session s, Connection conn)
	{
		if (s.conn != null && s.conn != conn)
		{
			s.conn.session = null;
		}
		detach(conn);
		s.conn = conn;
		conn.session = s;
	}

	/**
	 * Takes the connection off its session (the session stays) and returns that session.
	 */
	private Session detach(Connection conn)
	{
		Session s = conn.session;
		if (s != null && s.conn == conn)
		{
			s.conn = null;
		}
		conn.session = null;
		return s;
	}

	private void scheduleOnline(Session s)
	{
		mTimer.schedule(() -> online(s), WAIT_MILLIS, TimeUnit.MILLISECONDS);
	}

	private synchronized void online(Session s)
	{
		if (mSessions.get(s.id) != s || s.online)
		{
			return;
		}
		s.online = true;
		s.captioner = mNextCaptioner++;
		log("session " + s.id + " online with captioner " + s.captioner);
		if (s.conn != null)
		{
			if (!s.kind.equals("INBOUND"))
			{
				s.conn.send("WAITOVER", "A captioner is joining.");
			}
			s.conn.send("ONLINE", String.valueOf(s.captioner));
		}
	}

	private void closeConnection(Connection conn)
	{
		mConnections.remove(conn);
		conn.close();
	}

	private synchronized void dropped(Connection conn)
	{
		if (!mConnections.remove(conn))
		{
			return;
		}
		Session s = detach(conn);
		log("connection " + conn.number + " lost" + (s != null ? "; session " + s.id + " kept for resume" : ""));
	}

	private static Map<String, String> fields(String text)
	{
		Map<String, String> f = new LinkedHashMap<>();
		if (text.isEmpty())
		{
			return f;
		}
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
