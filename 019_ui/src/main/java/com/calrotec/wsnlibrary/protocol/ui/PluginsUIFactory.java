package com.calrotec.wsnlibrary.protocol.ui;

import com.calrotec.wsnlibrary.protocol.PacketStream;

/**
 * A factory for creating ui objects for a certain protocol
 */
public interface PluginsUIFactory
{
	/**
	 * Returns a UI for the currently selected protocol.
	 *
	 * @param stream
	 *            the packet stream to use when creating the UI.
	 */
	public ProtocolUI createUI(PacketStream stream);

	/**
	 * Returns the connection type supported by this factory.
	 */
	public String getConnectionType();
	
}
