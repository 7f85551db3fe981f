package com.calrotec.wsnlibrary.connection.usb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * USB device lookup through the registry the activators fill, with libusb-java on a machine
 * without USB devices.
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
	public void noDeviceGivesNoConnection() {
		PluginsConnectionRegistry registry = new PluginsConnectionRegistry();
		USBConnectionFactory factory = (USBConnectionFactory) registry.getConnectionFactory("USB");
		assertTrue(factory.getAvailableDevices(new AcceptAllFilter()).isEmpty());
		assertNull(registry.createConnection("USB:1003:8000:001:002"));
	}
}
