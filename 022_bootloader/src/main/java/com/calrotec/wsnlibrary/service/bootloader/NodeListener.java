package com.calrotec.wsnlibrary.service.bootloader;

/**
 * Callback for node operations and for incoming data.
 */
public interface NodeListener {
	
	/**
	 * Process firmware update operation
	 * @param event node event
	 */
	public void proceessOperationEvent(NodeOperationEvent event);

	/**
	 * Process data from the node
	 * @param source
	 * @param data
	 */
	public void processDataReceived(Node source, byte[] data);
	
}
