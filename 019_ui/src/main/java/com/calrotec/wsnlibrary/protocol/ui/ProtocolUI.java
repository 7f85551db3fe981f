package com.calrotec.wsnlibrary.protocol.ui;

import com.calrotec.wsnlibrary.protocol.PacketStream;

import javax.swing.JComponent;

/**
 * UI object for creating a packet stream and show it
 */
public interface ProtocolUI
{
	/**
	 * Returns the component holding the UI of the selected stream type.
	 */
	public JComponent getComponent();

	/**
	 * Returns the packet stream as defined by the UI.
	 */
	public PacketStream createPacketStream();

	/**
	 * Returns the type of protocol used to create to this {@link ProtocolUI}
	 *
	 * @return the name of the protocol
	 */
	public String getProtocolType();
	
}
