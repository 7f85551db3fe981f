/*
 * Answers both registry queries from the services found through ServiceController, using the
 * Activator's shared context.
 */
package com.calrotec.wsnlibrary.connection.ui;

import com.calrotec.wsnlibrary.ServiceController;

import java.util.Collection;

public class PluginsConnectionUIRegistry implements ConnectionUIRegistry {

	@Override
	@SuppressWarnings("rawtypes")
	public ConnectionUIFactory<?> getConnectionUI(String type) {
		// Looks up a single factory whose ConnectionType service property matches the given type,
		// via a filter string.
		return ServiceController.getService(Activator.context, ConnectionUIFactory.class, "(ConnectionType="+type+")");
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Collection<ConnectionUIFactory> getConnections() {
		return (Collection)ServiceController.getServices(Activator.context, ConnectionUIFactory.class);
	}

}
