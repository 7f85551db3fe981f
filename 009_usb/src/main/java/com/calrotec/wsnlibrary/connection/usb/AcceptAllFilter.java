package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.Usb_Device;

/**
 * USB filter which accepts every device that it is queried
 * 
 *
 */
public class AcceptAllFilter implements USBFilter
{

	/**
	 * Returns true for any device, including one that cannot be opened, so every device on every
	 * bus becomes a descriptor.
	 */
	public boolean accept(Usb_Device device) {
		return true;
	}

}
