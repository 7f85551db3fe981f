/*
 * Builds the "Serial Programming" tab with a View that produces nodes on a fake Line, picks a file
 * and EEPROM size, clicks buttons and reads the tab's status field. Line stores every written
 * buffer except the handshake request and answers on a single worker thread, so the upload sees
 * replies as a real port would deliver them, asynchronously. The tests wait on latches that Line
 * and View count down: one for the end of an upload, one for its first write before Cancel is
 * clicked.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionDescriptor;
import com.calrotec.wsnlibrary.connection.ConnectionStateListener;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;
import com.calrotec.wsnlibrary.connection.ui.ConnectionUI;
import com.calrotec.wsnlibrary.service.bootloader.AbstractSerialNode;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.ui.components.HistoryFileSelector;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The "Serial Programming" tab as BootloaderViewComponent joins it: Upload sends the chosen file
 * with the EEPROM erase through the node the view produces, and shows "Upload complete"; Cancel
 * stops a running upload without an error.
 */
public class SerialProgrammingExtensionUITest {

	/**
	 * Class-wide, so the folder exists before privatePreferences sets the property.
	 */
	@ClassRule
	public static TemporaryFolder preferences = new TemporaryFolder();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps the file history and EEPROM size the tab stores out of the user's preferences. */
	@BeforeClass
	public static void privatePreferences() {
		System.setProperty("java.util.prefs.userRoot", preferences.getRoot().getPath());
	}

	/**
	 * The handshake request, its answer and the per-record acknowledgement, compared byte for
	 * byte.
	 */
	private static final byte[] REQ = { (byte) 0xB2, (byte) 0xA5, 0x65, 0x4B };
	private static final byte[] CONF = { 0x69, (byte) 0xD3, (byte) 0xD2, 0x26 };
	private static final byte[] ACK = { 0x4D, 0x5A, (byte) 0x9A, (byte) 0xB4 };

	/** The line to a node that answers the handshake and acknowledges every record. */
	static class Line implements MonitoringConnection {
		/**
		 * One worker thread, so answers reach the listeners off the writer's thread, in write
		 * order.
		 */
		final ExecutorService wire = Executors.newSingleThreadExecutor();
		final List<DataListener> listeners = new ArrayList<DataListener>();
		/**
		 * Each written buffer except REQ, in write order: header, data, EEPROM fill and end
		 * records.
		 */
		final List<byte[]> records = new ArrayList<byte[]>();
		/**
		 * Counts down on the first write of any kind; the cancel test clicks Cancel only after it.
		 */
		final CountDownLatch requested = new CountDownLatch(1);
		/**
		 * When set, writes are stored but never answered, so the upload keeps waiting.
		 */
		boolean silent;

		public synchronized void write(ByteBuffer src) {
			final byte[] sent = new byte[src.remaining()];
			src.get(sent);
			if (!Arrays.equals(REQ, sent)) {
				records.add(sent);
			}
			requested.countDown();
			if (silent) {
				return;
			}
			// REQ is answered with CONF and anything else with ACK; each listener gets its own
			// buffer.
			wire.execute(new Runnable() {
				public void run() {
					for (DataListener l : listeners) {
						l.processData(ByteBuffer.wrap(Arrays.equals(REQ, sent) ? CONF : ACK));
					}
				}
			});
		}

		public void addDataListener(DataListener l) { listeners.add(l); }
		public void removeDataListener(DataListener l) { listeners.remove(l); }
		public void addConnectionStateListener(ConnectionStateListener l) { }
		public void removeConnectionStateListener(ConnectionStateListener l) { }
		public void open() { }
		public void stop() { }
		public void join() { }
		public void close() { }
		public String getName() { return "line"; }
		public String getType() { return "COM"; }
		public boolean isOpen() { return true; }
		public Connection getConnection() { return null; }
	}

	/** Stands where BootloaderViewComponent does: produces the node and hears start and stop. */
	static class View implements BootloaderNodeProducer, UploadProcessListener {
		final Line line = new Line();
		/**
		 * A copy-on-write list, since the callbacks run on the upload's thread while the test
		 * reads the list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Released by uploadStopped; the upload test waits on it.
		 */
		final CountDownLatch stopped = new CountDownLatch(1);

		/**
		 * Each call makes a new node on the same Line, so the test sees all writes however many
		 * nodes the tab makes.
		 */
		public Node createNode() {
			AbstractSerialNode node = new AbstractSerialNode() {
				public String getType() { return "COM"; }
				public String getConnectionString() { return null; }
			};
			node.setMonitoringConnection(line);
			return node;
		}

		public ConnectionUI<?> getConnectionUi() {
			return new ConnectionUI<ConnectionDescriptor>() {
				public JComponent getComponent() { return null; }
				public ConnectionDescriptor createDescriptor() { return null; }
				public Connection createConnection() { return null; }
				public String getConnectionType() { return "Serial"; }
				public boolean validate() { return true; }
				public void setParameters(String parameters) { }
			};
		}

		public void setEnableNodeSelector(boolean enable) { calls.add("selector " + enable); }
		public void uploadStarted() { calls.add("started"); }
		public void uploadStopped() { calls.add("stopped"); stopped.countDown(); }
	}

	/**
	 * Depth-first over c and its children in component order, so get(0) is the first match in
	 * layout order.
	 */
	private static <T> List<T> find(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/**
	 * Matches the exact button text; a missing button gives null, and the click then fails.
	 */
	private static JButton button(JComponent component, String text) {
		for (JButton button : find(component, JButton.class, new ArrayList<JButton>())) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	private static String message(JComponent component) {
		for (JTextField field : find(component, JTextField.class, new ArrayList<JTextField>())) {
			// The first read-only text field that is not a formatted field is taken as the status
			// line.
			if (!field.isEditable() && !(field instanceof JFormattedTextField)) {
				return field.getText();
			}
		}
		return null;
	}

	/** The tab as the view builds it, with the file chosen and the EEPROM size set. */
	private JComponent tab(View view, int eepromSize) throws Exception {
		File file = folder.newFile("fw.srec");
		FileWriter writer = new FileWriter(file);
		// Header record, one S2 record of four data bytes at 0x001000
		// (0x08+0x00+0x10+0x00+0x00+0x01+0x02+0x03 = 0x1E, inverted 0xE1), and an S8 end record.
		writer.write("S007000064656D6F53\nS20800100000010203E1\nS804000000FB\n");
		writer.close();
		SerialProgrammingExtensionUI tab = new SerialProgrammingExtensionUI();
		tab.addListener(view);
		JComponent component = tab.getComponent(view);
		assertEquals("Serial Programming", tab.getName());
		find(component, HistoryFileSelector.class, new ArrayList<HistoryFileSelector>()).get(0).setFile(file.getPath());
		// The first formatted field is taken as the EEPROM size.
		find(component, JFormattedTextField.class, new ArrayList<JFormattedTextField>()).get(0).setValue(eepromSize);
		return component;
	}

	@Test(timeout = 20000)
	public void uploadSendsTheFileWithEepromFillAndShowsUploadComplete() throws Exception {
		View view = new View();
		JComponent component = tab(view, 250);
		JButton upload = button(component, "Upload");
		// doClick runs the handler on this thread; the upload itself ends asynchronously, hence
		// the await.
		upload.doClick();
		view.stopped.await();

		assertEquals("Upload complete", message(component));
		// The node selector is disabled before the start is reported.
		assertEquals(Arrays.asList("selector false", "started"), view.calls.subList(0, 2));
		assertEquals("stopped", view.calls.get(view.calls.size() - 1));
		assertTrue(upload.isEnabled());
		// S0, the data record, 250 bytes of EEPROM fill in records of 120, 120 and 10, then S8
		List<byte[]> records = view.line.records;
		assertEquals(6, records.size());
		// In the binary layout ("S", type, count, address) index 3 is the high address byte of the
		// first fill record.
		assertEquals((byte) 0x81, records.get(2)[3]);
		// The 10-byte fill record: type characters 2, count 1, address 3, data 10, checksum 1,
		// which makes 17.
		assertEquals(2 + 1 + 3 + 10 + 1, records.get(4).length);
		// The last record is the S8 end record.
		assertEquals('8', records.get(5)[1]);
	}

	@Test(timeout = 20000)
	public void cancelStopsTheUploadWithoutAnError() throws Exception {
		View view = new View();
		// No acknowledgement ever comes, so the upload is still running when Cancel is clicked.
		view.line.silent = true;
		JComponent component = tab(view, 4096);
		final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
		// Collects exceptions from the upload thread, which otherwise would only be printed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				errors.add(e);
			}
		});
		// Threads that exist before the click are ignored when joining below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		button(component, "Upload").doClick();
		view.line.requested.await();
		button(component, "Cancel").doClick();
		// the upload runs in a plain thread; an error dialog there fails headless, or blocks
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// New threads with the default "Thread-" name are joined, so the assertions run after
			// the upload thread ends.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join();
			}
		}
		assertEquals("[]", errors.toString());
		assertEquals("Operation interrupted by user", message(component));
		assertTrue(button(component, "Exit").isEnabled());
	}
}
