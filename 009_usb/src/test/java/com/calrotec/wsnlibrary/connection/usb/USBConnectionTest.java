/*
 * Starts Felix and runs the base connection activator and the USB activator. It then takes the USB
 * factory from the registry and scans with a filter that accepts every device. The test class path
 * holds a single DFU node, so the scan must find exactly one descriptor. That descriptor's
 * connection string, with USB: in front, must give a connection that opens and closes. A string
 * that names no present device must give null.
 */
package com.calrotec.wsnlibrary.connection.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * USB device lookup through the registry the activators fill, against the DFU node stand-in
 * (stubs/usb) that takes the place of libusb-java on this test's class path.
 */
public class USBConnectionTest {

	private static Framework framework;

	@BeforeClass
	public static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
	}

	@Test
	public void theScanFindsTheNodeWhoseConnectionStringOpens() throws Exception {
		PluginsConnectionRegistry registry = new PluginsConnectionRegistry();
		// The cast checks that the registry hands out a USBConnectionFactory under the type USB.
		USBConnectionFactory factory = (USBConnectionFactory) registry.getConnectionFactory("USB");
		List<USBDescriptor> devices = factory.getAvailableDevices(new AcceptAllFilter());
		assertEquals(1, devices.size());
		// USB: is put in front of the descriptor's connection string to select the USB factory.
		Connection connection = registry.createConnection("USB:" + devices.get(0).getConnectionString());
		connection.open();
		assertTrue(connection.isOpen());
		connection.close();
		// a connection string that names no device gives no connection
		assertNull(registry.createConnection("USB:4617:1:001:099"));
	}
}
