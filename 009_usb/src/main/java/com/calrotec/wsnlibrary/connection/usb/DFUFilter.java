package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.Usb_Config_Descriptor;
import ch.ntb.usb.Usb_Device;
import ch.ntb.usb.Usb_Interface;
import ch.ntb.usb.Usb_Interface_Descriptor;

/**
 * DFUFilter is looking for DFU capabilities on the devices.
 * If a DFU interface descriptor is found the device is accepted.
 * 
 *
 */
public class DFUFilter implements USBFilter {

	public boolean accept(Usb_Device device) {
		if (getDFUInterface(device) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get Device Firmware Upgrade(DFU) interface descriptor for USB device if
	 * exists.
	 *
	 * @param device
	 * @return <code>Usb_Interface_Descriptor</code> if DFU descriptor exists in
	 *         the device, <code>null</code> otherwise
	 */
	public static Usb_Interface_Descriptor getDFUInterface(Usb_Device device) {
		// The first matching alternate setting across all configurations and interfaces is
		// returned; later matches are ignored.
		for (Usb_Config_Descriptor config : device.getConfig()) {
			for (Usb_Interface interf : config.getInterface()) {
				for (Usb_Interface_Descriptor alt : interf.getAltsetting()) {
					// The class byte is masked to compare it unsigned; without the mask a signed
					// byte value would never equal 0xFE.
					if (((alt.getBInterfaceClass() & 0xFF) == 0xFE)
							&& (alt.getBInterfaceSubClass() == 0x1)) {
						return alt;
					}
				}
			}
		}
		// Null means no configuration has an interface with class 0xFE and subclass 0x1, so accept
		// returns false.
		return null;
	}
}
