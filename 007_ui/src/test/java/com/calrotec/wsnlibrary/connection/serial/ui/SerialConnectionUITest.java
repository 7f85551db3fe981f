package com.calrotec.wsnlibrary.connection.serial.ui;

import static org.junit.Assert.assertEquals;

import com.calrotec.wsnlibrary.connection.ui.ConnectionSelector;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The serial panel, as the connection selector offers it, lists the port RXTX finds (a socat
 * pseudo-terminal) and gives back the parameters chosen in its dialog.
 */
public class SerialConnectionUITest {

	private Process socat;

	@After
	public void stopSocat() {
		// socat runs per test and is stopped after it even when the test fails.
		socat.destroy();
	}

	@Test
	public void selectorOffersThePanelThatGivesTheChosenParameters() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		File host = new File(dir, "serialui-host");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host,
				"pty,raw,echo=0,link=" + new File(dir, "serialui-peer")).start();
		// Waits up to 50 × 100 ms for socat to create the host link.
		for (int i = 0; i < 50 && !host.exists(); i++) {
			Thread.sleep(100);
		}
		// Must be set before the selector and UI look for ports.
		System.setProperty("gnu.io.rxtx.SerialPorts", host.getPath());
		// the user's own preferences stay untouched
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dir, "felix").getPath());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.ui.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());

		ConnectionSelector selector = new ConnectionSelector();
		selector.selectConnection("serial");
		SerialConnectionUI ui = (SerialConnectionUI) selector.getConnectionUI().createUI(null);
		// setParameters takes a whole connection string, including the type.
		ui.setParameters("Serial:" + host + ":115200:1.5:Even:Hardware");
		// the dialog behind the edit button shows the stored values and Ok keeps the changes
		JPanel params = ui.createPortParamsPanel();
		// Components 5 and 7 are reached by position in the panel, so changing its layout breaks
		// these indices.
		assertEquals("1.5", ((JComboBox) params.getComponent(5)).getSelectedItem());
		((JComboBox) params.getComponent(7)).setSelectedItem("Odd");
		// Only the parity changes; acceptPopup keeps every other stored value.
		ui.acceptPopup();
		assertEquals("Serial:" + host + ":115200:1.5:Odd:Hardware", ui.createConnection().getConnectionString());

		framework.stop();
	}
}
