package com.calrotec.wsnlibrary.connection.file;

/**
 * Callback for FileConnection.parse, which calls it once per record in file order.
 */
public interface FileStateListener {

	/**
	 * Process a record read from FileConnection
	 * @param e record event
	 */
	public void processRecord(FileDataEvent e);
	
}
