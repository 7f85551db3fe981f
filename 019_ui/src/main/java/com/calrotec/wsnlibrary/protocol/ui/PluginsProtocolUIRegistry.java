package com.calrotec.wsnlibrary.protocol.ui;

import com.calrotec.wsnlibrary.ServiceController;

import java.util.Collection;

/**
 * A registry for the protocols that exist in the application, which use OSGI to get the registered services
 */
public class PluginsProtocolUIRegistry implements ProtocolUIRegistry
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PluginsUIFactory getProtocolUI(String connectionType) {
		// Builds an OSGi filter on the ConnectionType service property, e.g. "WSNDemo" gives
		// "(ConnectionType=WSNDemo)". The connection type is inserted as is.
		return ServiceController.getService(Activator.context, PluginsUIFactory.class, "(ConnectionType=" +
				connectionType + ")");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<PluginsUIFactory> getProtocols() {
		// Returns every registered factory, in the order the service controller gives them.
		return ServiceController.getServices(Activator.context, PluginsUIFactory.class);
	}

}
