/*
 * Worker for blocking connections. One dedicated thread loops reading into a single 256-byte
 * buffer, passing each read to the monitor with a 5 ms pause between reads, and any exception ends
 * the loop. stop closes the connection to unblock a pending read, then interrupts and joins the
 * thread.
 */
package com.calrotec.wsnlibrary.connection;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.nio.ByteBuffer;

public class ThreadWorker implements MonitoringConnectionWorker, Runnable {
	private Thread connectionListener = null;
	private boolean stop = false;
        private ByteBuffer readBuffer = ByteBuffer.allocate(256);
	private MonitoringConnectionImpl monitor;

    private SysLogger logger = SysLogger.getLogger(ThreadWorker.class);
	
	public ThreadWorker() {
	}
	
	@Override
	public void stop() {
		if (connectionListener != null) {
			try {
				stop = true;
				// Closing the connection makes a blocked read fail, which ends run.
				monitor.getConnection().close();
				connectionListener.interrupt();
				connectionListener.join();
				// Cleared so that a later start creates a new thread.
				connectionListener = null;
			} catch (Exception e) {
				logger.error("Monitoring connection stop error", e);
			}
		}
	}

    @Override
    public void start() {
		// A thread that has ended on its own is not restarted; stop() resets the field to null.
		stop = false;
		if (connectionListener == null) {
			connectionListener = new Thread(this, "BlockedConnectionMonitor");
			connectionListener.start();
		}
    }

    @Override
    public void join() throws InterruptedException {
		if(null != connectionListener){
			connectionListener.join();
		}
    }

	@Override
	public void run() {
		while (! stop) {
			try {
				monitor.readData(readBuffer);
				// When the read returned nothing the position stays 0, so fireDataReceived skips
				// the buffer.
				monitor.fireDataReceived(readBuffer);
				Thread.sleep(5);
			} catch (Exception e) {
				stop = true;
			}
		}
	}


	@Override
	public void setMonitor(MonitoringConnectionImpl monitoringConnection) {
		this.monitor = monitoringConnection;
	}


	@Override
	public MonitoringConnection getMonitor() {
		return monitor;
	}
}
