package ch.ntb.usb;

/**
 * Stand-in for libusb-java's device record: one enumeration of the emulated DFU node.
 */
public class Usb_Device {

	private final Usb_Bus bus;
	private final String filename;
	private final Usb_Device_Descriptor descriptor;
	private final Usb_Config_Descriptor[] config;

	Usb_Device(Usb_Bus bus, String filename, Usb_Device_Descriptor descriptor, Usb_Config_Descriptor[] config) {
		this.bus = bus;
		this.filename = filename;
		this.descriptor = descriptor;
		this.config = config;
	}

	public Usb_Bus getBus() {
		return bus;
	}

	public Usb_Config_Descriptor[] getConfig() {
		return config;
	}

	public Usb_Device_Descriptor getDescriptor() {
		return descriptor;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Always null: one device per bus, where libusb-java links each device found.
	 */
	public Usb_Device getNext() {
		return null;
	}
}
