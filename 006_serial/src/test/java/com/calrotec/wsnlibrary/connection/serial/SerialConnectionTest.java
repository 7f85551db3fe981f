/*
 * Links a pseudo-terminal pair in a temp folder with socat and points RXTX at the host end through
 * a system property. It then starts Felix, runs both activators, and tests serial connections
 * built from strings by a PluginsConnectionRegistry. The round-trip test writes through the
 * connection and reads from the peer end, then writes back from the peer and reads through the
 * connection. It checks the line settings with stty on the host end, and does all this twice to
 * show the port opens again. Other tests cover parsing and printing of connection strings and
 * failure to open an unknown port.
 */
package com.calrotec.wsnlibrary.connection.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * Serial connections through the registry the activators fill, on a socat pseudo-terminal pair
 * reached with RXTX.
 */
public class SerialConnectionTest {

	private static Framework framework;

	private static Process socat;

	private static File host;

	private static File peer;

	private final PluginsConnectionRegistry registry = new PluginsConnectionRegistry();

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		host = new File(dir, "serialconn-host");
		peer = new File(dir, "serialconn-peer");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + peer).start();
		// Polls at most 50 times at 100 ms, about five seconds, for both links to appear. If they
		// never do, the loop simply ends and the tests fail later.
		for (int i = 0; i < 50 && !(host.exists() && peer.exists()); i++) {
			Thread.sleep(100);
		}
		// Set before any connection is created, so RXTX's port lookup can find the host link.
		System.setProperty("gnu.io.rxtx.SerialPorts", host.getPath());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(dir, "felix").getPath());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		new com.calrotec.wsnlibrary.connection.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		socat.destroy();
	}

	private static String stty() throws Exception {
		Process p = new ProcessBuilder("stty", "-a", "-F", host.getPath()).start();
		// The \A delimiter makes next return the whole output at once. An empty stream gives an
		// empty string.
		Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Test
	public void readsAndWritesThroughThePseudoTerminalWithTheLineSettingsAndOpensAgain() throws Exception {
		// Worked example: COM prefix, port path, 115200 baud, 2 stop bits, no parity, hardware
		// flow control. stty is then expected to show speed 115200, cstopb and crtscts.
		Connection c = registry.createConnection("COM:" + host + ":115200:2:None:Hardware");
		assertTrue(c instanceof SerialConnection);
		InputStream in = new FileInputStream(peer);
		OutputStream back = new FileOutputStream(peer);
		// Two rounds check that, after close, the same connection opens the port again with the
		// same settings.
		for (int round = 0; round < 2; round++) {
			c.open();
			assertTrue(c.isOpen());
			String settings = stty();
			assertTrue(settings, settings.contains("speed 115200 baud") && settings.contains(" cstopb")
					&& settings.contains(" crtscts"));
			ByteBuffer out = ByteBuffer.wrap(new byte[] { 9, 1, 2, 3, 9 });
			// Position 1 and limit 4 leave only 1, 2, 3 to send, so the write count of 3 shows
			// that write takes only the buffer's window.
			out.position(1).limit(4);
			assertEquals(3, c.write(out));
			byte[] got = new byte[3];
			assertEquals(3, in.read(got));
			assertArrayEquals(new byte[] { 1, 2, 3 }, got);
			back.write(new byte[] { 7, 8 });
			back.flush();
			ByteBuffer received = ByteBuffer.allocate(16);
			// Each read waits at most READ_TIMEOUT, so up to 50 tries give both bytes time to
			// arrive, even if they come in parts.
			for (int i = 0; i < 50 && received.position() < 2; i++) {
				c.read(received);
			}
			assertEquals(2, received.position());
			assertArrayEquals(new byte[] { 7, 8 }, Arrays.copyOf(received.array(), 2));
			c.close();
			assertFalse(c.isOpen());
		}
		in.close();
		back.close();
	}

	@Test
	public void connectionStringRules() {
		// Worked example: lowercase com3 comes back as COM3, 1.5 maps to STOPBITS_1_5, Odd to
		// PARITY_ODD, and Xon/Xoff to both XONXOFF modes. DTR is true, and the string is rebuilt
		// with the Serial prefix.
		SerialDescriptor d = (SerialDescriptor) registry.createDescriptor("COM:com3:57600:1.5:Odd:Xon/Xoff");
		assertEquals("COM3", d.getPort());
		assertEquals(57600, d.getBitrate());
		assertEquals(SerialPort.STOPBITS_1_5, d.getStopBits());
		assertEquals(SerialPort.PARITY_ODD, d.getParity());
		assertEquals(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT, d.getFlowControl());
		assertTrue(d.isDTR());
		assertEquals("Serial:COM3:57600:1.5:Odd:Xon/Xoff", d.getConnectionString());
		// A field that does not parse, such as fast, leaves the defaults: 38400, 1 stop bit, no
		// parity, no flow control.
		assertEquals("Serial:/dev/ttyUSB0:38400:1:None:None",
				registry.createDescriptor("Serial:/dev/ttyUSB0:fast").getConnectionString());
		// A type with no registered factory gives null rather than an exception.
		assertNull(registry.createConnection("Parallel:LPT1"));
	}

	@Test
	public void unknownPortFailsToOpen() throws Exception {
		// Only the port is given. Opening a port RXTX does not know must throw IOException, and
		// isOpen must stay false.
		Connection c = registry.createConnection("Serial:/dev/no-such-port");
		try {
			c.open();
			fail();
		} catch (IOException e) {
			assertFalse(c.isOpen());
		}
	}
}
