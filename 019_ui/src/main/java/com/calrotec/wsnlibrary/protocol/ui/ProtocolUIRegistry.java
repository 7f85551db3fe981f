package com.calrotec.wsnlibrary.protocol.ui;

import java.util.Collection;

/**
 * a registry that return the created protocols in the OSGI registry
 */
public interface ProtocolUIRegistry
{
	/**
	 * Return the {@link PluginsUIFactory} that matches the connectionType string to return the protocol
	 *
	 * @param connectionType
	 *            the protocol to return
	 * @return the {@link PluginsUIFactory} that was found
	 */
	public PluginsUIFactory getProtocolUI(String connectionType);

	/**
	 * Get the registered protocols.
	 */
	public Collection<PluginsUIFactory> getProtocols();
	
}
