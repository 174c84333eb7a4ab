/*
 * Runs the caption gateway class in its own JVM once per test class, waits for it to print
 * "listening", then drives ProtocolWizard instances against it while a Recorder queues every state
 * they report. Lines written to the gateway's standard input act as the captioner's typing or as
 * commands such as "/drop <session>". All tests share that one process and port. Recorder.await
 * consumes states as it goes, so each test must await states in the order the wizard reports them.
 */
package com.syterio.transport.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syterio.transport.transport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wizard against the caption gateway stand-in, run in its own process; lines written to the
 * gateway's console are the captioner's typing and commands.
 */
public class ProtocolWizardTest
{
	private static Process gateway;
	private static OutputStream console;
	private static int port;
	/**
	 * Filled by the reader thread with the gateway's merged output; only the startup wait reads
	 * it.
	 */
	private static final BlockingQueue<String> gatewayOutput = new LinkedBlockingQueue<>();

	/** Records the states a wizard reports. */
	static class Recorder implements ProtocolInterface
	{
		/**
		 * Filled on whatever thread the wizard reports from; await drains it from the test thread.
		 */
		final BlockingQueue<Object[]> states = new LinkedBlockingQueue<>();
		/**
		 * Gets every state await takes off the queue, including the wanted one, so tests can check
		 * what came before.
		 */
		final List<transport.STATE> seen = new ArrayList<>();

		public void processState(transport.STATE state, String reason)
		{
			states.add(new Object[] { state, reason });
		}

		/** Waits up to 5 s for the state and returns its text; states before it go to seen. */
		String await(transport.STATE wanted) throws InterruptedException
		{
			// One deadline covers the whole loop, so the 5 s bounds all the skipped states
			// together, not each poll.
			long end = System.currentTimeMillis() + 5000;
			while (true)
			{
				Object[] next = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (next == null)
				{
					// fail throws an AssertionError, which ends the loop.
					fail("no " + wanted + " after " + seen);
				}
				seen.add((transport.STATE) next[0]);
				if (next[0] == wanted)
				{
					return (String) next[1];
				}
			}
		}
	}

	@BeforeClass
	public static void startGateway() throws Exception
	{
		port = freePort();
		// The stubs.dir system property must name the module whose target/classes holds the
		// compiled gateway.
		String classes = new File(System.getProperty("stubs.dir"), "target/classes").getPath();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Merging stderr into stdout lets the one reader thread drain both streams, so the gateway
		// never blocks on a full pipe.
		gateway = new ProcessBuilder(java, "-cp", classes, "standin.gateway.CaptionGateway", String.valueOf(port))
				.redirectErrorStream(true).start();
		console = gateway.getOutputStream();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					gatewayOutput.add(line);
				}
			}
			catch (IOException e)
			{}
		});
		// A daemon thread does not keep the test JVM alive after the gateway is destroyed.
		reader.setDaemon(true);
		reader.start();
		String line;
		// Each poll waits up to 10 s, and lines before "listening" are dropped; null means a
		// timeout or closed output, which the assertNotNull below turns into a failure.
		while ((line = gatewayOutput.poll(10, TimeUnit.SECONDS)) != null && !line.contains("listening"))
		{}
		assertNotNull("gateway did not start", line);
	}

	@AfterClass
	public static void stopGateway() throws Exception
	{
		gateway.destroy();
		gateway.waitFor(5, TimeUnit.SECONDS);
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			// Port 0 makes the OS choose a port; the socket closes on return, which leaves the
			// port free for the gateway or for the absent-gateway test.
			return s.getLocalPort();
		}
	}

	private static void type(String line) throws IOException
	{
		// The newline ends the line the gateway reads, and the flush pushes it through the process
		// pipe at once.
		console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
	}

	private static ProtocolWizard wizard(Recorder r, int port)
	{
		ProtocolWizard w = new ProtocolWizard(r);
		w.host("localhost");
		w.port(port);
		w.ID("user1");
		w.deviceID("device1");
		return w;
	}

	@Test
	public void captionedCall() throws Exception
	{
		Recorder r = new Recorder();
		ProtocolWizard w = wizard(r, port);
		w.callNumber("5550100");
		w.callbackNumber("5550101");
		w.startCall();
		String session = r.await(transport.STATE.STATE_CONNECTED);
		assertEquals(session, w.session());
		String captioner = r.await(transport.STATE.STATE_ONLINE);
		assertTrue(captioner.matches("\\d+"));
		assertTrue(r.seen.containsAll(List.of(transport.STATE.STATE_CONTACTING_GATEWAY, transport.STATE.STATE_REGISTERING,
				transport.STATE.STATE_CALLING, transport.STATE.STATE_WAIT_OVER)));
		assertTrue(!r.seen.contains(transport.STATE.STATE_WAITING));

		// The en dash checks that UTF-8 text survives the gateway and the wizard unchanged.
		type("Hello, how are you – fine?");
		assertEquals("Hello, how are you – fine?", r.await(transport.STATE.STATE_DATA));
		type("Bye now");
		assertEquals("Bye now", r.await(transport.STATE.STATE_DATA));

		w.endCall();
		assertEquals("Call ended.", r.await(transport.STATE.STATE_CALL_ENDED));
		r.await(transport.STATE.STATE_ONHOOK);
	}

	@Test
	public void droppedConnectionIsLostAndItsSessionResumes() throws Exception
	{
		Recorder r = new Recorder();
		ProtocolWizard w = wizard(r, port);
		w.startCaptions();
		String session = r.await(transport.STATE.STATE_CONNECTED);
		r.await(transport.STATE.STATE_ONLINE);
		// The command makes the gateway drop this session's connection, which the wizard reports
		// as CONNECTION_LOST and then ONHOOK.
		type("/drop " + session);
		r.await(transport.STATE.STATE_CONNECTION_LOST);
		r.await(transport.STATE.STATE_ONHOOK);

		Recorder r2 = new Recorder();
		// This wizard is given no ID or device ID, only the host, the port and the dropped session
		// to resume.
		ProtocolWizard resumed = new ProtocolWizard(r2);
		resumed.host("localhost");
		resumed.port(port);
		resumed.session(session);
		resumed.resumeCall();
		assertEquals(session, r2.await(transport.STATE.STATE_CONNECTED));
		r2.await(transport.STATE.STATE_RESUME);
		type("still here");
		assertEquals("still here", r2.await(transport.STATE.STATE_DATA));
		resumed.stopCall();
		r2.await(transport.STATE.STATE_CALL_ENDED);
	}

	@Test
	public void resumeOfUnknownSessionIsAnError() throws Exception
	{
		Recorder r = new Recorder();
		ProtocolWizard w = wizard(r, port);
		w.session("no-such-session");
		w.resumeCall();
		r.await(transport.STATE.STATE_ERROR);
		r.await(transport.STATE.STATE_ONHOOK);
		assertTrue(!r.seen.contains(transport.STATE.STATE_CONNECTION_LOST));
	}

	@Test
	public void absentGatewayFailsToConnect() throws Exception
	{
		// Nothing listens on this freed port, so connecting fails; the CONNECT_FAILED text must
		// equal the ConnectionRetryException message for the same host and port.
		int unused = freePort();
		Recorder r = new Recorder();
		ProtocolWizard w = wizard(r, unused);
		w.startCall();
		assertEquals(new ConnectionRetryException("localhost", unused).getMessage(),
				r.await(transport.STATE.STATE_CONNECT_FAILED));
		r.await(transport.STATE.STATE_ONHOOK);
	}
}
