/*
 * Adapts a Connection for monitoring. State listeners, name, type, open status and writes pass
 * straight to the wrapped connection, while data listeners are held here. Subclasses set the
 * connection field and hand filled buffers to fireDataReceived, which flips each buffer and offers
 * it to every data listener in turn.
 */
package com.calrotec.wsnlibrary.connection;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * MonitoringConnectionImpl connect output of device to listeners
 * 
 */
public abstract class AbstractMonitoringConnection implements MonitoringConnection {

	protected Connection connection;
	/**
	 * Because this is a set, adding the same listener twice registers it once; addDataListener
	 * drops null.
	 */
	private final Set<DataListener> dataListeners = new CopyOnWriteArraySet<DataListener>();
	protected SysLogger logger = SysLogger.getLogger(MonitoringConnectionImpl.class);

	public AbstractMonitoringConnection() {
	}

	@Override
	public void addConnectionStateListener(ConnectionStateListener listener) {
		connection.addConnectionStateListener(listener);
	}

	@Override
	public void removeConnectionStateListener(ConnectionStateListener listener) {
		connection.removeConnectionStateListener(listener);
	}

	@Override
	public void addDataListener(DataListener listener) {
		if(null != listener) {
			dataListeners.add(listener);
		}
	}

	@Override
	public void removeDataListener(DataListener listener) {
		dataListeners.remove(listener);
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public String getType() {
		return connection.getType();
	}

	@Override
	public boolean isOpen() {
		return connection.isOpen();
	}

	@Override
	public void write(ByteBuffer src) throws IOException {
		connection.write(src);
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	protected void notifyDataReceived(ByteBuffer buffer) {
		for (DataListener l : dataListeners) {
			try {
				// Rewinding before each listener lets every listener read from position zero even
				// if an earlier one consumed the buffer; a listener's runtime exception is logged
				// and the rest still run.
				buffer.rewind();
				l.processData(buffer);
			} catch (RuntimeException e) {
				logger.error("Error in receive notification", e);
			}
		}
	}

	protected synchronized void fireDataReceived(ByteBuffer buffer) {
		synchronized (buffer) {
			// A buffer at position zero holds no new bytes and is skipped; after a 12-byte read,
			// flip sets limit 12 and position 0, so listeners see exactly those 12 bytes.
			if (buffer.position() != 0) {
				buffer.flip();
				buffer.mark();
				notifyDataReceived(buffer);
			}
		}
	}
}
