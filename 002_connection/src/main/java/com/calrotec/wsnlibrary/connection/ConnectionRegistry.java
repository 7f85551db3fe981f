/*
 * Finds connection factories by type and creates connections or descriptors from a descriptor or a
 * connection string.
 */
package com.calrotec.wsnlibrary.connection;

import java.util.Collection;

public interface ConnectionRegistry{
	
	public Collection<ConnectionFactory> getConnectionFactories();
	
	public ConnectionFactory getConnectionFactory(String connectionType);

	Connection createConnection(ConnectionDescriptor descriptor);

	Connection createConnection(String connectionString);

	ConnectionDescriptor createDescriptor(String connectionString);
}
