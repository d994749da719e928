/*
 * Provides a bounded first-in first-out queue of Object arrays passed between threads and guarded
 * by this object's monitor. Senders wait while the queue holds its capacity (one by default), and
 * receivers wait while it is empty. Each add or take calls notifyAll so the other side rechecks
 * its condition. The timed variants count down the remaining milliseconds across wakeups and throw
 * IOException when the time runs out. close drops the list and wakes all waiters, after which
 * send, receive and browse throw EOFException.
 */
package smx.utility;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

public class ThreadComm {
	/**
	 * Holds queued items in arrival order. It is null once closed, and both waiting loops test for
	 * that to stop.
	 */
	private ArrayList buffer;
	/**
	 * Capacity limit; the ArrayList itself can grow, so this count is what bounds the queue.
	 */
	private int size;

	public ThreadComm(int queueSize) {
		buffer = new ArrayList(queueSize);
		size = queueSize;
	}

	public ThreadComm() {
		this(1);
	}

	// If the number of objects in the queue equals the maximum size as set by the
	// queueSize parameter above then the send object will wait until there is
	// space to store it in the queue. If the queue has available slots then
	// the object to send is placed in the queue and the function terminates
	// without blocking.
	private synchronized void send(Object[] item, boolean isBlocking, int timeOut) throws IOException {
		long currentTime;
		while ((buffer != null) && (buffer.size() == size)) {
			try {
				currentTime = System.currentTimeMillis();
				if (isBlocking) {
					wait(timeOut);
					// Subtracts the time actually waited so a wakeup does not restart the full
					// timeout: with 500 ms and a wakeup after 200 ms, the next wait gets 300 ms.
					timeOut -= System.currentTimeMillis() - currentTime;
					if (timeOut <= 0)
						break;
				} else {
					wait();
				}
			} catch (InterruptedException exp) {
				throw new InterruptedIOException();
			}
		}
		// Checked first so a close during the wait reports end of stream rather than a timeout.
		if (buffer == null)
			throw new EOFException();
		// Only a timeout break leaves the loop with the queue still full; the untimed path exits
		// only when space exists or the queue is closed.
		if (isBlocking && buffer.size() == size)
			throw new IOException("send timed out");

		buffer.add(item);
		notifyAll();
	}

	public void send(Object[] item, int timeOut) throws IOException {
		send(item, true, timeOut);
	}

	public void send(Object[] item) throws IOException {
		send(item, false, 0);
	}

	// If there are no objects in the queue this method will wait until there is
	// an object to receive. If there is an object ready in the queue then
	// the object is returned immediately and the function terminates without
	// blocking.
	private synchronized Object[] receive(boolean isBlocking, int timeOut, boolean doRemove) throws IOException {
		Object[] retVal;
		long currentTime;
		while ((buffer != null) && (buffer.size() == 0)) {
			try {
				currentTime = System.currentTimeMillis();
				if (isBlocking) {
					wait(timeOut);
					timeOut -= System.currentTimeMillis() - currentTime;
					if (timeOut <= 0)
						break;
				} else {
					wait();
				}
			} catch (InterruptedException exp) {
				throw new InterruptedIOException();
			}
		}

		if (buffer == null)
			throw new EOFException();
		// The same timeout test as in send, but for an empty queue.
		if (isBlocking && buffer.size() == 0)
			throw new IOException("receive timed out");
		if (doRemove) {
			// Taking the head keeps items in the order they were sent; browse only peeks and frees
			// no slot.
			retVal = (Object[]) buffer.remove(0);
		} else {
			retVal = (Object[]) buffer.get(0);
		}
		// Wakes senders waiting for space after a removal; after a browse nothing has changed, so
		// they recheck and wait again.
		notifyAll();
		return retVal;
	}

	public Object[] receive(int timeOut) throws IOException {
		return receive(true, timeOut, true);
	}

	public Object[] receive() throws IOException {
		return receive(false, 0, true);
	}

	public Object[] browse() throws IOException {
		return receive(false, 0, false);
	}

	public synchronized void flush() {
		if (buffer != null) {
			buffer.clear();
		}
	}

	public synchronized boolean isFull() {
		return (buffer != null) && (buffer.size() == size);
	}

	public synchronized boolean isEmpty() {
		return (buffer == null) || (buffer.size() == 0);
	}

	public synchronized void close() {
		if (buffer != null) {
			buffer = null;
			// Wakes every waiting sender and receiver so they see the null buffer and throw
			// EOFException.
			notifyAll();
		}
	}
}
