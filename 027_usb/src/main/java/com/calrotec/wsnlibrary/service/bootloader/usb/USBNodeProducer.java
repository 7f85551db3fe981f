/*
 * Builds USB nodes for the bootloader service. A node comes either from a new USB connection
 * opened from a connection string or from an existing connection wrapped as it is. Each node gets
 * its connection through a MonitoringConnectionImpl.
 */
package com.calrotec.wsnlibrary.service.bootloader.usb;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.MonitoringConnectionImpl;
import com.calrotec.wsnlibrary.connection.usb.USBConnection;
import com.calrotec.wsnlibrary.connection.usb.USBConnectionFactory;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.service.bootloader.NodeProducer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;

public class USBNodeProducer implements NodeProducer {

	/**
	 * Returns null when opening the connection fails; the error is logged and not thrown.
	 */
	@Override
	public Node createNode(String connectString) {		
		USBConnection con = new USBConnectionFactory().createConnection(connectString);
		USBNode node = null;
		try {
			con.open();
			node = new USBNode();
			node.setMonitoringConnection(new MonitoringConnectionImpl(con));
		} catch (IOException e) {
			SysLogger.getLogger(getClass()).error("Can't init system connection "+con.getName());
		}		
		return node;
	}

	/**
	 * The connection is wrapped as given and is not opened here.
	 */
	@Override
	public Node createNode(Connection connection) {		
		USBNode node = new USBNode();
		node.setMonitoringConnection(new MonitoringConnectionImpl(connection));
		return node;
	}

	@Override
	public String getNodeType() {
		return USBNode.NODE_TYPE;
	}

	/**
	 * Accepts a connection only if it is a USBConnection.
	 */
	@Override
	public boolean acceptConnection(Connection connection) {
		return connection instanceof USBConnection;
	}

}
