/*
 * Tests of every Ftp job that the tracker's FTP server answers, run against the stand-in server
 * from stubs/ on port 21 of this machine, serving a temporary folder.
 */
package smx.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TrackerFtpServer;

public class FtpTest {
	private static final String USER = "tracker";
	private static final String PASS = "secret";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TrackerFtpServer server;

	/**
	 * Not final because littleEndianDataBothWays replaces it with a little-endian client.
	 */
	private Ftp ftp = new Ftp();

	@BeforeClass
	public static void startServer() throws IOException {
		// The constructor binds port 21, and start() serves on a daemon thread that closeServer
		// ends.
		server = new TrackerFtpServer(folder.getRoot(), USER, PASS);
		server.start();
	}

	@AfterClass
	public static void closeServer() throws IOException {
		server.close();
	}

	@After
	public void disconnect() throws FtpException {
		// Tests that already disconnected have no session to end.
		try {
			ftp.disconnect();
		} catch (FtpNotConnectedException e) {}
	}

	private void login() throws FtpException {
		assertEquals(Ftp.USER_LOGGED_IN, ftp.connect("localhost", USER, PASS));
	}

	/**
	 * The server resolves transfer names against this same folder, so tests can write downloads
	 * and inspect uploads directly.
	 */
	private static Path served(String name) {
		return folder.getRoot().toPath().resolve(name);
	}

	@Test
	public void loginWithRightAndWrongPassword() throws FtpException {
		login();
		ftp.disconnect();
		// The server answers a wrong password with 530; connect returns that code rather than
		// throwing, and the connection stays open.
		assertEquals(Ftp.USER_NOT_LOGGED_IN, ftp.connect("localhost", USER, "wrong"));
		// The session is still connected but not logged in, so the server answers every other
		// command with 530.
		assertEquals(Ftp.USER_NOT_LOGGED_IN, ftp.command("noop", 10000));
	}

	@Test
	public void singleCommands() throws FtpException {
		login();
		assertEquals(Ftp.COMMAND_OK, ftp.command("noop", 10000));
		assertTrue(ftp.getLastResponse().startsWith("200 "));
		// commandOnly sends the command without reading its reply, leaving that to responseOnly.
		ftp.commandOnly("noop");
		// Cleared by the command until its reply is read.
		try {
			ftp.getLastResponse();
			fail();
		} catch (FtpNoResponseException e) {}
		assertEquals(Ftp.COMMAND_OK, ftp.responseOnly(10000));
		assertTrue(ftp.getLastResponse().startsWith("200 "));
		// The server does not know size, so it answers 556, which the test expects as
		// COMMAND_FAILED.
		assertEquals(Ftp.COMMAND_FAILED, ftp.command("size x", 10000));
	}

	@Test
	public void uploadWritesExactBytes() throws Exception {
		login();
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("up.bin"));
		ftp.sendLine("text");
		ftp.sendBuffer(new byte[] {1, 2});
		ftp.sendByte((byte)-3);
		// 65535 goes out as the two bytes FF FF in the default big-endian order, matching the -1,
		// -1 expected below.
		ftp.sendUnsignedShort(65535);
		// 0x89ABCDEF does not fit in an int, so it is passed as a long; it goes out as the same
		// four bytes that writeInt writes.
		ftp.sendUnsignedInt(0x89ABCDEFL);
		ftp.sendDouble(1.5);
		// The server writes the file fully before it sends the 226, so the file can be read right
		// after sendEnd.
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendEnd());

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeBytes("text" + System.lineSeparator());
		out.write(new byte[] {1, 2, -3, -1, -1});
		out.writeInt(0x89ABCDEF);
		out.writeDouble(1.5);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(served("up.bin")));
	}

	@Test
	public void downloadTypedValuesAndText() throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(content);
		out.write(new byte[] {9, 8, 7, -2});
		out.writeShort(0xFFFE);
		out.writeInt(0xFFFFFFF0);
		out.writeDouble(-0.25);
		out.write(new byte[] {0, 0, 0, 0, 5});
		Files.write(served("down.bin"), content.toByteArray());
		Files.write(served("text.txt"), "first\nsecond\n".getBytes());
		login();

		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("down.bin"));
		// Waiting for all 23 bytes makes the count checked after the skip exact, rather than
		// dependent on network timing.
		while (ftp.receiveBytesAvailable() < content.size()) {
			Thread.sleep(10);
		}
		byte[] three = new byte[3];
		assertEquals(3, ftp.receiveBuffer(three));
		assertArrayEquals(new byte[] {9, 8, 7}, three);
		assertEquals(-2, ftp.receiveByte());
		// 0xFFFE read as unsigned is 65534, not -2.
		assertEquals(65534, ftp.receiveUnsignedShort());
		assertEquals(0xFFFFFFF0L, ftp.receiveUnsignedInt());
		assertEquals(-0.25, ftp.receiveDouble(), 0);
		ftp.receiveSkip(4);
		// 23 bytes were sent and 3+1+2+4+8 were read plus 4 skipped, which leaves 1.
		assertEquals(1, ftp.receiveBytesAvailable());
		assertEquals(5, ftp.receiveByte());
		// Like InputStream.read, -1 marks the end of data.
		assertEquals(-1, ftp.receiveBuffer(three));
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());

		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("text.txt"));
		assertEquals("first", ftp.receiveLine());
		assertEquals("second", ftp.receiveLine());
		assertNull(ftp.receiveLine());
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());

		try {
			// The server handles retr only for an existing file and answers 556 otherwise, so no
			// transfer opens.
			ftp.receiveStart("missing.bin");
			fail();
		} catch (FtpDataSocketException e) {}
		// The refused retr leaves the session usable.
		assertEquals(Ftp.COMMAND_OK, ftp.command("noop", 10000));
	}

	@Test
	public void littleEndianDataBothWays() throws Exception {
		ftp = new Ftp(true);
		login();
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("le.bin"));
		ftp.sendUnsignedShort(0x1234);
		ftp.sendUnsignedInt(0x89ABCDEFL);
		ftp.sendDouble(1.5);
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendEnd());
		// A short, an int and a double take 2+4+8 = 14 bytes.
		ByteBuffer expected = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
		expected.putShort((short)0x1234).putInt(0x89ABCDEF).putDouble(1.5);
		assertArrayEquals(expected.array(), Files.readAllBytes(served("le.bin")));

		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("le.bin"));
		assertEquals(0x1234, ftp.receiveUnsignedShort());
		assertEquals(0x89ABCDEFL, ftp.receiveUnsignedInt());
		assertEquals(1.5, ftp.receiveDouble(), 0);
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());

		// The order is read when a transfer starts.
		ftp.setDataOrientation(false);
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("le.bin"));
		// On disk 0x1234 is the bytes 34 12, which big-endian order reads as 0x3412.
		assertEquals(0x3412, ftp.receiveUnsignedShort());
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveEnd());
	}

	@Test
	public void abortRunningTransfers() throws Exception {
		// Larger than the socket buffers, so the download is still running when it is aborted.
		Files.write(served("big.bin"), new byte[16 << 20]);
		login();
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("aborted.bin"));
		// Some bytes are still pending on the data connection when the upload is aborted.
		ftp.sendBuffer(new byte[100]);
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendAbort());
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.receiveStart("big.bin"));
		// Reading one byte shows the download has begun before it is aborted.
		ftp.receiveByte();
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.receiveAbort());

		// A clean upload after two aborts shows that no reply left over from them is taken as the
		// reply to this stor.
		assertEquals(Ftp.OPENING_DATA_CONNECTION, ftp.sendStart("after.txt"));
		ftp.sendLine("after");
		assertEquals(Ftp.DATA_PORT_CLOSED, ftp.sendEnd());
		assertEquals("after" + System.lineSeparator(), Files.readString(served("after.txt")));
	}

	@Test
	public void disconnectAndReconnect() throws FtpException {
		login();
		try {
			// A second connect on a live session is refused, and the session stays usable.
			ftp.connect("localhost", USER, PASS);
			fail();
		} catch (FtpAlreadyConnectedException e) {}
		ftp.disconnect();
		// The reply to quit remains readable after disconnect.
		assertTrue(ftp.getLastResponse().startsWith("221 "));
		try {
			ftp.command("noop", 10000);
			fail();
		} catch (FtpNotConnectedException e) {}
		// The same object can log in again after disconnect.
		login();
		assertEquals(Ftp.COMMAND_OK, ftp.command("noop", 10000));
	}

	@Test
	public void addressesAreLoopback() throws FtpException {
		login();
		assertEquals(InetAddress.getLoopbackAddress(), ftp.getIPAddress());
		assertEquals(InetAddress.getLoopbackAddress(), ftp.getRemoteIPAddress());
	}
}
