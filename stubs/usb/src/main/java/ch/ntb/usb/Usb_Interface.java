package ch.ntb.usb;

/**
 * Stand-in for libusb-java's interface record: its alternate settings.
 */
public class Usb_Interface {

	private final Usb_Interface_Descriptor[] altsetting;

	Usb_Interface(Usb_Interface_Descriptor[] altsetting) {
		this.altsetting = altsetting;
	}

	public Usb_Interface_Descriptor[] getAltsetting() {
		return altsetting;
	}
}
