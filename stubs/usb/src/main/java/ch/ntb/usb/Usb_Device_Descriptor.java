package ch.ntb.usb;

/**
 * Stand-in for libusb-java's device descriptor: ids and string indexes.
 */
public class Usb_Device_Descriptor {

	/**
	 * Only these five fields; libusb-java's descriptor also carries class, version and packet-size
	 * fields.
	 */
	private final short idVendor;
	private final short idProduct;
	private final byte iManufacturer;
	private final byte iProduct;
	private final byte iSerialNumber;

	Usb_Device_Descriptor(int idVendor, int idProduct, int iManufacturer, int iProduct, int iSerialNumber) {
		this.idVendor = (short) idVendor;
		this.idProduct = (short) idProduct;
		this.iManufacturer = (byte) iManufacturer;
		this.iProduct = (byte) iProduct;
		this.iSerialNumber = (byte) iSerialNumber;
	}

	public short getIdProduct() {
		return idProduct;
	}

	public short getIdVendor() {
		return idVendor;
	}

	public byte getIManufacturer() {
		return iManufacturer;
	}

	public byte getIProduct() {
		return iProduct;
	}

	public byte getISerialNumber() {
		return iSerialNumber;
	}
}
