/*
 * Discovers USB devices through libusb and turns them into USBDescriptor and USBConnection
 * objects. getAvailableDevices initialises libusb, rescans busses and devices, then walks every
 * device on every bus and keeps those the filter accepts. Each accepted device is briefly opened
 * to read its manufacturer, product and serial strings. createDescriptor splits a colon-separated
 * connection string, checks that the first field is USB, and reruns the scan with a filter on bus
 * directory and device file name, returning the first match or null.
 */
package com.calrotec.wsnlibrary.connection.usb;

import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.Usb_Bus;
import ch.ntb.usb.Usb_Device;

import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;
import com.calrotec.wsnlibrary.connection.ConnectionFactory;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * USBConnectionFactory is looking ad available USB devices and establishes
 * the communication with the device.
 * 
 *
 */
public class USBConnectionFactory implements ConnectionFactory {

	private SysLogger logger = SysLogger.getLogger(USBConnectionFactory.class);

	public USBConnectionFactory() {
	}

	/**
	 * Retrieves the list of USB devices available and accepted according to the filter
	 * 
	 * @param filter custom device filter
	 * @return list of {@link USBDescriptor}
	 */
	public List<USBDescriptor> getAvailableDevices(USBFilter filter) {
		List<USBDescriptor> list = new LinkedList<USBDescriptor>();
		try {
			// Init and both find calls run before usb_get_busses so that the bus and device list
			// reflects the current set.
			LibusbJava.usb_init();
			LibusbJava.usb_find_busses();
			LibusbJava.usb_find_devices();

			for (Usb_Bus bus=LibusbJava.usb_get_busses();bus!=null;bus=bus.getNext()) {
				for (Usb_Device dev=bus.getDevices();dev!=null;dev=dev.getNext()) {
					if (filter.accept(dev)) {
						list.add(getDeviceDescription(dev));
					}
				}
			}
			return list;
		} catch (Throwable e) {
			logger.error("USB scan error",e);
			throw new RuntimeException(e);
		}

	}

	public USBDescriptor getDeviceDescription(Usb_Device dev) {
		USBDescriptor descr = new USBDescriptor(dev);
		// If the device cannot be opened, the descriptor keeps only the device. A string index of
		// 0 means the device has no such string, so that field stays null.
		long deviceHandler = LibusbJava.usb_open(dev);
		if (deviceHandler != 0) {
			byte iManufacturer = dev.getDescriptor().getIManufacturer();
			if (iManufacturer != 0) {
				descr.setManufacturer(LibusbJava.usb_get_string_simple(deviceHandler, iManufacturer));
			}
			
			byte iProduct = dev.getDescriptor().getIProduct();
			if (iProduct != 0) {
				descr.setProduct(LibusbJava.usb_get_string_simple(deviceHandler, iProduct));
			}
			
			byte iSerialNumber = dev.getDescriptor().getISerialNumber();
			if (iSerialNumber != 0) {
				descr.setSerialNumber(LibusbJava.usb_get_string_simple(deviceHandler, iSerialNumber));
			}
			LibusbJava.usb_close(deviceHandler);
		}
		return descr; 
	}
	
	/**
	 * Checks if the USB device can be open in the current instance.
	 * @param usbDevice {@link Usb_Device} to be checked
	 * @return <code>true</code> if connection can be established, <code>false</code> otherwise
	 */
	public boolean isAvailable(Usb_Device usbDevice) {
		boolean res = false;
		// Opens and immediately closes the device; the result is true only when usb_open gave a
		// nonzero handle.
		long deviceHandler = LibusbJava.usb_open(usbDevice);
		if (deviceHandler != 0) {
			LibusbJava.usb_close(deviceHandler);
			res = true;
		}
		return res;
	}

	public String getName() {
		return USBConnection.TYPE;
	}

	public USBConnection createConnection(ConnectionDescriptor descriptor) {
		if (descriptor instanceof USBDescriptor) {
			// Any other descriptor type yields null, not an exception.
			return new USBConnection((USBDescriptor) descriptor);
		}
		return null;
	}

	public USBConnection createConnection(String connectionString) {
		return createConnection(createDescriptor(connectionString));
	}

	public USBDescriptor createDescriptor(String connectionString) {
		USBDescriptor descriptor = null;
		// Example: "USB:a:b:001:002" keeps devices on bus directory 001 with file name 002. A
		// string of fewer than five fields throws ArrayIndexOutOfBoundsException once a device is
		// tested, and getAvailableDevices rethrows it as RuntimeException.
		final String[] connectionProperties = connectionString.split(":");

		if (USBConnection.TYPE.equals(connectionProperties[0])) {
			USBFilter filter = new USBFilter() {
				public boolean accept(Usb_Device device) {
					return device.getBus().getDirname().equals(connectionProperties[3])
					&&
					device.getFilename().equals(connectionProperties[4]);
				}
			};
			List<USBDescriptor> descriptors = getAvailableDevices(filter);
			// Only the first match in bus and device order is used.
			if (descriptors.size() > 0) {
				descriptor = descriptors.get(0);
			}
		}
		return descriptor;
	}

	public boolean isValidType(String type) {
		return USBConnection.TYPE.equals(type);
	}

	
}
