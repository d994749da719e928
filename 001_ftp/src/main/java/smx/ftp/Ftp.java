/*
 * Runs an FTP session over one command socket, opening a data connection for each transfer by
 * listening on a local system-chosen port and announcing it with a port command. Single commands
 * go through commandOnly and responseOnly. A transfer runs sendStart or receiveStart, then send or
 * receive calls, then an end or abort call. abort and disconnect may run on another thread to stop
 * a command whose reply is still awaited. The object's monitor guards shared state: commandState,
 * a non-null dataSocket marking an open transfer, and dataTransferInProgress, which allows one
 * data read or write at a time.
 */
package smx.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import smx.utility.LittleEndianInputStream;
import smx.utility.LittleEndianOutputStream;

/**
 * <p>
 * FTP transfer class.  This is a minimal FTP client.  Its layered API has
 * increasing levels of complexity which can be used if the caller needs
 * progress indication or command-channel responses during data transfer.
 * </p>
 * <p>
 * Note that this <i>will not do PASV</i>; data connections are always
 * opened with a PORT command.
 * </p>
 */
public class Ftp {  //Extends Object

	/**
	 * Reply codes compared against the number parsed from the first token of a server reply line;
	 * connect, transfers, aborts and disconnect test replies against them.
	 */
	public static final int DATA_CONNECTION_ALREADY_OPEN = 125;
	public static final int OPENING_DATA_CONNECTION = 150;
	public static final int COMMAND_OK = 200;
	public static final int CONNECT_OK = 210;
	public static final int GOODBYE = 221;
	public static final int DATA_PORT_CLOSED = 226;
	public static final int USER_LOGGED_IN = 230;
	public static final int NEED_PASSWORD = 331;
	public static final int DATA_PORT_CLOSED_ABNORMALLY = 426;
	public static final int USER_NOT_LOGGED_IN = 530;
	public static final int COMMAND_FAILED = 556;

	/**
	 * Values of commandState: a normal exchange goes from READY_FOR_COMMAND to
	 * WAITING_FOR_COMMAND_RESPONSE and back, while an abort from another thread moves it through
	 * WAITING_FOR_OTHER_THREAD_TO_ABORT, THREAD_ABORT_COMPLETE and ABORT_COMPLETE before abort()
	 * resets it.
	 */
	private static final int READY_FOR_COMMAND = 0;
	private static final int WAITING_FOR_COMMAND_RESPONSE = 1;
	private static final int WAITING_FOR_OTHER_THREAD_TO_ABORT = 2;
	private static final int THREAD_ABORT_COMPLETE = 3;
	private static final int WAITING_FOR_ABORT_RESPONSE = 4;
	private static final int ABORT_COMPLETE = 5;

	/**
	 * Standard FTP control port, used for every connect.
	 */
	private static final int COMMAND_PORT = 21;
	/**
	 * Length in ms of each slice of an abortable wait; between slices responseIsInterrupted is
	 * checked, so an abort is noticed within about half a second.
	 */
	private static final int COMMAND_POLL_TIMEOUT = 500;

	/**
	 * Changed under the monitor; commandOnly, responseOnly and cmdAbort use it to hand off between
	 * a thread waiting for a reply and a thread aborting it.
	 */
	private int commandState;
	/**
	 * Set by cmdAbort and abortTransfer; getAbortableResponse checks it each time a poll slice
	 * times out and then gives up with FtpAbortedException.
	 */
	private boolean responseIsInterrupted;

	private BufferedReader commandInput;
	private BufferedWriter commandOutput;
	private Socket commandSocket;

	/**
	 * Non-null from the accept in beginTransfer until endTransfer, abortTransfer or disconnect
	 * clears it; while set, commandOnly and beginTransfer throw FtpBusyException.
	 */
	private Socket dataSocket;
	/**
	 * The data fields below are views over dataSocket, built by sendStart for output or
	 * receiveStart for input; the send, receive, end and abort methods test them for null to tell
	 * whether a matching transfer is open.
	 */
	private InputStream dataRawInput;
	private OutputStream dataRawOutput;
	private BufferedReader dataTextReader;
	private PrintWriter dataTextWriter;

	/**
	 * Binary views used by the typed send and receive calls; which class backs them is chosen from
	 * isLittleEndianData when the transfer starts.
	 */
	private DataInput dataInput;
	private DataOutput dataOutput;

	/**
	 * Marks a single read or write call, not a whole transfer; set by transferPrologue and cleared
	 * by transferEpilogue.
	 */
	private boolean dataTransferInProgress;
	/**
	 * Read only when a transfer starts, so changing it mid-transfer affects the next transfer.
	 */
	private boolean isLittleEndianData;

	/**
	 * Raw text of the most recent reply line; flushOldResponses clears it before each command.
	 */
	private String lastCommandResponse;

	/**
	 * Instantiate an FTP transfer object.
	 * @param isLittleEndianData If true, a LittleEndianInputStream/Output stream
	 * will be used to facilitate data transfer; otherwise, a
	 * DataInput/OutputStream.
	 */
	public Ftp (final boolean isLittleEndianData)
	{
		// Starts unconnected: commandSocket is null, so every command and transfer call fails
		// until connect succeeds.
		commandState = READY_FOR_COMMAND;
		responseIsInterrupted = false;

		dataTransferInProgress = false;

		lastCommandResponse = null;

		setDataOrientation(isLittleEndianData);
	}

	/**
	 * Uses DataInput/OutputStream as its input type.
	 */
	public Ftp ()
	{
		this(false);
	}

	/**
	 * Translate an FTP response into a number.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>Response is in the form: numericResponse, ..., where anything after
	 * numericResponse is ignored</li>
	 * </ul>
	 * </blockquote>
	 * @return The numeric response code.
	 */
	private int getResponseNum
		(final String response)
		throws FtpException
	{
		// Only the first whitespace-separated token is parsed: "226 Transfer complete" yields 226,
		// while a token such as "226-Transfer" is not a number and raises FtpProtocolException;
		// getResponse passes such first lines of a multi-line reply on to its last line.
		int retval;

		final StringTokenizer token = new StringTokenizer(response);
		final String number = token.nextToken();

		try {
			retval = Integer.parseInt(number);
		} catch (final NumberFormatException e) {
			throw new FtpProtocolException();
		}

		return retval;
	}

	/**
	 * Wait for a response.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>User may in fact want to block forever on input (timeout = 0)</li>
	 * <li>Response may be the only thing that comes afterwards (can't undo the read);
	 * hence, other commands implicitly not-pipelined</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return A response.
	 */
	private int getResponse
		(final int timeout)
		throws FtpException, IOException
	{
		// The timeout stays on the socket for later reads until set again; 0 blocks without limit,
		// and an expired timeout surfaces as an InterruptedIOException, which
		// SocketTimeoutException extends, for the caller to handle.
		commandSocket.setSoTimeout(timeout);

		lastCommandResponse = commandInput.readLine();
		// A multi-line reply opens with "226-" and ends with a line that opens with "226 ".
		if ((null != lastCommandResponse) && lastCommandResponse.matches("\\d{3}-.*")) {
			final String lastLineStart = lastCommandResponse.substring(0, 3) + " ";

			do {
				lastCommandResponse = commandInput.readLine();
			} while ((null != lastCommandResponse) && !lastCommandResponse.startsWith(lastLineStart));
		}
		// End of stream means the server closed the control connection, reported as
		// FtpDataSocketException.
		if (null == lastCommandResponse)
		{
			throw new FtpDataSocketException();
		}

		return getResponseNum(lastCommandResponse);
	}

	/**
	 * Wait for a response that can't be aborted by another thread.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>User may in fact want to block forever on input (timeout = 0)</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return A response.
	 */
	private int getNonAbortableResponse
		(final int timeout)
		throws FtpException
	{
		// Ignores responseIsInterrupted and turns every I/O failure, timeouts included, into
		// FtpIOException; the abort and quit loops use it because they must read their own replies
		// while an abort is flagged.
		try {
			return getResponse(timeout);
		} catch (final IOException e) {
			throw new FtpIOException();
		}
	}

	/**
	 * Wait for a response which could be interrupted, i.e., in the middle of
	 * a data operation.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>User may in fact want to block forever on input (timeout = 0)</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return A response.
	 */
	private int getAbortableResponse
		(final int timeout)
		throws FtpException
	{
		// Waits in slices of at most COMMAND_POLL_TIMEOUT ms. With timeout 1200 the slices are
		// 500, 500 and 200, after which t is 0 and FtpNoResponseException is thrown; with timeout
		// 0, t is never reduced, so it polls every 500 ms until a reply arrives or an abort is
		// flagged.
		int t;

		// Remaining timeout.
		if (timeout != 0) {
			t = timeout;
		} else {
			t = COMMAND_POLL_TIMEOUT;
		}

		while (true) {
			final int s = Math.min(t, COMMAND_POLL_TIMEOUT);

			try {
				return getResponse(s);
			} catch (final InterruptedIOException e) {
				// Checked only after a slice expires, so a reply that arrives first is still
				// returned.
				if (responseIsInterrupted) {
					throw new FtpAbortedException();
				}

				if (timeout > 0) {
					t -= s;
				}

				if (t == 0) {
					throw new FtpNoResponseException();
				}
			} catch (final IOException e) {
				throw new FtpIOException();
			}
		}
	}

	/**
	 * Sends formatted cmd to server and flushes the buffer.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>Unsafe state :)</li>
	 * <li>Private to prevent this from becoming an "others can send anything,
	 * which could be vulnerable" object</li>
	 * </ul>
	 * </blockquote>
	 */
	private void sendCommand
		(final String command)
		throws FtpException
	{
		// Each command is one line, flushed at once because every caller then waits for the
		// server's reply to it.
		try {
			commandOutput.write(command);
			commandOutput.newLine();
			commandOutput.flush();
		} catch (final InterruptedIOException e) {
			// This is wrong, but we're making the heuristic that if we
			// can't even send an abort, something MUST be wrong with the
			// connection, and all the user can do is reset.  This could
			// then block on response anyways.
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		}
	}

	/**
	 * Throws away any responses which may have come in but no one has read.
	 * Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>This is only being called when:
	 * <ul>
	 * <li>someone is connected,</li>
	 * <li>there is no connect()ing/disconnect()ing taking place,</li>
	 * <li>no one is software setting dataSocket to null,</li>
	 * <li>no one is sending data or (a request to send data)
	 * simultaneously</li>
	 * </ul></li>
	 * <li>The command queues can't be too large, so this can't end up too
	 * large of an operation.</li>
	 * </ul>
	 * </blockquote>
	 */
	private void flushOldResponses ()
		throws FtpException
	{
		// Clears the stored reply so getLastResponse cannot return one from an earlier command,
		// then discards as many characters as the socket reports readable without blocking, so a
		// stale reply is not taken as the answer to the next command.
		lastCommandResponse = null;

		try {
			final int bytesAvailable = commandSocket.getInputStream().available();

			if (bytesAvailable > 0) {
				commandInput.skip(bytesAvailable);
			}
		} catch (final IOException e) {
			throw new FtpIOException();
		}
	}

	/**
	 * Sets the data orientation so that the proper little- or big-endian
	 * input or output stream is used for later transfers.
	 */
	public synchronized void setDataOrientation
		(final boolean isLittleEndianData)
	{
		this.isLittleEndianData = isLittleEndianData;
	}

	/**
	 * Get the last command response obtained.
	 */
	public String getLastResponse ()
		throws FtpException
	{
		// Null before any reply is read, and after each new command until its reply arrives.
		if (null == lastCommandResponse) {
			throw new FtpNoResponseException();
		}

		return lastCommandResponse;
	}

	///////////////////////////////////// LEVEL 1

	/**
	 * Just send a command to the FTP server, flushing any old responses prior
	 * to doing so.  Assumes:<br><br>
	 * <blockquote>
	 * <ul>
	 * <li>Nothing can happen while a buffer is being read unless it's an
	 * ABOR.</li>
	 * </ul>
	 * </blockquote>
	 */
	public void commandOnly
		(final String command)
		throws FtpException
	{
		// Test and state change share one lock, so two threads cannot both pass the
		// READY_FOR_COMMAND check and send commands whose replies would interleave.
		synchronized (this) {
			if (null == commandSocket) {
				throw new FtpNotConnectedException();
			}

			if ((null != dataSocket)
			 || (commandState != READY_FOR_COMMAND))
			{
				throw new FtpBusyException();
			}

			// Stale replies must go before sending, since the reply to this command is read later
			// by a separate responseOnly call.
			flushOldResponses();
			sendCommand(command);

			// Stays in this state until responseOnly or abort resets it; meanwhile commandOnly
			// refuses further commands.
			commandState = WAITING_FOR_COMMAND_RESPONSE;
		}
	}

	/**
	 * Waits for the response to the command sent with commandOnly().
	 * <code>timeout</code> is either the length of time in ms to wait for a
	 * response, or 0 for no timeout.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li> Caller got commandOnly()'ed into this state.</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return Numeric FTP response.
	 */
	public int responseOnly
		(final int timeout)
		throws FtpException
	{
		// The wait runs outside the monitor so cmdAbort can take it and change commandState
		// meanwhile; responseVal stays -1 only when the wait ended in FtpAbortedException.
		int responseVal = -1;

		try
		{
			responseVal = getAbortableResponse(timeout);
		}
		catch (final FtpAbortedException e)
		{
		}
		catch (final FtpException e)
		{
			// The response failed on our side, so abort the command.
			try
			{
				// After a local failure such as a timeout the server may still be working on the
				// command, so an abor is sent and replies are read, up to 10 s each, until 226;
				// errors in this cleanup are dropped so the original exception is the one thrown.
				sendCommand("abor");

				while (DATA_PORT_CLOSED != getNonAbortableResponse(10000))
				{}
			}
			catch (final Exception e2)
			{
			}

			// Reset so the next command can run even though this one never got a reply.
			commandState = READY_FOR_COMMAND;
			throw e;
		}

		synchronized (this) {
			// cmdAbort set this state and waits for THREAD_ABORT_COMPLETE; the notify lets it send
			// its abor, and this thread waits for cmdAbort's final notify before reporting the
			// abort.
			if (WAITING_FOR_OTHER_THREAD_TO_ABORT == commandState) {
				// Another thread is aborting this command: let it know we
				// stopped waiting, and block until its abort is complete.

				synchronized (this) {
					commandState = THREAD_ABORT_COMPLETE;

					this.notify();

					try {
						this.wait();
					} catch (final InterruptedException e) {}
				}

				throw new FtpAbortedException();
			}

			// Everything is fine, so we just return the response.
			commandState = READY_FOR_COMMAND;
		}

		return responseVal;
	}

	/**
	 * Sends the command, and returns the response (a blocking atom).  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>see commandOnly()</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return Numeric FTP response.
	 */
	public int command
		(final String command,
		 final int timeout)
		throws FtpException
	{
		// The lock is released between sending and waiting, which is what lets abort() interrupt
		// the wait.
		commandOnly(command);
		return responseOnly(timeout);
	}

	//--------------------------------------------- INIT

	/**
	 * Connects to an FTP server.
	 *
	 * @param host Weblike name of server; resolves into IP address.
	 * @param user Logs in w/specified username; anonymous not assumed.
	 * @param pass Logs in w/specified password.
	 *
	 * @return FTP response code to the login.
	 */
	public synchronized int connect
		(final String host,
		 final String user,
		 final String pass)
		throws FtpException
	{
		// One session per object; disconnect must clear commandSocket before connect can run
		// again.
		if (null != commandSocket) {
			throw new FtpAlreadyConnectedException();
		}

		try {
			commandSocket = new Socket (host, COMMAND_PORT);

			final InputStream ins = commandSocket.getInputStream();
			final OutputStream outs = commandSocket.getOutputStream();

			commandInput = new BufferedReader(new InputStreamReader(ins));
			commandOutput = new BufferedWriter(new OutputStreamWriter(outs));

			// The greeting must be 210 within 10 s; any other code closes the socket and nulls the
			// fields, so a later connect can retry.
			if (CONNECT_OK != getResponse(10000)) {
				commandSocket.close();
				commandSocket = null;
				commandInput = null;
				commandOutput = null;

				// technically not an IOException, but the server didn't
				// greet us as expected, so we've got a comm problem.
				throw new FtpIOException();
			}

			// Resets any state a previous session left, such as the ABORT_COMPLETE set by cmdAbort
			// during disconnect.
			commandState = READY_FOR_COMMAND;
		} catch (final FtpProtocolException | FtpDataSocketException e) {
			// The greeting was unreadable or never came: the socket is closed as for a wrong one.
			try {
				commandSocket.close();
			} catch (final IOException e2) {}

			commandSocket = null;
			commandInput = null;
			commandOutput = null;

			throw e;
		} catch (final IOException e) {
			commandSocket = null;
			commandInput = null;
			commandOutput = null;

			throw new FtpIOException();
		}

		// Concatenation turns a null user or password into the text "null". Only a 331 reply
		// leads to the pass command; any other reply, such as 230 or 530, is returned as it is.
		int r = command("user " + user, 10000);

		if (NEED_PASSWORD == r) {
			r = command("pass " + pass, 10000);
		}

		return r;
	}

	/**
	 * Sends a port command telling the server to open its data connection
	 * to the given port on our local address.
	 *
	 * @param dataPort Local port the server should connect to.
	 */
	private void port
		(final int dataPort)
		throws FtpException
	{
		// Initialize the port command.

		final byte[] localIPByteArray = commandSocket.getLocalAddress().getAddress();
		// Uses the local address of the command socket, so the server connects back to the
		// interface already used for control; Java bytes are signed, so each octet is moved into
		// 0..255, turning -64 into 192.
		final int[] localIPArray = new int[4];

		for (int pos = 0; pos < 4; ++pos) {
			localIPArray[pos] = localIPByteArray[pos];
			// Convert the signed byte to its unsigned value.

			if (localIPArray[pos] < 0) {
				localIPArray[pos] = localIPArray[pos] + 256;
			}
		}

		// The port goes out as two decimal bytes, high then low: port 5001 is sent as 19,137 since
		// 19*256+137 = 5001.
		command(String.valueOf(new StringBuffer("port ")
			.append(localIPArray[0])
			.append(",")
			.append(localIPArray[1])
			.append(",")
			.append(localIPArray[2])
			.append(",")
			.append(localIPArray[3])
			.append(",")
			.append(dataPort / 256)
			.append(",")
			.append(dataPort % 256)
			), 10000);
	}

	/**
	 * Start an FTP transfer: opens a listening socket, sends a port command
	 * for it, sends the transfer command and accepts the data connection.
	 *
	 * @param command Prebuilt: "stor dest" or "retr src".
	 */
	private int beginTransfer
		(final String command)
		throws FtpException
	{
		// Only one transfer at a time.
		ServerSocket dataPortServerSocket = null;

		// Refuses to start while a data socket exists or a command still awaits its reply.
		if ((null == dataSocket)
		 && (READY_FOR_COMMAND == commandState))
		{
			int response;

			try {
				// Port 0 lets the system choose a free port, and backlog 1 admits the single
				// expected data connection; the socket must exist before port() so getLocalPort is
				// known.
				dataPortServerSocket = new ServerSocket(0,1);

				// Setup its values in the port string.  Requires the server
				// socket to be constructed so that getLocalPort is valid.

				port(dataPortServerSocket.getLocalPort());
				// Sent before accept, because the server connects back only after it receives stor
				// or retr.
				commandOnly(command);

				try {
					dataPortServerSocket.setSoTimeout(10000);
					// Waits at most 10 s for the server to connect; a timeout is an IOException
					// and ends as FtpDataSocketException.
					dataSocket = dataPortServerSocket.accept();
					dataSocket.setReceiveBufferSize(65536);
				} finally {
					// In finally so the reply to the transfer command is read and commandState
					// returns to READY_FOR_COMMAND even when accept fails; the code returned,
					// normally 150 or 125, is what sendStart and receiveStart test.
					response = responseOnly(10000);
				}
			} catch (final IOException e) {
				throw new FtpDataSocketException();
			} finally {
				try {
					if (dataPortServerSocket != null) {
						// The listening socket is closed on every path, while the accepted
						// dataSocket stays open for the transfer.
						dataPortServerSocket.close();
					}
				} catch (final IOException e) {}
			}

			return response;
		} else {
			throw new FtpBusyException();
		}
	}

	/**
	 * Cleans up all localizations to a data socket.
	 */
	private void cleanDataSocket ()
	{
		// Only drops references; callers close dataSocket first where needed. Nulling dataSocket
		// is what lets commandOnly and beginTransfer accept new work.
		dataSocket = null;
		dataTextReader = null;
		dataTextWriter = null;
		dataInput = null;
		dataOutput = null;
		dataRawInput = null;
		dataRawOutput = null;
	}

	/**
	 * Waits up to 10 seconds for a response, closing the data port if the
	 * close hasn't already been called.
	 */
	private int endTransfer ()
		throws FtpException
	{
		return endTransfer(10000);
	}

	/**
	 * Waits <code>timeout</code> ms for a response, closing the data
	 * port if the close hasn't already been called.  <code>timeout</code> can
	 * be 0 to wait without a time limit.
	 */
	private int endTransfer
		(final int timeout)
		throws FtpException
	{
		synchronized (this) {
			// Closing the data socket first is what tells the server a stor upload has ended; the
			// final reply comes only after that.
			if (dataSocket != null) {
				try {
					dataSocket.close();
				} catch (final IOException e) {}
			}
		}

		int retval;

		try {
			// Abortable so a concurrent sendAbort or receiveAbort, which sets
			// responseIsInterrupted, can end this wait.
			retval = getAbortableResponse(timeout);
		} finally {
			synchronized (this) {
				// Cleared even when the wait failed, so a new transfer can start afterwards.
				if (dataSocket != null) {
					cleanDataSocket();
				}
			}
		}

		return retval;
	}

	/**
	 * Sends an abort command, waits for the data-port-closed response and
	 * closes the data connection.
	 */
	private int abortTransfer ()
		throws FtpException
	{
		int retval;

		synchronized (this) {
			// Raising the flag first makes a thread waiting in getAbortableResponse, for example
			// in endTransfer, give up within one slice instead of reading the abort's replies.
			responseIsInterrupted = true;
		}

		try {
			sendCommand("abor");

			// Replies for the interrupted transfer, such as 426, are read and dropped until 226
			// arrives, each read waiting up to 10 s.
			while (DATA_PORT_CLOSED
			 != (retval = getNonAbortableResponse(10000))) {}
		} finally {
			synchronized (this) {
				responseIsInterrupted = false;

				if (dataSocket != null) {
					try {
						dataSocket.close();
					} catch (final IOException e) {}

					cleanDataSocket();
				}
			}
		}

		return retval;
	}

	/**
	 * Marks a data transfer as in progress.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>State isn't already busy</li>
	 * </ul>
	 * </blockquote>
	 * Throws FtpBusyException if another transfer is already in progress.
	 */
	private void transferPrologue ()
		throws FtpException
	{
		// Always called under the monitor, so test and set act as one step; an overlapping read or
		// write fails at once instead of waiting.
		if (dataTransferInProgress) {
			throw new FtpBusyException();
		} else {
			dataTransferInProgress = true;
		}
	}

	/**
	 * Stuff to do after a data transfer prologue.
	 */
	private void transferEpilogue ()
	{
		dataTransferInProgress = false;
	}

	///////////////////////////////////// LEVEL 2

	//--------------------------------------------- SEND

	/**
	 * Opens a data connection and starts a transfer.
	 *
	 * @param dest A filename as it should be on the server.
	 *
	 * @return FTP data _connection_ response; see sendEnd() for the one that
	 * lets you know if the transfer was successful.
	 */
	public synchronized int sendStart (final String dest)
		throws FtpException
	{
		// Synchronized, so the stream fields are built before any other synchronized method sees
		// the new dataSocket.
		final int retval = beginTransfer("stor " + dest);

		try {
			// Streams are built only on a 150 or 125 reply; on any other code the data fields stay
			// null and the send methods throw FtpDataSocketException.
			if ((OPENING_DATA_CONNECTION == retval) || (DATA_CONNECTION_ALREADY_OPEN == retval))
			{
				dataRawOutput = dataSocket.getOutputStream();
				// Autoflush is on, so each println from sendLine reaches the socket at once.
				dataTextWriter = new PrintWriter(new OutputStreamWriter(dataRawOutput), true);

				if (isLittleEndianData) {
					dataOutput = new LittleEndianOutputStream(dataRawOutput);
				} else {
					dataOutput = new DataOutputStream(dataRawOutput);
				}
			}
		} catch (final IOException e) {
			throw new FtpDataSocketException();
		}

		return retval;
	}

	/**
	 * Gets sendLine()'ed onto the end of the data stream.
	 *
	 * @param l What line to send.
	 */
	public void sendLine
		(final String l)
		throws FtpException
	{
		// Pattern shared by all send and receive methods: check and mark busy under the lock, do
		// the possibly blocking I/O outside it so end and abort calls are not locked out, then
		// clear the mark in finally.
		final PrintWriter temp;

		synchronized (this) {
			if (null == dataTextWriter) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			temp = dataTextWriter;
		}

		try {
			temp.println(l);

			// PrintWriter keeps I/O errors to itself; checkError reports them.
			if (temp.checkError()) {
				throw new FtpIOException();
			}
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Gets sendBuffer()'ed onto the end of the data stream.
	 *
	 * @param b What to send.
	 */
	public void sendBuffer
		(final byte[] b)
		throws FtpException
	{
		// Writes straight to the socket stream, bypassing dataTextWriter and dataOutput.
		final OutputStream temp;

		synchronized (this) {
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			temp = dataRawOutput;
		}

		try {
			temp.write(b);
		} catch (final InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Writes a single byte through the data output stream.
	 *
	 * @param b What to send.
	 */
	public void sendByte (byte b) throws FtpException
	{
		final DataOutput temp;

		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataOutput;
		}

		try {
			temp.write(b);
		} catch (final InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Writes the low 16 bits of s, so 65535 and -1 both go out as two 0xFF bytes, in the byte
	 * order of the stream chosen at sendStart.
	 */
	public void sendUnsignedShort (int s) throws FtpException
	{
		final DataOutput temp;

		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataOutput;
		}

		try {
			temp.writeShort(s);
		} catch (final InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * The cast keeps the low 32 bits, so 4294967295 is written as the int -1, four 0xFF bytes;
	 * receiveUnsignedInt masks them back to 4294967295.
	 */
	public void sendUnsignedInt (long i) throws FtpException
	{
		final DataOutput temp;

		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataOutput;
		}

		try {
			temp.writeInt((int)i);
		} catch (final InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Writes the double as 8 bytes through dataOutput, whose class was picked from
	 * isLittleEndianData.
	 */
	public void sendDouble (double d) throws FtpException
	{
		final DataOutput temp;

		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataOutput;
		}

		try {
			temp.writeDouble(d);
		} catch (final InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Finishes sending data, waits for good-transfer response, closes data
	 * stream.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li>Transfer will complete in <i>30 minutes</i>--sendStart's response
	 * arrived but stream never completes</li>
	 * </ul>
	 * </blockquote>
	 *
	 * @return Good-transfer response, or the server's error response.
	 */
	public int sendEnd ()
		throws FtpException
	{
		// 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
		return sendEnd(30 * 60 * 1000);
	}

	/**
	 * Finishes sending data, waits for good-transfer response, closes data
	 * stream.
	 *
	 * @param finishTime How long in ms to wait for the good-transfer
	 * response, or 0 for no limit.
	 *
	 * @return Good-transfer response, or the server's error response.
	 */
	public int sendEnd (final int finishTime)
		throws FtpException
	{
		// Only a transfer opened by sendStart sets dataRawOutput, so ending a receive here is
		// refused.
		synchronized (this) {
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
		}
		return endTransfer(finishTime);
	}

	/**
	 * Yep, just aborts.
	 *
	 * @return dataport abort response.
	 */
	public int sendAbort ()
		throws FtpException
	{
		// Same check as sendEnd; abortTransfer itself works for either direction.
		synchronized (this) {
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
		}
		return abortTransfer();
	}

	//--------------------------------------------- RECEIVE

	/**
	 * Opens a data connection and starts a transfer.
	 *
	 * @param src Source filename.
	 *
	 * @return FTP good-data-port response code.
	 */
	public synchronized int receiveStart (final String src)
		throws FtpException
	{
		final int retval = beginTransfer("retr " + src);

		try
		{
			if ((OPENING_DATA_CONNECTION == retval) || (DATA_CONNECTION_ALREADY_OPEN == retval))
			{
				// 0 removes the read timeout, so receive calls block until data, end of stream, or
				// a close of the socket by endTransfer or abortTransfer.
				dataSocket.setSoTimeout(0);

				dataRawInput = dataSocket.getInputStream();
				dataTextReader = new BufferedReader(new InputStreamReader(dataRawInput));

				if (isLittleEndianData) {
					dataInput = new LittleEndianInputStream(dataRawInput);
				} else {
					dataInput = new DataInputStream(dataRawInput);
				}
			}
		} catch (final IOException e) {
			throw new FtpDataSocketException();
		}

		return retval;
	}

	/**
	 * Returns the number of bytes that can be read from the data connection
	 * without blocking.
	 */
	public synchronized int receiveBytesAvailable ()
		throws FtpException
	{
		try {
			// With no receive open, dataRawInput is null; the NullPointerException is reported as
			// FtpDataSocketException.
			return dataRawInput.available();
		} catch (final IOException e) {
			throw new FtpIOException();
		} catch (final NullPointerException e) {
			throw new FtpDataSocketException();
		}
	}

	/**
	 * Blocks until a line is received.
	 *
	 * @return What's read as a string.
	 */
	public String receiveLine ()
		throws FtpException
	{
		final BufferedReader temp;

		synchronized (this) {
			if (null == dataTextReader) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			temp = this.dataTextReader;
		}

		try {
			// Returns null at end of stream, once the server has sent the whole file and closed
			// the connection.
			return temp.readLine();
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Reads up to b.length bytes into the buffer.
	 *
	 * @param b Buffer to fill, uses 0 to b.length-1.
	 *
	 * @return Number of bytes read, or -1 at end of stream.
	 */
	public int receiveBuffer
		(final byte[] b)
		throws FtpException
	{
		final InputStream temp;

		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			temp = dataRawInput;
		}

		try {
			// May fill fewer than b.length bytes; returns -1 once the server closes the data
			// connection.
			return temp.read(b);
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Reads a single byte through the data input stream.  For larger
	 * amounts, use receiveBuffer().
	 *
	 * @return What we read.
	 */
	public byte receiveByte ()
		throws FtpException
	{
		final DataInput temp;

		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataInput;
		}

		try {
			return temp.readByte();
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * readUnsignedShort yields 0..65535, so two 0xFF bytes give 65535, not -1.
	 */
	public int receiveUnsignedShort ()
		throws FtpException
	{
		final DataInput temp;

		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataInput;
		}

		try {
			return temp.readUnsignedShort();
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * The int read is widened and masked to 32 bits, so four 0xFF bytes give 4294967295 rather
	 * than -1.
	 */
	public long receiveUnsignedInt ()
		throws FtpException
	{
		final DataInput temp;

		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataInput;
		}

		try {
			return (temp.readInt() & 0xFFFFFFFFL);
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Reads 8 bytes through dataInput as a double, in the byte order chosen at receiveStart.
	 */
	public double receiveDouble ()
		throws FtpException
	{
		final DataInput temp;

		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}

			transferPrologue();
			temp = dataInput;
		}

		try {
			return temp.readDouble();
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Skip receiving a certain number of bytes.  Assumes:
	 * <blockquote>
	 * <ul>
	 * <li> Assumes stream is yours.</li>
	 * </ul>
	 * </blockquote>
	 */
	public void receiveSkip
		(final int skipAmount)
		throws FtpException
	{
		// Works on the raw stream, so it counts bytes, not lines or typed values.
		final InputStream temp;

		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			temp = dataRawInput;
		}

		try {
			temp.skip(skipAmount);
		} catch (final EOFException e) {
			throw new FtpNoResponseException();
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	/**
	 * Get the good-transfer response from the other side and close the data
	 * connection.
	 *
	 * @return Good-transfer code.
	 */
	public int receiveEnd ()
		throws FtpException
	{
		// Waits the default 10 s for the final reply, unlike the 30 minutes of sendEnd.
		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
		}
		return endTransfer();
	}

	/**
	 * Yep, just aborts.
	 *
	 * @return dataport abort response.
	 */
	public int receiveAbort ()
		throws FtpException
	{
		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
		}
		return abortTransfer();
	}

	////////////////////////////////////////////////// LEVEL 3

	/**
	 * Interrupts a command that's awaiting a response: waits until the
	 * waiting thread has given up, then sends an abort and reads its
	 * response.
	 *
	 * @return FTP response.
	 */
	private int cmdAbort ()
		throws FtpException
	{
		int retval = -1;

		synchronized (this) {
			switch (commandState) {
				// With nothing pending there is nothing to abort: the state becomes ABORT_COMPLETE
				// and 226 is returned without contacting the server.
				case READY_FOR_COMMAND:
					commandState = ABORT_COMPLETE;
					return DATA_PORT_CLOSED;
				case WAITING_FOR_COMMAND_RESPONSE:
					// Tells the waiting thread to give up at its next poll slice; responseOnly
					// then sets THREAD_ABORT_COMPLETE and notifies.
					responseIsInterrupted = true;
					commandState = WAITING_FOR_OTHER_THREAD_TO_ABORT;
					break;
				// Any other state, such as an abort already under way, is refused.
				default:
					throw new FtpBusyException();
			}
		}

		try {
			synchronized (this) {
				// wait releases the monitor, which lets responseOnly enter to make the hand-off;
				// the loop keeps waiting after spurious wakeups.
				while (THREAD_ABORT_COMPLETE != commandState) {
					try {
						this.wait();
					} catch (final InterruptedException e) {}
				}
			}

			responseIsInterrupted = false;
			// Sent only after the waiting thread has stopped reading, so the replies to the abor
			// are read here and not by that thread.
			sendCommand("abor");

			commandSocket.setSoTimeout(10000);

			// Replies are read and dropped, up to 10 s each, until 226.
			while(DATA_PORT_CLOSED
			 != (retval = getNonAbortableResponse(10000))) {}
		} catch (final IOException e) {
			throw new FtpIOException();
		} finally {
			// Always release the waiting thread so a failed abort
			// can't deadlock it.

			synchronized (this) {
				// Wakes the thread waiting in responseOnly, which then throws FtpAbortedException.
				commandState = ABORT_COMPLETE;
				this.notify();
			}
		}

		return retval;
	}

	/**
	 * Abort the current command.  If another thread is waiting for a command
	 * response, it is interrupted and an ABOR is sent to the server.  The
	 * command state is reset afterwards.
	 *
	 * @return FTP response to the abort.
	 */
	public int abort ()
		throws FtpException
	{
		// cmdAbort leaves commandState at ABORT_COMPLETE, or unchanged when it throws
		// FtpBusyException; this finally turns ABORT_COMPLETE into READY_FOR_COMMAND so commands can
		// run again, and leaves the states of an abort that another thread still runs.
		try {
			return cmdAbort();
		} finally {
			// Ready for the next command once this abort has ended, whether or not it succeeded.
			synchronized (this) {
				if (ABORT_COMPLETE == commandState) {
					commandState = READY_FOR_COMMAND;
				}
			}
		}
	}

	/**
	 * Aborts any command in progress, closes the data connection, sends a
	 * quit and closes the command connection.
	 */
	public synchronized void disconnect ()
		throws FtpException
	{
		if (null == commandSocket) {
			throw new FtpNotConnectedException();
		}

		try {
			// Stops any command still waiting for its reply before the quit is sent. If cmdAbort
			// throws, the quit is skipped but the finally still closes the socket.
			cmdAbort();

			synchronized (this) {
				if (dataSocket != null) {
					try {
						dataSocket.close();
					} catch (final IOException e) {}

					cleanDataSocket();
				}
			}

			sendCommand("quit");

			// Reads replies, up to 4 s each, until 221 arrives.
			while (GOODBYE != getNonAbortableResponse(4000)) {}
		} finally {
			try {
				// Runs on every path, so commandSocket is null afterwards and connect can be
				// called again.
				commandSocket.close();
			} catch (final IOException e2) {}

			commandSocket = null;
			commandInput = null;
			commandOutput = null;
		}
	}

	/**
	 * Returns the local IP address of the command connection.
	 */
	public synchronized InetAddress getIPAddress ()
		throws FtpException
	{
		if (commandSocket == null) {
			throw new FtpNotConnectedException();
		}

		// The same address the port command advertises for data connections.
		return commandSocket.getLocalAddress();
	}

	/**
	 * Returns the remote IP address that we're connected to.
	 */
	public synchronized InetAddress getRemoteIPAddress ()
		throws FtpException
	{
		if (commandSocket == null) {
			throw new FtpNotConnectedException();
		}

		// The server end of the command socket, as resolved from the host given to connect.
		return commandSocket.getInetAddress();
	}
}
