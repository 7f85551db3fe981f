/*
 * Builds Node instances through registered NodeProducer services, either by the type prefix of a
 * connection string or by asking each producer whether it accepts a Connection. Any failure is
 * logged and returned as null, so callers must check the result.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.Collection;

public class NodeFactory {

	public static Node createNode(String string) {
		try {
			// The text before the first colon picks the producer: "COM:COM1" gives the filter
			// "(NodeType=COM)"; a string with no colon returns null.
			int start = string.indexOf(':');
			if (start>-1){
				String nodeType = string.substring(0, start);
				
				NodeProducer nodeProducer = ServiceController.getService(Activator.context, NodeProducer.class, "(NodeType=" + nodeType + ")");
				return nodeProducer.createNode(string);
			} else {
				return null;
			}
		} catch (Exception e) {
			SysLogger.getLogger(NodeFactory.class).error("Node producing error " + string, e);
			return null;
		}
	}
	
	public static Node createNode(Connection connection) {
		try {
			Collection<NodeProducer> childProducers = ServiceController.getServices(Activator.context, NodeProducer.class);
			
			// The first producer that accepts the connection builds the node, in the order
			// getServices returns them; if none accepts, the result is null.
			for (NodeProducer childProducer : childProducers) {
				if (childProducer.acceptConnection(connection)) {
					return childProducer.createNode(connection);
				} 
			}
			return null;
		} catch (Exception e) {
			SysLogger.getLogger(NodeFactory.class).error("Node producing error " + connection.getName(), e);
			return null;
		}
	}
	
}
