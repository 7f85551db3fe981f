/*
 * Builds a configuration UI for a given connection, and reports the connection type string it
 * serves.
 */
package com.calrotec.wsnlibrary.connection.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

public interface ConnectionUIFactory<T extends ConnectionDescriptor> {
	ConnectionUI<T> createUI(Connection conn);
	String getConnectionType();
}
