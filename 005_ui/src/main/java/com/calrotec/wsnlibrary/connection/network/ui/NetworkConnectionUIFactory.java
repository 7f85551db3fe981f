/*
 * Creates a new NetworkConnectionUI on each request, optionally seeded from an existing
 * connection, and reports the TCP/IP type under which it is registered.
 */
package com.calrotec.wsnlibrary.connection.network.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.network.NetworkDescriptor;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;

public class NetworkConnectionUIFactory implements ConnectionUIFactory<NetworkDescriptor> {
	@Override
	public NetworkConnectionUI createUI(Connection connection) {
		return new NetworkConnectionUI(connection);
	}
	
	public String getConnectionType() {
		return "TCP/IP";
	}
}
