/*
 * Worker for connections served by a shared ConnectionSelector. On the selector thread, pullData
 * reads into a pooled buffer and queues it. The executor then runs this worker, which drains the
 * queue in arrival order, passes each buffer to the monitor and returns it to the pool. A
 * semaphore lets join block until stop removes the connection.
 */
package com.calrotec.wsnlibrary.connection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class SelectorWorker implements Runnable, MonitoringConnectionWorker {

	private Object notificationLock = new Object();
	private ConnectionSelector selector;
	private MonitoringConnectionImpl monitor;
        private Queue<ByteBuffer> buffers = new LinkedList<ByteBuffer>();
	
	/**
	 * Starts with no permits, so join blocks until stop releases one.
	 */
	private Semaphore semaphore = new Semaphore(0);
	
	public SelectorWorker(ConnectionSelector selector) {
		this.selector = selector;
	}
	
	@Override
	public void stop() {
		// Draining first means exactly one permit is available after removal.
		semaphore.drainPermits();
		selector.removeConnection(this);
		semaphore.release();
	}

    @Override
    public void join() throws InterruptedException {
		// Blocks until stop releases a permit.
		semaphore.acquire();
    }


    @Override
    public void start() {
		// Drops a permit left by an earlier stop, so join waits for this run's stop.
		semaphore.drainPermits();
		selector.addConnection(this);
    }


    public UnblockedConnection getConnection() {
		return (UnblockedConnection) monitor.getConnection();
	}

    public boolean pullData(ByteBuffer buffer) throws IOException {
		monitor.readData(buffer);
		boolean result;
                synchronized (buffers) {
                    result = buffers.isEmpty();
                    buffers.add(buffer);
                }
		return result;
	}
	
	@Override
	public void run() {
		// Runs of this worker deliver one at a time, which keeps buffers in arrival order.
		synchronized (notificationLock) {
			boolean hasMore;
			do {
				ByteBuffer buffer = null;
				synchronized (buffers) {
					buffer = buffers.poll();
					// hasMore is read under the same lock that pullData uses, so a buffer queued
					// after this point finds the queue empty and submits a new run.
					hasMore = !buffers.isEmpty();
				}
				if (buffer != null) {
					monitor.fireDataReceived(buffer);
					selector.returnBuffer(buffer);
				}
			} while (hasMore);
		}
	}

	@Override
	public void setMonitor(MonitoringConnectionImpl monitoringConnection) {
		monitor = monitoringConnection;
	}

	@Override
	public MonitoringConnection getMonitor() {
		return monitor;
	}
}
