package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.Usb_Device;

/**
 * USB device filter interface which has a single method, {@link #accept(Usb_Device)}.
 * Devices are accepted according to this method. 
 * 
 *
 */
public interface USBFilter {
	
	/**
	 * Accept method decides if a device will be considered available or not.
	 * @param usbDevice the {@link Usb_Device} to be checked
	 * @return <code>true</code> if device is accepted, <code>false</code> otherwise.
	 */
	public boolean accept(Usb_Device usbDevice);
}
