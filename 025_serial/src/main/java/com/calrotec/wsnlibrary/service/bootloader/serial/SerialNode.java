/*
 * A node whose type is the constant COM and whose connection string comes from its monitoring
 * connection.
 */
package com.calrotec.wsnlibrary.service.bootloader.serial;

import com.calrotec.wsnlibrary.service.bootloader.AbstractSerialNode;

public class SerialNode extends AbstractSerialNode {

    public static final String NODE_TYPE = "COM";

    @Override
    public String getType() {
	return NODE_TYPE;
    }

    @Override
    public String getConnectionString() {
	// Stays null when no monitoring connection or no underlying connection is set, so the method
	// returns null instead of throwing.
	String connectionString = null;
	if (getMonitoringConnection() != null && getMonitoringConnection().getConnection() != null) {
	    connectionString = getMonitoringConnection().getConnection().getConnectionString();
	}
	return connectionString;
    }

}
