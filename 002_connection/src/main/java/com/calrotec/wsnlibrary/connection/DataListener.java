package com.calrotec.wsnlibrary.connection;

import java.nio.ByteBuffer;

/**
 * For each connection one or more Data listeners could be added with {@link MonitoringConnection#addDataListener(DataListener)}
 * Listeners will get data received from connection in {@link DataListener#processData(java.nio.ByteBuffer)} method
 */
public interface DataListener {
	/**
	 * After receiving data from connection, all data listeners get data in parameter
	 * @param  data received from connection
	 */
	public void processData(ByteBuffer data);
}
