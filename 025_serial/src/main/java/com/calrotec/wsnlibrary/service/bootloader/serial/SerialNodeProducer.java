/*
 * Builds serial nodes in one of two ways: from a connection string, by creating and opening a new
 * serial connection, or from an existing connection. Either way the connection is wrapped in a
 * monitoring connection. The producer reports the COM type and accepts only serial connections.
 */
package com.calrotec.wsnlibrary.service.bootloader.serial;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.MonitoringConnectionImpl;
import com.calrotec.wsnlibrary.connection.serial.SerialConnection;
import com.calrotec.wsnlibrary.connection.serial.SerialConnectionFactory;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.service.bootloader.NodeProducer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.IOException;

public class SerialNodeProducer implements NodeProducer {

	@Override
	public Node createNode(String connectionString) {
		SerialConnection con = new SerialConnectionFactory().createConnection(connectionString);
		SerialNode node = null;
		try {
			// If open throws IOException, the error is logged and null is returned instead of a
			// node.
			con.open();
			node = new SerialNode();
			node.setMonitoringConnection(new MonitoringConnectionImpl(con));
		} catch (IOException e) {
			SysLogger.getLogger(this.getClass()).error("Can't init system connection " + con.getName());
		}
		return node;
	}

	@Override
	public Node createNode(Connection connection) {
		// Unlike the string variant, this method neither opens the connection nor checks its type;
		// acceptConnection does that check.
		SerialNode node = new SerialNode();
		node.setMonitoringConnection(new MonitoringConnectionImpl(connection));
		return node;
	}

	@Override
	public String getNodeType() {
		return SerialNode.NODE_TYPE;
	}

	@Override
	public boolean acceptConnection(Connection connection) {
		return connection instanceof SerialConnection;
	}
}
