package com.calrotec.wsnlibrary.connection.usb.ui;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;
import com.calrotec.wsnlibrary.connection.usb.USBDescriptor;

/**
 * Factory for {@link USBConnectionUI}
 */
public class USBConnectionUIFactory implements ConnectionUIFactory<USBDescriptor>
{
	public USBConnectionUIFactory()
	{
	}

	@Override
	public USBConnectionUI createUI(final Connection connection)
	{
		// The connection argument is passed through to the constructor, which does not read it.
		return new USBConnectionUI(connection);
	}

	@Override
	public String getConnectionType()
	{
		return "USB";
	}
}
