/*
 * Service that builds Node instances, either from a "type:rest" connection string or from a
 * Connection it accepts.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.connection.Connection;

public interface NodeProducer {

	public Node createNode(String connectionString);
	
	public Node createNode(Connection connection);
	
	public String getNodeType();

	public boolean acceptConnection(Connection connection);
}
