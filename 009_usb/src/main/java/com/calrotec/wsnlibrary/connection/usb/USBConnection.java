/*
 * Wraps one libusb device handle for the device held by a USBDescriptor. open must be called
 * before any transfer; it stores the handle from usb_open, and isOpen and close treat a zero
 * handle as closed. Bulk reads and writes go to the descriptor's endpoint and use the whole
 * backing array of the buffer. Control, alternate-setting, claim, release and reset calls pass the
 * stored handle straight to libusb and return its int result.
 */
package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.LibusbJava;

import com.calrotec.wsnlibrary.connection.AbstractConnection;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class USBConnection extends AbstractConnection<USBDescriptor> {

	/**
	 * Connection type of USB ports.
	 */
	public static final String TYPE = "USB";
	
	/**
	 * Attribute which specifies the vendor id
	 */
	public final static String VENDOR_ID = "VendorId";
	
	/**
	 * Attribute which specifies the product id
	 */
	public final static String PRODUCT_ID = "ProductId";
	
	/**
	 * Attribute which specifies the bus name
	 */
	public final static String BUS_NAME = "BusName";

	/**
	 * Attribute which specifies the device file name
	 */
	public final static String FILE_NAME = "FileName";
	
	/**
	 * Attribute which specifies the endpoint
	 */
	public final static String ENDPOINT = "EndPoint";
	
	/**
	 * Usb time out in milliseconds.
	 */
	public static final int USB_TIMEOUT = 1000; 
	
	public static final int USB_READ_TIMEOUT = 100; 

	/**
	 * Zero means no open device; open sets it and close resets it to zero.
	 */
	private long deviceHandler = 0;

	/**
	 * Create an USB connection.
	 * @param descriptor USB device descriptor
	 */
	protected USBConnection(USBDescriptor descriptor) {
		super(descriptor);
	}

	public void setDescriptor(USBDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	
	@Override
	public String toString() {
		return "USB port:"+getName();
	}

	public String getType() {
		return TYPE;
	}

	public int read(byte[] dst) throws IOException {
		return read(ByteBuffer.wrap(dst));
	}

	public void write(byte[] src) throws IOException {
		write(ByteBuffer.wrap(src));
	}

	public void open() throws IOException {
		// The result is stored without a check, so if usb_open returns 0 the connection stays
		// closed as far as isOpen is concerned.
		deviceHandler=LibusbJava.usb_open(descriptor.getDevice());
	}

	public int available() {
		return 0;
	}

	public int read(ByteBuffer dst) throws IOException {
		// The endpoint comes from descriptor.getEp(), so it must be set before reading. The length
		// is the full backing array, ignoring position and limit, and dst.array() needs an
		// array-backed buffer; read(byte[]) meets that by wrapping.
		return LibusbJava.usb_bulk_read(deviceHandler, descriptor.getEp(), dst.array(), dst.array().length, 0);
	}

	public boolean isOpen() {
		return deviceHandler!=0;
	}

	public void close() throws IOException {
		// The guard and the zeroing make close repeatable: a second call does nothing.
		if (isOpen()) {
			LibusbJava.usb_close(deviceHandler);
			deviceHandler = 0;
		}
	}

	
	public int write(ByteBuffer src) throws IOException {
		// Sends the whole backing array to the descriptor's endpoint with a 100 ms timeout; the
		// int result is libusb's return value.
		return LibusbJava.usb_bulk_write(deviceHandler, descriptor.getEp(), src.array(),  src.array().length, 100);
	}

	public int writeControl(int reqType,int request,int value,int index,byte[] data) throws IOException
	{
		// data.length is passed as the transfer length, so data must not be null.
		return LibusbJava.usb_control_msg(deviceHandler,reqType,request,value,index,data,data.length,100);
	}

	public int setInterfaceAltSetting(int alt)
	{
		return LibusbJava.usb_set_altinterface(deviceHandler, alt);
	}

	public int claimInterface(int i)
	{
		return LibusbJava.usb_claim_interface(deviceHandler, i);
	}

	public int releaseInterface(int i)
	{
		return LibusbJava.usb_release_interface(deviceHandler, i);
	}

	public int resetDevice()
	{
		return LibusbJava.usb_reset(deviceHandler);
	}
	
}
