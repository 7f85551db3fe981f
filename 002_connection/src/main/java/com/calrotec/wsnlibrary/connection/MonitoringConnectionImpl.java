/*
 * Reads from a connection through a pluggable worker and recovers from failed reads and writes by
 * reconnecting. The worker, a ThreadWorker by default, is bound to this monitor and started
 * whenever the connection is open; it calls readData and fireDataReceived to deliver data. After a
 * failed read or write, reconnect runs and the operation is retried once, and a second failure
 * goes to the caller.
 */
package com.calrotec.wsnlibrary.connection;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MonitoringConnectionImpl connect output of device to listeners
 * 
 */
public class MonitoringConnectionImpl extends AbstractMonitoringConnection {

	private MonitoringConnectionWorker worker;
	/**
	 * reconnectInProgress picks the one thread that performs the reconnect; the others wait on
	 * reconnectLock until it ends.
	 */
	private ReentrantLock reconnectLock = new ReentrantLock();
	private AtomicBoolean reconnectInProgress = new AtomicBoolean(false);

	/**
	 * Create default MonitoringConnectionImpl object
	 * 
	 * @param connection
	 *            - {@link Connection} to be connected
	 */
	public MonitoringConnectionImpl(Connection connection) {
		this(connection, new ThreadWorker());
	}
	
	public MonitoringConnectionImpl(Connection connection, MonitoringConnectionWorker worker) {
		this.connection = connection;
		this.worker = worker;
		worker.setMonitor(this);
		// Reading starts here only if the connection is already open; otherwise open starts it.
		startMonitoringThread();
	}
	

	@Override
	public void open() throws IOException {
		connection.open();
		startMonitoringThread();
	}

	/**
	 * Start reading data for device in separate thread
	 */
	private void startMonitoringThread() {
		
		if (connection.isOpen()) {
			worker.start();
		}
	}

	public int readData(ByteBuffer buffer) throws IOException {
		int received = 0;
		synchronized(buffer) {
			try {
				// fireDataReceived locks the same buffer, so a concurrent flip cannot happen in
				// the middle of a read.
				received = internalSend(buffer);
			} catch (Exception e) {
				//TODO connection is broken
				reconnect();
				received = internalSend(buffer);
			}
		}
		return received;
	}

	private int internalSend(ByteBuffer readBuffer) throws IOException {
		// clear sets position 0 and limit to capacity and discards unread bytes, so each read
		// fills the buffer from the start.
		readBuffer.clear();
		return connection.read(readBuffer);
	}

	private void reconnect() {
		if (reconnectInProgress.compareAndSet(false, true)) {
			reconnectLock.lock();
			try {
				if (connection instanceof Reconnectable) {
					int i = 0;
					// Only Reconnectable connections are retried, up to getMaxReconnectCount
					// attempts; others are left as they are before the caller's retry. Each
					// attempt sleeps 100 ms between close and open, plus 1000 ms after a failure.
					for (; i < ((Reconnectable)connection).getMaxReconnectCount(); i++) {
						SysLogger.getLogger(getClass())
								.debug("Reconnecting. Try: "+i+". Connection: " + getName());
						try {
							// close also stops the worker, and open restarts it once the
							// connection is open.
							close();
							Thread.sleep(100);
							open();
							break;
						} catch (Exception e) {
							logger.error("Reconnection try failed", e);
							try {
								Thread.sleep(1000);
							} catch (Exception e1) {};
						}
					}
				}
			} finally {
				reconnectLock.unlock();
				reconnectInProgress.set(false);
			}
		} else {
			// wait until the running reconnect finishes
			reconnectLock.lock();
			reconnectLock.unlock();
		}
	}

	@Override
	public void write(ByteBuffer src) throws IOException {
		try {
			super.write(src);
		} catch (Exception e) {
			reconnect();
			super.write(src);
		}
	}

	@Override
	public void stop() {
		worker.stop();
	}

	@Override
	public void join() {
		try {
			worker.join();
		} catch (InterruptedException e) {
			logger.error("MonitoringConnectio join interrupted", e);
		}
	}

	@Override
	public void close() throws IOException {
		// The worker is stopped first so it is not reading when the connection closes.
		stop();
		connection.close();
	}
}
