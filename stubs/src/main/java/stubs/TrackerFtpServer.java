/*
 * Stand-in for the laser tracker's own FTP server, which runs on the device and is not available
 * here. It serves one directory to one client at a time on port 21: greeting 210, login with the
 * user and password it was given, port, stor, retr, abor, noop and quit, with each transfer run
 * on a thread of its own so that abor is read while data flows. Replies are written under the
 * object's monitor, which also decides whether a transfer ends with 226 or is stopped by abor.
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TrackerFtpServer implements Runnable, Closeable {
	private static final int COMMAND_PORT = 21;

	private final ServerSocket listener;
	private final File directory;
	private final String user;
	private final String pass;

	private Socket session;
	private Writer replies;
	/**
	 * Data connection of the running transfer, or null; cleared by whichever of the transfer's
	 * end and abor comes first.
	 */
	private Socket transfer;
	private String dataHost;
	private int dataPort;

	/**
	 * Binds port 21 of this machine; run() then serves clients until close().
	 */
	public TrackerFtpServer(final File directory, final String user, final String pass)
		throws IOException
	{
		this.listener = new ServerSocket(COMMAND_PORT);
		this.directory = directory;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Serves on a daemon thread, for tests.
	 */
	public void start()
	{
		final Thread thread = new Thread(this, "TrackerFtpServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		while (!listener.isClosed()) {
			try (Socket s = listener.accept()) {
				synchronized (this) {
					session = s;
					replies = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
				}
				serve(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)));
			} catch (final IOException e) {
				// The client went away, or close() ended the listener.
			}
			abortTransfer();
		}
	}

	public synchronized void close() throws IOException
	{
		listener.close();
		if (session != null) {
			session.close();
		}
	}

	private synchronized void reply(final String line) throws IOException
	{
		replies.write(line + "\r\n");
		replies.flush();
	}

	private void serve(final BufferedReader commands) throws IOException
	{
		String loginUser = null;
		boolean loggedIn = false;

		reply("210 Tracker FTP stand-in ready");
		for (String line; (line = commands.readLine()) != null; ) {
			final String[] words = line.trim().split(" ", 2);
			final String verb = words[0].toLowerCase();
			final String argument = words.length > 1 ? words[1] : "";

			if (verb.equals("quit")) {
				reply("221 Goodbye");
				return;
			} else if (verb.equals("user")) {
				loginUser = argument;
				loggedIn = false;
				reply("331 Password required");
			} else if (verb.equals("pass")) {
				loggedIn = user.equals(loginUser) && pass.equals(argument);
				reply(loggedIn ? "230 Logged in" : "530 Login incorrect");
			} else if (!loggedIn) {
				reply("530 Not logged in");
			} else if (verb.equals("noop")) {
				reply("200 OK");
			} else if (verb.equals("port")) {
				// h1,h2,h3,h4,p1,p2: the client's address, then its port as p1*256+p2.
				final String[] n = argument.split(",");
				dataHost = n[0] + "." + n[1] + "." + n[2] + "." + n[3];
				dataPort = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
				reply("200 Port set");
			} else if (verb.equals("stor")) {
				startTransfer(new File(directory, argument).toPath(), true);
			} else if (verb.equals("retr") && new File(directory, argument).isFile()) {
				startTransfer(new File(directory, argument).toPath(), false);
			} else if (verb.equals("abor")) {
				abortTransfer();
				reply("226 Abort complete");
			} else {
				reply("556 Command failed");
			}
		}
	}

	/**
	 * Connects to the client's data port, replies 150 and copies on a new thread: into the file
	 * until the client closes the connection for stor, out of the file for retr.
	 */
	private void startTransfer(final Path file, final boolean isStore) throws IOException
	{
		final Socket data;

		try {
			data = new Socket(dataHost, dataPort);
		} catch (final IOException e) {
			reply("556 Cannot open data connection");
			return;
		}

		synchronized (this) {
			transfer = data;
			reply("150 Opening data connection");
		}

		new Thread(() -> {
			boolean complete = false;

			try (data) {
				if (isStore) {
					Files.copy(data.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
				} else {
					Files.copy(file, data.getOutputStream());
				}
				complete = true;
			} catch (final IOException e) {
				// Stopped by abor, or the connection failed.
			}

			synchronized (this) {
				if (transfer == data) {
					transfer = null;
					try {
						reply(complete ? "226 Transfer complete" : "426 Transfer failed");
					} catch (final IOException e) {}
				}
			}
		}, "TrackerFtpServer transfer").start();
	}

	/**
	 * Stops the running transfer, if any, closing its data connection and replying 426.
	 */
	private synchronized void abortTransfer()
	{
		if (transfer != null) {
			try {
				transfer.close();
				reply("426 Transfer aborted");
			} catch (final IOException e) {}
			transfer = null;
		}
	}

	/**
	 * Arguments: DIR USER PASS. Serves DIR on port 21 until the process ends.
	 */
	public static void main(final String[] args) throws IOException
	{
		new TrackerFtpServer(new File(args[0]), args[1], args[2]).run();
	}
}
