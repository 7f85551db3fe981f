/*
 * Starts a Felix framework and runs the base connection activator and the file activator on its
 * context. Each test then builds file connections from connection strings through a
 * PluginsConnectionRegistry and replays logs through their default monitors. log writes each log
 * as US-ASCII lines into a per-test temporary file. replay attaches a data listener, opens the
 * monitor and joins it, so every record has been delivered before the bytes are compared. Two
 * formats are covered: Wait/Data records, and timestamped RECV lines filtered by a channel name
 * given as protocol parameter. The parsers are also driven directly to check record times.
 */
package com.calrotec.wsnlibrary.connection.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionStateEvent;
import com.calrotec.wsnlibrary.connection.ConnectionStateListener;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * Log replay through the registry the activators fill, in a running OSGi framework.
 */
public class FileConnectionTest {

	/**
	 * Shared by all tests; it is started once before them and stopped after the last one.
	 */
	private static Framework framework;

	private final PluginsConnectionRegistry registry = new PluginsConnectionRegistry();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// No bundles are installed, so both activators are started by hand on the framework's own
		// context.
		new com.calrotec.wsnlibrary.connection.Activator().start(framework.getBundleContext());
		new Activator().start(framework.getBundleContext());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
	}

	private String log(String... lines) throws IOException {
		File f = folder.newFile();
		// Lines are joined with newlines and a final newline is added, so the last record ends
		// with a line break too.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes("US-ASCII"));
		return f.getPath();
	}

	/** Opens the monitor, collects what reaches its data listener until the log ends. */
	private static byte[] replay(MonitoringConnection monitor) throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		DataListener l = new DataListener() {
			public void processData(ByteBuffer data) {
				while (data.hasRemaining()) {
					got.write(data.get());
				}
			}
		};
		monitor.addDataListener(l);
		monitor.open();
		// join returns once the monitor has stopped reading at the end of the log. Only then does
		// got hold every byte.
		monitor.join();
		// Removing the listener lets the same monitor be replayed later into a fresh buffer, as
		// sameMonitorReadsAgainAfterClose does.
		monitor.removeDataListener(l);
		return got.toByteArray();
	}

	@Test
	public void wsnDemoLogReachesTheDataListener() throws Exception {
		// Worked example: Data:0102 gives bytes 1 and 2, and the garbage line is skipped.
		// Data:A0FF7 gives A0 and FF, which print as -96 and -1; the test expects the odd trailing
		// digit to add nothing.
		Connection c = registry.createConnection("File", log("Wait:10", "Data:0102", "garbage", "Wait:0x20", "Data:A0FF7") + ":log");
		assertTrue(c instanceof FileConnection);
		final List<ConnectionStateEvent.State> states = new CopyOnWriteArrayList<ConnectionStateEvent.State>();
		c.addConnectionStateListener(new ConnectionStateListener() {
			public void connectionStateChanged(ConnectionStateEvent e) {
				states.add(e.getState());
			}
		});
		MonitoringConnection monitor = c.getDefaultMonitor();
		assertEquals("[1, 2, -96, -1]", java.util.Arrays.toString(replay(monitor)));
		// Only the first event is checked: it must be Connected, sent when the monitor opens the
		// connection.
		assertEquals(ConnectionStateEvent.State.Connected, states.get(0));
	}

	@Test
	public void wsnRunnerLogKeepsOnlyItsChannelsReceivedBytes() throws Exception {
		// Only RECV lines on the WSNRunner channel count, including one written as port.WSNRunner.
		// The Other channel and the Send line are dropped. Values may be hex with 0x or decimal,
		// so 3 and 0x1F give 3 and 31.
		String name = log("12:00:00.000 RECV WSNRunner: 0x01 0x02",
				"12:00:00.100 RECV Other: 0x07 0x08",
				"Send WSNRunner: 0x09 0x0A",
				"12:00:00.250 RECV port.WSNRunner: 3 0x1F");
		MonitoringConnection monitor = registry.createConnection("File:" + name + ":log:WSNRunner").getDefaultMonitor();
		assertEquals("[1, 2, 3, 31]", java.util.Arrays.toString(replay(monitor)));
	}

	@Test
	public void timesOfTheRecordsFollowTheLog() throws Exception {
		Parser demo = new WSNDemoLogParser();
		demo.open(log("Wait:10", "Data:01", "Wait:0x20", "Data:02"), null);
		// Times accumulate: Wait:10 gives 10, then Wait:0x20 (32) is added for 42. After the last
		// record, parse returns null.
		assertEquals(10, demo.parse().getTime());
		assertEquals(42, demo.parse().getTime());
		assertNull(demo.parse());
		// The parameter 5 acts as a fixed delay that replaces each Wait value. Cumulatively, the
		// second record's time is 5 + 5 = 10, and the Wait:500 is ignored.
		demo.open(log("Wait:10", "Data:01", "Wait:500", "Data:02"), "5");
		demo.parse();
		assertEquals("a fixed delay replaces each Wait", 10, demo.parse().getTime());

		Parser runner = new WSNRunnerLogParser();
		// RECV times count from the first line: 12:00:01.500 gives 0 and 12:00:02.750 gives 1250
		// milliseconds.
		runner.open(log("12:00:01.500 RECV WSNRunner: 1", "12:00:02.750 RECV WSNRunner: 2"), "WSNRunner");
		assertEquals(0, runner.parse().getTime());
		assertEquals(1250, runner.parse().getTime());
	}

	@Test
	public void sameMonitorReadsAgainAfterClose() throws Exception {
		MonitoringConnection monitor = registry.createConnection("File:" + log("Data:0A0B") + ":log").getDefaultMonitor();
		assertEquals(2, replay(monitor).length);
		// After close the monitor reports not open, and the second replay opens it again and
		// delivers both bytes once more.
		monitor.close();
		assertFalse(monitor.isOpen());
		assertEquals(2, replay(monitor).length);
	}

	@Test
	public void connectionStringRules() throws Exception {
		// The Windows path contains a colon, yet the descriptor keeps C:\logs\a.log whole as the
		// file name, with log as the type and WSNRunner as the protocol parameters.
		FileDescriptor d = (FileDescriptor) registry.createDescriptor("File:C:\\logs\\a.log:log:WSNRunner");
		assertEquals("C:\\logs\\a.log", d.getFileName());
		assertEquals("log", d.getFileType());
		assertEquals("WSNRunner", d.getProtocolParams());
		assertEquals("File:/tmp/a.log:log", registry.createDescriptor("File:/tmp/a.log:log").getConnectionString());
		// A string with no file type gives a null descriptor, and an unregistered connection type
		// gives no connection.
		assertNull("no file type", registry.createDescriptor("File:/tmp/a.log"));
		assertNull("unknown type", registry.createConnection("Nothing:/tmp/a.log:log"));
	}

	@Test
	public void missingFileFailsToOpen() throws Exception {
		// The file is never created, so open must throw IOException and leave the connection
		// closed.
		Connection c = registry.createConnection("File:" + new File(folder.getRoot(), "none.log") + ":log");
		try {
			c.open();
			fail();
		} catch (IOException e) {
			assertFalse(c.isOpen());
		}
	}
}
