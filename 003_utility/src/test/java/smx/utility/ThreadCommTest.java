/*
 * Tests of ThreadComm as a bounded queue between a sending and a receiving thread.
 */
package smx.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ThreadCommTest {
	@Test
	public void receiverGetsItemsInOrderFromAnotherThread() throws Exception {
		// With room for only two items, the sender keeps blocking while 20 items pass, which
		// exercises the waits on both sides.
		final ThreadComm comm = new ThreadComm(2);
		Thread sender = new Thread(() -> {
			try {
				for (int i = 0; i < 20; i++) {
					comm.send(new Object[] {i});
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		for (int i = 0; i < 20; i++) {
			// Items arrive in the order they were sent, each within the 5000 ms limit.
			assertEquals(i, comm.receive(5000)[0]);
		}
		sender.join(5000);
		assertTrue(comm.isEmpty());
	}

	@Test
	public void browseFullEmptyAndFlush() throws IOException {
		ThreadComm comm = new ThreadComm(2);
		Object[] first = {"a"};
		assertTrue(comm.isEmpty());
		comm.send(first);
		assertFalse(comm.isEmpty());
		assertFalse(comm.isFull());
		comm.send(new Object[] {"b"});
		assertTrue(comm.isFull());
		// browse returns the head without removing it, so receive then returns the same object.
		assertSame(first, comm.browse());
		assertSame(first, comm.receive());
		// flush drops the item still queued, "b".
		comm.flush();
		assertTrue(comm.isEmpty());
	}

	@Test
	public void timedSendAndReceiveTimeOut() throws IOException {
		// The no-argument constructor holds one item, as the timed-out second send below shows.
		ThreadComm comm = new ThreadComm();
		long start = System.currentTimeMillis();
		try {
			comm.receive(200);
			fail();
		} catch (IOException e) {
			assertEquals("receive timed out", e.getMessage());
		}
		// The check allows 50 ms of slack below the 200 ms limit.
		assertTrue(System.currentTimeMillis() - start >= 150);
		comm.send(new Object[] {1}, 200);
		start = System.currentTimeMillis();
		try {
			comm.send(new Object[] {2}, 200);
			fail();
		} catch (IOException e) {
			// The two messages tell a send timeout apart from a receive timeout.
			assertEquals("send timed out", e.getMessage());
		}
		assertTrue(System.currentTimeMillis() - start >= 150);
	}

	@Test
	public void closeEndsWaitingReceiver() throws Exception {
		final ThreadComm comm = new ThreadComm();
		final Exception[] thrown = new Exception[1];
		Thread receiver = new Thread(() -> {
			try {
				comm.receive();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		receiver.start();
		// The pause lets the receiver block inside receive before close is called.
		Thread.sleep(200);
		comm.close();
		receiver.join(5000);
		// close wakes the blocked receive with EOFException, and a later send fails the same way.
		assertTrue(thrown[0] instanceof EOFException);
		try {
			comm.send(new Object[] {1});
			fail();
		} catch (EOFException e) {}
	}
}
