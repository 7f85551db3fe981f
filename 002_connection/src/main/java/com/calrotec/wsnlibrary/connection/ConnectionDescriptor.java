/*
 * Identifies a connection by its connection string and type name.
 */
package com.calrotec.wsnlibrary.connection;

public interface ConnectionDescriptor {

	String getConnectionString();
	String getConnectionType();
}
