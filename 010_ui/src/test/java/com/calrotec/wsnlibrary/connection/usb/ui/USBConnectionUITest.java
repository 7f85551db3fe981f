package com.calrotec.wsnlibrary.connection.usb.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The USB panel, as the connection selector offers it, scans with libusb-java; without a device
 * it offers none.
 */
public class USBConnectionUITest {

	@Test
	public void selectorOffersThePanelThatFindsNoDevice() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.ui.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());

		ConnectionSelector selector = new ConnectionSelector();
		selector.selectConnection("usb");
		ConnectionUI<?> ui = selector.getConnectionUI().createUI(null);
		assertFalse(((JComboBox) ((JPanel) ui.getComponent()).getComponent(1)).isEnabled());
		assertNull(ui.createDescriptor());
		framework.stop();
	}
}
