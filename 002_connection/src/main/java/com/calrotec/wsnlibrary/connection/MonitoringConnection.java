package com.calrotec.wsnlibrary.connection;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a connection, reads from it in the background, and passes received data to DataListeners.
 */
public interface MonitoringConnection {

	void addConnectionStateListener(ConnectionStateListener connectionStateListener);

	void removeConnectionStateListener(ConnectionStateListener connectionStateListener);

	/**
	 * Adds DataListener to monitoring connection. DataListener will receive data from connection
	 * @param  {@link DataListener} to be added
	 */
	void addDataListener(DataListener l);

	/**
	 * Removes {@link DataListener} from monitoring connection
	 * @param  DataListener to be removed
	 */
	void removeDataListener(DataListener l);

	void open() throws IOException;
	/**
	 * Stops background reading but leaves the connection open; close does both.
	 */
	void stop();
	/**
	 * Blocks until background reading has finished.
	 */
	void join();
	void close() throws IOException;
	String getName();
	String getType();
	boolean isOpen();
	void write(ByteBuffer src) throws IOException;
	Connection getConnection();
	
}
