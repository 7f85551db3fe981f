/*
 * Looks up connection factories as OSGi services through the context kept by Activator, filtering
 * on a ConnectionType property. The type is the text before the first divider, so "tcp:host"
 * selects the factory registered as ConnectionType=tcp and gets the whole string. Each create
 * method returns null when no factory matches.
 */
package com.calrotec.wsnlibrary.connection;

import com.calrotec.wsnlibrary.ServiceController;

import java.util.Collection;

public class PluginsConnectionRegistry implements ConnectionRegistry{

	@Override
	public Collection<ConnectionFactory> getConnectionFactories() {
		return ServiceController.getServices(Activator.context, ConnectionFactory.class);
	}

	
	public Connection createConnection(String connectionType, String parameters) {
		ConnectionFactory f = getConnectionFactory(connectionType);
		if (null != f) {
			// Rebuilds a full connection string from the type and the parameters, joined by the
			// divider.
			return f.createConnection(connectionType + Connection.CONNECTION_STRING_DIVIDER + parameters);
		} else {
			return null;
		}
	}

	@Override
	public Connection createConnection(String connectionString) {
		// With no divider, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String type = connectionString.substring(0,connectionString.indexOf(Connection.CONNECTION_STRING_DIVIDER));
		ConnectionFactory f = getConnectionFactory(type);
		if (null != f) {
			return f.createConnection(connectionString);
		} else {
			return null;
		}
	}

	@Override
	public Connection createConnection(ConnectionDescriptor descriptor) {
		ConnectionFactory f = getConnectionFactory(descriptor.getConnectionType());
		if (null != f) {
			return f.createConnection(descriptor);
		} else {
			return null;
		}
	}

	@Override
	public ConnectionDescriptor createDescriptor(String connectionString) {
		String type = connectionString.substring(0,connectionString.indexOf(Connection.CONNECTION_STRING_DIVIDER));
		ConnectionFactory f = getConnectionFactory(type);
		if (null != f) {
			return f.createDescriptor(connectionString);
		} else {
			return null;
		}
	}
	
	@Override
	public ConnectionFactory getConnectionFactory(String connectionType) {
		// LDAP-style OSGi filter on the factory's ConnectionType service property.
		return ServiceController.getService(Activator.context, ConnectionFactory.class, "(ConnectionType="
				+ connectionType + ")");
	}
	
}
