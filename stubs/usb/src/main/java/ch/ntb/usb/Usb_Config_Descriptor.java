package ch.ntb.usb;

/**
 * Stand-in for libusb-java's configuration descriptor: its interfaces.
 */
public class Usb_Config_Descriptor {

	private final Usb_Interface[] interfaces;

	Usb_Config_Descriptor(Usb_Interface[] interfaces) {
		this.interfaces = interfaces;
	}

	public Usb_Interface[] getInterface() {
		return interfaces;
	}
}
