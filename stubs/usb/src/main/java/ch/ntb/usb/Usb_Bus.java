package ch.ntb.usb;

/**
 * Stand-in for libusb-java's bus record: one bus holding the emulated DFU node.
 */
public class Usb_Bus {

	private final String dirname;
	private Usb_Device devices;

	Usb_Bus(String dirname) {
		this.dirname = dirname;
	}

	void setDevices(Usb_Device devices) {
		this.devices = devices;
	}

	public Usb_Device getDevices() {
		return devices;
	}

	public String getDirname() {
		return dirname;
	}

	/**
	 * Always null: one bus only.
	 */
	public Usb_Bus getNext() {
		return null;
	}
}
