/*
 * Starts a Felix framework and runs the connection UI activator and the network UI activator on
 * its context. It then picks the tcp/ip entry in a ConnectionSelector and works the panel through
 * its Swing components. The address typed into the panel's second component becomes the connection
 * string. A panel built from an existing connection shows that address again. setParameters
 * accepts a TCP: string and keeps its port.
 */
package com.calrotec.wsnlibrary.connection.network.ui;

import static org.junit.Assert.assertEquals;

import com.calrotec.wsnlibrary.connection.network.NetworkConnection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The TCP/IP panel, as the connection selector offers it, gives back the entered address.
 */
public class NetworkConnectionUITest {

	@Test
	public void selectorOffersThePanelThatGivesTheEnteredAddress() throws Exception {
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.ui.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());

		ConnectionSelector selector = new ConnectionSelector();
		// The entry is selected with the lowercase name tcp/ip, while the connection string that
		// comes out starts with TCP/IP.
		selector.selectConnection("tcp/ip");
		ConnectionUI<?> ui = selector.getConnectionUI().createUI(null);
		((JTextField) ((JPanel) ui.getComponent()).getComponent(1)).setText("127.0.0.1:4000");
		NetworkConnection c = (NetworkConnection) ui.createConnection();
		assertEquals("TCP/IP:127.0.0.1:4000", c.getConnectionString());

		// Passing the connection back in builds a panel whose field is filled from that
		// connection.
		ui = selector.getConnectionUI().createUI(c);
		assertEquals("127.0.0.1:4000", ((JTextField) ((JPanel) ui.getComponent()).getComponent(1)).getText());
		// a connection string handed in, as the bootloader's --connection gives it, keeps its port
		ui.setParameters("TCP:127.0.0.1:4001");
		assertEquals("TCP/IP:127.0.0.1:4001", ui.createConnection().getConnectionString());
		framework.stop();
	}
}
