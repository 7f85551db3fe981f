/*
 * Drives NetworkConnection instances made by PluginsConnectionRegistry against a local server that
 * answers each byte with that byte plus one. A Felix framework is started once for the class, and
 * both activators are started on its bundle context so the registry can resolve the "TCP" and
 * "TCP/IP" type names. The tests open connections, exchange bytes through a monitor or a reading
 * thread, and check the open state after a close, a refused connect and a close during a blocked
 * read. Connection strings are checked for default and hex ports, renaming of the type and unknown
 * types.
 */
package com.calrotec.wsnlibrary.connection.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionSelector;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.connection.MonitoringConnectionImpl;
import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;
import com.calrotec.wsnlibrary.connection.SelectorWorker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * TCP connections through the registry the activators fill, against a loopback server.
 */
public class NetworkConnectionTest {

	private static Framework framework;

	private final PluginsConnectionRegistry registry = new PluginsConnectionRegistry();

	@BeforeClass
	public static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Storage goes to a fresh temporary directory, so each run starts with an empty bundle
		// cache.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// Both activators are started by hand on the framework's context instead of being
		// installed as bundles; the registry each test instance creates relies on what they
		// register.
		new com.calrotec.wsnlibrary.connection.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
	}

	/** Serves one client per accept: answers each byte with the byte plus one. */
	private static ServerSocket server() throws IOException {
		// Port 0 lets the system pick a free port, which the tests read back through getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					// Clients are served one after another: the next accept waits until the
					// current client closes its side and read returns -1.
					while (true) {
						Socket s = server.accept();
						int b;
						while ((b = s.getInputStream().read()) >= 0) {
							s.getOutputStream().write(b + 1);
						}
						s.close();
					}
				} catch (IOException e) {
					// server closed
				}
			}
		}.start();
		return server;
	}

	@Test
	public void bothTypeNamesReadAndWriteALoopbackServer() throws Exception {
		ServerSocket server = server();
		for (String type : new String[] { "TCP", "TCP/IP" }) {
			Connection c = registry.createConnection(type + ":127.0.0.1:" + server.getLocalPort());
			assertTrue(c instanceof NetworkConnection);
			MonitoringConnection monitor = c.getDefaultMonitor();
			final BlockingQueue<Byte> got = new ArrayBlockingQueue<Byte>(16);
			monitor.addDataListener(new DataListener() {
				public void processData(ByteBuffer data) {
					while (data.hasRemaining()) {
						got.add(data.get());
					}
				}
			});
			monitor.open();
			// The server answers 1 with 2 and 41 with 42, in order, through the data listener;
			// poll waits up to five seconds, and a null result would fail on unboxing.
			monitor.write(ByteBuffer.wrap(new byte[] { 1, 41 }));
			assertEquals(2, (byte) got.poll(5, TimeUnit.SECONDS));
			assertEquals(42, (byte) got.poll(5, TimeUnit.SECONDS));
			monitor.close();
			assertFalse(c.isOpen());
		}
		server.close();
	}

	@Test
	public void aSelectorWithAGivenExecutorStillDeliversAfterItsLastConnectionLeft() throws Exception {
		ServerSocket server = server();
		// A single-thread executor shared by both loop rounds; the second round checks that the
		// selector still delivers after the first connection's monitor was closed.
		ConnectionSelector selector = new ConnectionSelector(
				new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()), 16);
		for (int i = 0; i < 2; i++) {
			Connection c = registry.createConnection("TCP:127.0.0.1:" + server.getLocalPort());
			c.open();
			// The connection is opened before it is wrapped, unlike the first test, which opens
			// through the default monitor.
			MonitoringConnection monitor = new MonitoringConnectionImpl(c, new SelectorWorker(selector));
			final BlockingQueue<Byte> got = new ArrayBlockingQueue<Byte>(16);
			monitor.addDataListener(new DataListener() {
				public void processData(ByteBuffer data) {
					got.add(data.get());
				}
			});
			monitor.write(ByteBuffer.wrap(new byte[] { 41 }));
			assertEquals(Byte.valueOf((byte) 42), got.poll(5, TimeUnit.SECONDS));
			monitor.close();
		}
		server.close();
	}

	@Test(timeout = 10000)
	public void closeDuringABlockedReadLeavesItClosed() throws Exception {
		ServerSocket server = server();
		final Connection c = registry.createConnection("TCP:127.0.0.1:" + server.getLocalPort());
		c.open();
		Thread reader = new Thread() {
			public void run() {
				try {
					// The server sends nothing unless asked, so this read blocks until the close
					// ends it, either with an IOException or by returning.
					c.read(ByteBuffer.allocate(16));
				} catch (IOException e) {
					// closed
				}
			}
		};
		reader.start();
		// The pause gives the reader time to enter read before the close; the ten-second test
		// timeout catches a read that never returns.
		Thread.sleep(200);
		c.close();
		reader.join();
		assertFalse(c.isOpen());
		server.close();
	}

	@Test
	public void connectionStringRules() {
		NetworkDescriptor d = (NetworkDescriptor) registry.createDescriptor("TCP:localhost");
		// With no port given, the default 10001 is used; the next line parses the same number
		// written in hex as 0x2711.
		assertEquals("localhost:10001", d.getAddressAndPort());
		assertEquals(0x2711, ((NetworkDescriptor) registry.createDescriptor("TCP/IP:h:0x2711")).getPort());
		// The "TCP" alias is written back under the "TCP/IP" name.
		assertEquals("TCP/IP:h:7", registry.createDescriptor("TCP:h:7").getConnectionString());
		// A type name that no factory registers gives null rather than an exception.
		assertNull(registry.createConnection("UDP:h:7"));
	}

	@Test
	public void refusedConnectLeavesItClosed() throws Exception {
		// Binding an ephemeral port and closing it again yields a port that is very likely
		// unbound, so the connect is refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		Connection c = registry.createConnection("TCP:127.0.0.1:" + port);
		try {
			c.open();
			fail();
		} catch (IOException e) {
			assertFalse(c.isOpen());
		}
	}
}
