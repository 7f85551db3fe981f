package com.calrotec.wsnlibrary.connection;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * A byte channel to a device with a name, type, descriptor, and state listeners.
 */
public interface Connection extends ByteChannel {

	/**
	 * Separates the type prefix from the parameters in a connection string, e.g. "TCP:host:port"
	 * has type "TCP".
	 */
	public static final String CONNECTION_STRING_DIVIDER = ":";
	
	/**
	 * Returns name of connection
	 * @return name of connection
	 */
	String getName();
	/**
	 * Source of the name and connection string in AbstractConnection.
	 */
	ConnectionDescriptor getDescriptor();
	/**
	 * Builds a monitor that pushes data read from this connection to DataListeners.
	 */
	MonitoringConnection getDefaultMonitor();
	/**
	 * Returns type of connection (EX. TCP)
	 * @return type of connection
	 */
	String getType();

	/**
	 * Open the connection, after open on could use {@link Connection#write(java.nio.ByteBuffer)}
	 * and {@link java.nio.channels.ReadableByteChannel#read(java.nio.ByteBuffer)} method to interact with device
	 * @throws IOException 
	 */
	void open() throws IOException;

	/**
	 * Returns connection string of connection
	 * @return connection string
	 */
	String getConnectionString();
	
    /**
     * Return  available values of connection to read from device
     * @return the number of bytes that can be read from this connection at the moment
     */
	int available();

	
	/**
	 * Register {@link ConnectionStateListener} for monitoring connection state notifications
	 * @param connectionStateListener - instance of {@link ConnectionStateListener} to be registered
	 */
	void addConnectionStateListener(ConnectionStateListener connectionStateListener);
	/**
	 * Unregister {@link ConnectionStateListener} for monitoring connection state notifications
	 * @param connectionStateListener - instance of {@link ConnectionStateListener} to be unregistered
	 */
	void removeConnectionStateListener(ConnectionStateListener connectionStateListener);
}
