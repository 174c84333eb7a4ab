package us.dorvobex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in servers of stubs/ (the caption gateway and the web service) in processes of
 * their own, once per JVM, for the tests and the start. Robolectric loads this class anew in each
 * sandbox, so the running processes are kept in the JVM-wide system properties.
 */
public final class StandIns {

	private StandIns() {
	}

	/** The gateway's console: each line written goes to it as if typed there. */
	public static PrintWriter gateway() {
		return (PrintWriter) running("standin.gateway.CaptionGateway", 10036)[0];
	}

	/** Waits for the gateway to print a line holding text, and returns that line. */
	public static String awaitGateway(String text) throws InterruptedException {
		return await(running("standin.gateway.CaptionGateway", 10036), text);
	}

	/** Waits for the web service to print a line holding text, and returns that line. */
	public static String awaitWebService(String text) throws InterruptedException {
		return await(running("standin.websvc.WebServiceStandIn", 443), text);
	}

	@SuppressWarnings("unchecked")
	private static String await(Object[] server, String text) throws InterruptedException {
		BlockingQueue<String> out = (BlockingQueue<String>) server[1];
		long end = System.currentTimeMillis() + 10000;
		String line;
		while ((line = out.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("the stand-in never printed " + text);
	}

	/** Registers the phone's contacts and call log stand-in with Robolectric's content resolver. */
	public static void contacts() {
		org.robolectric.Robolectric.setupContentProvider(standin.contacts.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		org.robolectric.Robolectric.setupContentProvider(standin.contacts.ContactsProvider.class, android.provider.CallLog.AUTHORITY);
	}

	public static void webService() {
		running("standin.websvc.WebServiceStandIn", 443);
	}

	/** Starts the web service if need be and answers the text that a GET of url gets. */
	public static String fetch(String url) throws IOException {
		webService();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Object[] running(String mainClass, int port) {
		Properties all = System.getProperties();
		synchronized (all) {
			Object[] server = (Object[]) all.get(mainClass);
			if (server == null) {
				server = start(mainClass, port);
				all.put(mainClass, server);
			}
			return server;
		}
	}

	private static Object[] start(String mainClass, int port) {
		try {
			String dir = new File(System.getProperty("stubs.dir", "../stubs")).getAbsolutePath();
			String cp = dir + "/target/classes" + File.pathSeparator
					+ new String(Files.readAllBytes(Paths.get(dir, "target", "classpath.txt")), StandardCharsets.UTF_8).trim();
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			final Process p = new ProcessBuilder(java, "-Dstubs.dir=" + dir, "-cp", cp, mainClass)
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
			final String name = mainClass.substring(mainClass.lastIndexOf('.') + 1);
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println("[" + name + "] " + line);
						out.add(line);
					}
				} catch (Exception e) {
					// the process ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress("127.0.0.1", port), 500);
					break;
				} catch (Exception notYet) {
					if (!p.isAlive() || System.currentTimeMillis() > end) {
						throw new IllegalStateException(mainClass + " did not start listening on " + port);
					}
					Thread.sleep(100);
				}
			}
			return new Object[] {new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8), true), out, p};
		} catch (Exception e) {
			throw new IllegalStateException("could not start " + mainClass, e);
		}
	}
}
