package com.calrotec.wsnlibrary.connection;

/**
 * Builds descriptors and connections for the connection types it accepts.
 */
public interface ConnectionFactory {
	/**
	 * Returns whether this factory handles the given type prefix.
	 */
	boolean isValidType(String connectionType);
	/**
	 * Create {@link ConnectionDescriptor} instance by connection string
	 * @param connectionString of descriptor to be created
	 * @return ConnectionDescriptor created instance
	 */
	ConnectionDescriptor createDescriptor(String connectionString);
	/**
	 * Returns name of the factory
	 * @return name of the factory
	 */
	String getName();
	/**
	 * Create {@link Connection} instance by connection string
	 * @param connectionString of connection to be created
	 * @return {@link Connection} created instance
	 */
	Connection createConnection(String connectionString);
	/**
	 * Create {@link Connection} instance by descriptor
	 * @param descriptor of corresponded connection
	 * @return {@link Connection} instance
	 */
	Connection createConnection(ConnectionDescriptor descriptor);

}
