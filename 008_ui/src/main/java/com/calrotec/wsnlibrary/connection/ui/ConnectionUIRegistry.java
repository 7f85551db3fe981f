/*
 * Lists every available UI factory and finds one by connection type.
 */
package com.calrotec.wsnlibrary.connection.ui;

import java.util.Collection;

public interface ConnectionUIRegistry {
	Collection<ConnectionUIFactory> getConnections();
	
	ConnectionUIFactory<?> getConnectionUI(String type);
}
