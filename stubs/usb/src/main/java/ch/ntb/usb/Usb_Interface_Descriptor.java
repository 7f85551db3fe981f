package ch.ntb.usb;

/**
 * Stand-in for libusb-java's interface descriptor: number, alternate setting, class and subclass.
 */
public class Usb_Interface_Descriptor {

	/**
	 * No endpoint count or endpoint descriptors here, unlike libusb-java's interface descriptor,
	 * which lists its endpoints.
	 */
	private final byte bInterfaceNumber;
	private final byte bAlternateSetting;
	private final byte bInterfaceClass;
	private final byte bInterfaceSubClass;

	Usb_Interface_Descriptor(int bInterfaceNumber, int bAlternateSetting, int bInterfaceClass, int bInterfaceSubClass) {
		this.bInterfaceNumber = (byte) bInterfaceNumber;
		this.bAlternateSetting = (byte) bAlternateSetting;
		this.bInterfaceClass = (byte) bInterfaceClass;
		this.bInterfaceSubClass = (byte) bInterfaceSubClass;
	}

	public byte getBAlternateSetting() {
		return bAlternateSetting;
	}

	public byte getBInterfaceClass() {
		return bInterfaceClass;
	}

	public byte getBInterfaceNumber() {
		return bInterfaceNumber;
	}

	public byte getBInterfaceSubClass() {
		return bInterfaceSubClass;
	}
}
