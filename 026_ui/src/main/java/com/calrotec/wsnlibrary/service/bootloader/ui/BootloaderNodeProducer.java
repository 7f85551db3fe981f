/*
 * Lets an extension tab obtain a node, reach the current connection UI, and lock or unlock
 * connection selection while an upload runs.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.service.bootloader.Node;

import java.io.IOException;

public interface BootloaderNodeProducer {
	public Node createNode() throws IOException;
	public ConnectionUI<?> getConnectionUi();
	public void setEnableNodeSelector(boolean enable);
}
