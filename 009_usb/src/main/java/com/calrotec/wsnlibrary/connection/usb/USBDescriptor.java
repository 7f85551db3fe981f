/*
 * Holds one libusb device with its optional manufacturer, product and serial strings and the
 * endpoint used for bulk transfers. The factory fills the strings after opening the device, and
 * USBConnection reads the device and endpoint. getConnectionString and toString build text from
 * the device's IDs, bus directory and file name.
 */
package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.Usb_Device;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;

public class USBDescriptor implements ConnectionDescriptor {

	private Usb_Device device;
	private String serialNumber;
	private String product;
	private String manufacturer;
	/**
	 * Stays 0 until setEp is called; USBConnection passes it unchanged to bulk reads and writes.
	 */
	private int ep;

	public USBDescriptor(Usb_Device usbDevice) {
		this.device = usbDevice;
	}
	
	public void setDevice(Usb_Device device) {
		this.device = device;
	}

	public int getEp() {
		return ep;
	}

	public void setEp(int ep) {
		this.ep = ep;
	}
	
	

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Usb_Device getDevice() {
		return device;
	}

	/**
	 * Creates a connection string with pattern <vendorID>:<productID>:<bus>:<dev>
	 * @return connection string
	 */
	public String getConnectionString() {
		StringBuffer string = new StringBuffer();
		// IDs are appended as signed decimal numbers, e.g. vendor 0x1234 gives 4660, producing
		// four colon-separated fields.
		string.append(device.getDescriptor().getIdVendor());
		string.append(":");
		string.append(device.getDescriptor().getIdProduct());
		string.append(":");
		string.append(device.getBus().getDirname());
		string.append(":");
		string.append(device.getFilename());
		return string.toString();
	}

	@Override
	public String toString() {
		StringBuffer string = new StringBuffer();
		if (manufacturer != null) {
			string.append(manufacturer);
		} else {
			string.append("0x");
			// The 0xffff mask turns the signed short into its unsigned value, so vendor 0xA123
			// prints as 0xa123 and not as 0xffffa123.
			string.append(Integer.toHexString(device.getDescriptor().getIdVendor() & 0xffff));
		}
		string.append(":");
		if (product != null) {
			string.append(product);
		} else {
			string.append("0x");
			string.append(Integer.toHexString(device.getDescriptor().getIdProduct() & 0xffff));
		}
		string.append(":");
		// A null serial number is appended as the text null.
		string.append(serialNumber);
		
		return string.toString();
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getConnectionType() {
		return USBConnection.TYPE;
	}

}
