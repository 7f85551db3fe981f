/*
 * Serves non-blocking connections from one NIO selector thread and hands reads to a thread pool.
 * addConnection registers a SelectorWorker for read readiness and starts the thread on first use.
 * For each ready key the thread calls the worker's pullData with a pooled buffer and submits the
 * worker when it reports an empty queue. removeConnection cancels the worker's key and stops the
 * thread once no keys remain; buffers come from getBuffer and go back through returnBuffer.
 */
package com.calrotec.wsnlibrary.connection;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionSelector implements Runnable {
	public static final int DEFAULT_BUFFER_SIZE = 256;
	private ThreadPoolExecutor executor;
	private Selector selector = null;
	private Thread selectorThread;
	/**
	 * Add and remove hold this lock while they touch the selector; the run loop takes and drops it
	 * before each select, so it waits while a registration or cancellation is under way.
	 */
	private final ReentrantLock selectorLock = new ReentrantLock();
	
	private boolean internalExecutor = false;
	private int internalExecutorSize = 0;
	/**
	 * Holds up to 100 spare buffers; offer returns false on a full queue, so surplus returned
	 * buffers are dropped.
	 */
	private LinkedBlockingQueue<ByteBuffer> buffersPool;
	private int bufferSize;
	
	private SysLogger logger = SysLogger.getLogger(ConnectionSelector.class);
	
	public ConnectionSelector() {
		this(10);
	}
	
	public ConnectionSelector(int executerSize) {
		this(executerSize, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * The executor is created later, in start, which runs on the first addConnection.
	 */
	public ConnectionSelector(int executorSize, int bufSize)
			 {
		buffersPool = new LinkedBlockingQueue<ByteBuffer>(100);
		bufferSize = bufSize;
		internalExecutorSize = executorSize;
		internalExecutor =true;
	}
	/**
	 * Uses the caller's executor and starts the selector thread at once; run never shuts this
	 * executor down.
	 */
	public ConnectionSelector(ThreadPoolExecutor threadPoolExecutor, int bufSize){
		buffersPool = new LinkedBlockingQueue<ByteBuffer>(100);
		bufferSize = bufSize;
		executor=threadPoolExecutor;
		start();
	}

	protected ThreadPoolExecutor createThreadExecuter(int corePoolSize) {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool stays at
		// corePoolSize threads.
		return new ThreadPoolExecutor(corePoolSize, corePoolSize, 10*1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	public synchronized void addConnection(SelectorWorker clientConnection) {
		try {
			// A channel must be non-blocking before it can be registered with a selector.
			clientConnection.getConnection().getSelectableChannel().configureBlocking(false);
			selectorLock.lock();
			try {
				if (selector == null) {
					start();
				}
				
				// register can block while the selector thread sits in select, so the thread is
				// woken first; holding the lock keeps it from re-entering select until
				// registration is done.
				selector.wakeup();
				clientConnection.getConnection().getSelectableChannel().register(selector, SelectionKey.OP_READ, clientConnection);
			} finally {
				selectorLock.unlock();
			}
		} catch (ClosedChannelException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		}
	}
	
	public synchronized void removeConnection(SelectorWorker clientConnection) {
		try {
			if (selector != null) {
				selectorLock.lock();
				try {
					selector.wakeup();
					Set<SelectionKey> keys = selector.keys();
					synchronized (keys) {
					    for(SelectionKey key:keys) {
					        if (key.attachment() == clientConnection) {
					            key.cancel();
					            break;
					        }
					    }
					}
					// selectNow deregisters the cancelled key right away, so the size check below
					// no longer counts it.
					selector.selectNow();
				} finally {
					selectorLock.unlock();
				}
			}
			
			if (selector.keys().size() == 0) {
				// Removing the last connection stops the selector thread; a later addConnection
				// starts a new one.
				stop();
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	private void start() {
		if ((executor == null) && internalExecutor){
			executor = createThreadExecuter(internalExecutorSize);
		}
		try {
			selector = Selector.open();
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}

		selectorThread = new Thread(this, "ConnectionSelector");
		// As a daemon thread, an idle selector does not keep the JVM alive.
		selectorThread.setDaemon(true);
		selectorThread.start();
	}
	
	public void stop() {
		// The interrupt ends the loop's while test, and closing the selector wakes a blocked
		// select; join then waits for the thread to exit before the field is cleared.
		selectorThread.interrupt();
		try {
			selector.close();
		} catch (Exception e) {
			logger.error("Can't close selector", e);
		}
		try {
			selectorThread.join();
		} catch (InterruptedException e) {
			logger.error("Can't join thread", e);
		}
		selector = null;
	}
	
	public int getThreadCount() {
		// With an internal executor, throws NullPointerException if called before start or after
		// the run loop has ended.
		return executor.getActiveCount();
	}

	public ByteBuffer getBuffer() {
		// poll returns null instead of waiting on an empty pool, so a new buffer of bufferSize
		// bytes is allocated.
		ByteBuffer buf = buffersPool.poll();
		if (buf == null) {
			buf = ByteBuffer.allocate(bufferSize);
		}
		return buf;
	}
	
	public void returnBuffer(ByteBuffer buffer) {
		buffersPool.offer(buffer);
	}
	
	@Override
	public void run() {
		try {
			while (! Thread.interrupted()) {
				try {
					// lockInterruptibly lets stop's interrupt end the loop through
					// InterruptedException even while waiting here.
					selectorLock.lockInterruptibly();
					selectorLock.unlock();
					if ((selector != null) && selector.isOpen() && selector.select() > 0) {
						Set<SelectionKey> selectedKeys = selector.selectedKeys();
						synchronized (selectedKeys) {
                            for (SelectionKey key : selectedKeys) {	
                                try {
                                    if (key.isValid() && key.isReadable()) {
                                        SelectorWorker worker = (SelectorWorker) key.attachment();
                                        // pullData returns true only if the worker's queue was
                                        // empty. If two reads arrive before the worker runs, the
                                        // first submits it and the second is drained by that same
                                        // run.
                                        if (worker.pullData(getBuffer())) {
                                            executor.execute(worker);
                                        }
                                    }
                                } catch (CancelledKeyException e) {
                                    logger.error("Key canceled");
                                } catch (Exception e) {
                                    logger.error("Reading error", e);
                                }
                            }							
							// The selector never removes handled keys itself, so without this
							// clear they would be processed again.
							selectedKeys.clear();
						}
					}
				} catch (IOException e) {
					logger.error("Selector.select() IO exception", e);
				}
			}
		} catch (InterruptedException e) {
		}
		// Only an executor this class created is shut down and dropped, so start makes a new one;
		// an external one keeps running and serves the next start.
		if (internalExecutor){
			executor.shutdownNow();
			executor = null;
		}
	}
}
