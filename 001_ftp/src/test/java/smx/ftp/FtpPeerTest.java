/*
 * Tests of the Ftp jobs that need a reply which never comes, or a wrong greeting: a few-line peer
 * of the test's own listens on port 21 while the stand-in server is closed. It answers user,
 * pass, abor, quit and port, opens stor and retr transfers with 125, and leaves every other
 * command unanswered.
 */
package smx.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test binds port 21 again for its own peer, so this class cannot run while another socket,
 * such as the server that FtpTest starts, holds that port.
 */
public class FtpPeerTest {
	private ServerSocket listener;
	/**
	 * Filled by the peer thread and drained by the test thread through expect(), so a blocking
	 * queue carries lines between them; upload contents go in with a "data:" prefix so they cannot
	 * be mistaken for a command.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * JUnit makes a new instance for each test method, so each test starts with a fresh,
	 * unconnected client.
	 */
	private final Ftp ftp = new Ftp();

	@Before
	public void listen() throws IOException {
		// Binding before the peer thread starts means connect finds the port already listening
		// even if the thread has not yet reached accept(), because the listener's backlog holds
		// the connection.
		listener = new ServerSocket(21);
	}

	@After
	public void close() throws Exception {
		// A test whose connect failed has no session to end, so FtpNotConnectedException is
		// ignored and the listener is still closed.
		try {
			ftp.disconnect();
		} catch (FtpNotConnectedException e) {}
		listener.close();
	}

	/**
	 * Accepts exactly one client and reads its commands until it closes the connection; a greeting
	 * with an embedded CRLF goes out as several lines.
	 */
	private void startPeer(final String greeting) {
		new Thread(() -> {
			try (Socket s = listener.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// The writer buffers, so each reply is flushed at once or the client would wait
				// for it forever.
				Writer out = new OutputStreamWriter(s.getOutputStream());
				out.write(greeting + "\r\n");
				out.flush();
				// Set by the most recent port command; a stor or retr before any port would try to
				// connect to port 0.
				int dataPort = 0;
				for (String line; (line = in.readLine()) != null; ) {
					received.add(line);
					// Only lowercase verbs are matched, exactly as the client sends them.
					String verb = line.split(" ")[0];
					// A null reply leaves the command unanswered, which is how "wait" lets the
					// tests reach timeouts and aborts.
					String reply = verb.equals("user") ? "331" : verb.equals("pass") ? "230"
						: verb.equals("abor") ? "226" : verb.equals("quit") ? "221" : null;
					if (verb.equals("port")) {
						// After "port " come h1,h2,h3,h4,p1,p2, and the port is p1*256+p2; for
						// example "127,0,0,1,195,80" gives 195*256+80 = 50000.
						String[] n = line.substring(5).split(",");
						dataPort = Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]);
						reply = "200";
					} else if (verb.equals("stor") || verb.equals("retr")) {
						// The peer connects to the client's data port, and only once that succeeds
						// does it send 125.
						try (Socket data = new Socket("localhost", dataPort)) {
							out.write("125 open\r\n");
							out.flush();
							if (verb.equals("retr")) {
								// Closing the data socket at the end of the block marks the end of
								// data, so the client's second receiveLine would return null.
								data.getOutputStream().write("sent\n".getBytes());
							} else {
								// readAllBytes returns only when the client ends the stream, so
								// the 226 that sendEnd waits for comes only after that.
								received.add("data:" + new String(data.getInputStream().readAllBytes()));
							}
						}
						reply = "226";
					}
					if (reply != null) {
						out.write(reply + "\r\n");
						out.flush();
					}
				}
			} catch (IOException e) {}
		}).start();
	}

	/**
	 * Waits for the peer to receive the given line, passing over those before it.
	 */
	private void expect(String line) throws InterruptedException {
		String got;
		do {
			got = received.poll(5, TimeUnit.SECONDS);
			// The five-second limit starts again for each line passed over, and lines passed over
			// are gone for later calls.
			assertNotNull("peer never got " + line, got);
		} while (!got.equals(line));
	}

	/**
	 * Starts a thread that waits without limit for the reply to "wait", keeping what it throws.
	 */
	private Thread startWaiter(final Exception[] thrown) throws InterruptedException {
		Thread waiter = new Thread(() -> {
			try {
				// A timeout of 0 waits without limit, so only an abort can end this call.
				ftp.command("wait", 0);
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		waiter.start();
		// The test goes on only after the command has reached the peer, so the abort that follows
		// finds a command outstanding.
		expect("wait");
		return waiter;
	}

	@Test
	public void abortFromAnotherThread() throws Exception {
		startPeer("210 peer");
		// The peer answers user with 331 and pass with 230, and connect returns the last of these.
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", "u", "p"));
		final Exception[] thrown = new Exception[1];
		Thread waiter = startWaiter(thrown);
		// The abort runs on the main thread while the waiter blocks, and its result comes from the
		// peer's 226 to abor.
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.abort());
		expect("abor");
		// If the waiter were still blocked after five seconds, thrown[0] would be null and the
		// next assertion would fail.
		waiter.join(5000);
		assertTrue(thrown[0] instanceof FtpAbortedException);
		// Nothing pending: answered without asking the server.
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.abort());
		// The session still works after the abort, and the peer's 331 to user is returned.
		assertEquals(Ftp.NEED_PASSWORD, ftp.command("user u", 10000));
	}

	@Test
	public void secondAbortLeavesTheFirstOnesHandOffAlone() throws Exception {
		startPeer("210 peer");
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", "u", "p"));
		final Exception[] thrown = new Exception[1];
		Thread waiter = startWaiter(thrown);
		final int[] firstAbort = new int[1];
		Thread aborter = new Thread(() -> {
			try {
				firstAbort[0] = ftp.abort();
			} catch (FtpException e) {}
		});
		// A daemon thread cannot keep the JVM alive if this abort never returns.
		aborter.setDaemon(true);
		aborter.start();
		// The waiter notices the first abort only when its 500 ms poll slice ends.
		Thread.sleep(100);
		try {
			// The second abort comes while the first is still under way, so it must throw
			// FtpBusyException and not disturb the first.
			ftp.abort();
			fail();
		} catch (FtpBusyException e) {}
		aborter.join(5000);
		assertEquals(Ftp.DATA_PORT_CLOSED, firstAbort[0]);
		waiter.join(5000);
		assertTrue(thrown[0] instanceof FtpAbortedException);
	}

	@Test
	public void transfersOpenedWith125() throws Exception {
		startPeer("210 peer");
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", "u", "p"));
		// The peer opens transfers with 125 rather than 150, which checks that a start code of 125
		// is accepted as well.
		assertEquals(Ftp.DATA_CONNECTION_ALREADY_OPEN, ftp.sendStart("up.txt"));
		ftp.sendLine("line");
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendEnd());
		// sendLine ends each line with the platform line separator, and the peer queues the upload
		// only after sendEnd closes the stream.
		expect("data:line" + System.lineSeparator());
		assertEquals(Ftp.DATA_CONNECTION_ALREADY_OPEN, ftp.receiveStart("down.txt"));
		// The newline the peer sent is stripped from the returned line.
		assertEquals("sent", ftp.receiveLine());
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());
	}

	@Test
	public void replyTimeoutAbortsAndSessionGoesOn() throws Exception {
		startPeer("210 peer");
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", "u", "p"));
		long start = System.currentTimeMillis();
		try {
			ftp.command("wait", 1200);
			fail();
		} catch (FtpNoResponseException e) {}
		// The check allows 200 ms of slack below the 1200 ms limit.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// The timed-out command is aborted with abor, which is why the next command gets its own
		// reply.
		expect("abor");
		assertEquals(Ftp.NEED_PASSWORD, ftp.command("user u", 10000));
	}

	@Test
	public void multiLineGreetingIsReadToItsLastLine() throws Exception {
		// "210-" marks a continued line, so connect must read on to "210 peer"; otherwise that
		// line would be taken as the reply to user.
		startPeer("210-Welcome\r\n210 peer");
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", "u", "p"));
		// The peer sends bare codes, so the stored reply is exactly the line without its CRLF.
		assertEquals("230", ftp.getLastResponse());
	}

	@Test
	public void greetingOtherThan210IsRefused() throws Exception {
		startPeer("220 other server");
		try {
			ftp.connect("localhost", "u", "p");
			fail();
		} catch (FtpIOException e) {}
		try {
			// A refused greeting leaves no session behind, so disconnect has nothing to end.
			ftp.disconnect();
			fail();
		} catch (FtpNotConnectedException e) {}
	}
}
