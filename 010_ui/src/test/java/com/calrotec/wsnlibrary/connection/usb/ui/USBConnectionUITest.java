/*
 * Starts Felix with a temporary preferences root, runs the connection UI and USB UI activators,
 * picks usb in a ConnectionSelector, and builds a panel with no existing connection. The panel's
 * device combo box, its second component, must hold the single node found on the class path. The
 * descriptor the panel builds must point at a device whose vendor id equals DfuNode.VENDOR_ID.
 */
package com.calrotec.wsnlibrary.connection.usb.ui;

import static org.junit.Assert.assertEquals;

import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.connection.usb.USBDescriptor;
import com.calrotec.wsnlibrary.stubs.usb.DfuNode;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The USB panel, as the connection selector offers it, scans through libusb-java, here the DFU
 * node stand-in (stubs/usb) on this test's class path, and lists that node.
 */
public class USBConnectionUITest {

	@Test
	public void selectorOffersThePanelThatListsTheNode() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.ui.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());

		ConnectionSelector selector = new ConnectionSelector();
		selector.selectConnection("usb");
		ConnectionUI<?> ui = selector.getConnectionUI().createUI(null);
		// Component 1 is taken as the device list, so this index ties the test to the panel's
		// layout.
		assertEquals(1, ((JComboBox) ((JPanel) ui.getComponent()).getComponent(1)).getItemCount());
		USBDescriptor descriptor = (USBDescriptor) ui.createDescriptor();
		// The vendor id ties the chosen device back to the node class on the class path.
		assertEquals(DfuNode.VENDOR_ID, descriptor.getDevice().getDescriptor().getIdVendor());
		framework.stop();
	}
}
