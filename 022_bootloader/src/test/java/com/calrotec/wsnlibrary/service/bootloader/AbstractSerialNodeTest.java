/*
 * Runs AbstractSerialNode firmware upgrades over Line, a MonitoringConnection that answers from
 * its own thread. It checks how the node reacts to ACK, NACK, wrong bytes and silence. Line counts
 * handshakes as sessions and the writes after each handshake as records, and the tests compare
 * these counts with the expected restarts. upload() writes an S-record file, calls updateFirmware,
 * waits with waitOperationComplete and collects the messages of OPERATION_FAILED events.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.ConnectionStateListener;
import com.calrotec.wsnlibrary.connection.DataListener;
import com.calrotec.wsnlibrary.connection.MonitoringConnection;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The serial upgrade protocol: handshake, one answer per record, and what a wrong or missing
 * answer does.
 */
public class AbstractSerialNodeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The line to the node: answers the handshake request with the reply and each record with
	 * what answer(session, record) gives (null: no answer), from another thread as a port does.
	 */
	abstract static class Line implements MonitoringConnection {
		/**
		 * A single thread delivers replies in write order and off the caller's thread, so the node
		 * gets each answer only after write returns.
		 */
		final ExecutorService wire = Executors.newSingleThreadExecutor();
		final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();
		/**
		 * Set in write() and read by the test thread after the upload, hence volatile.
		 */
		volatile int sessions;
		volatile int records;

		abstract byte[] answer(int session, int record);

		public void write(ByteBuffer src) {
			byte[] sent = new byte[src.remaining()];
			src.get(sent);
			final byte[] reply;
			// A handshake request starts a new session and resets records, so records ends up
			// holding only the last session's count.
			if (Arrays.equals(AbstractSerialNode.HANDSHAKE_REQ, sent)) {
				sessions++;
				records = 0;
				reply = AbstractSerialNode.HANDSHAKE_CONF;
			} else {
				// Records are numbered from 1 within a session. A null answer sends nothing,
				// leaving the node to its ack timeout.
				reply = answer(sessions, ++records);
			}
			if (reply != null) {
				wire.execute(new Runnable() {
					public void run() {
						for (DataListener l : listeners) {
							l.processData(ByteBuffer.wrap(reply));
						}
					}
				});
			}
		}

		public void addDataListener(DataListener l) { listeners.add(l); }
		public void removeDataListener(DataListener l) { listeners.remove(l); }
		public void addConnectionStateListener(ConnectionStateListener l) { }
		public void removeConnectionStateListener(ConnectionStateListener l) { }
		public void open() { }
		public void stop() { }
		public void join() { }
		public void close() { wire.shutdown(); }
		public String getName() { return "line"; }
		public String getType() { return "COM"; }
		public boolean isOpen() { return true; }
		public Connection getConnection() { return null; }
	}

	private final List<String> failures = new CopyOnWriteArrayList<String>();

	private boolean upload(Line line) throws Exception {
		File file = folder.newFile("fw.srec");
		FileWriter writer = new FileWriter(file);
		writer.write(SrecAppenderTest.s1File());
		writer.close();
		AbstractSerialNode node = new AbstractSerialNode() {
			public String getType() { return "COM"; }
			public String getConnectionString() { return null; }
		};
		node.setMonitoringConnection(line);
		// 300 ms bounds the wait for each answer, so a silent record costs about that long before
		// the restart.
		node.setMaxDataAckTimeout(300);
		node.addNodeListener(new NodeListener() {
			public void proceessOperationEvent(NodeOperationEvent event) {
				if (event.getEventType() == NodeOperationEvent.EventType.OPERATION_FAILED) {
					failures.add(event.getMessage());
				}
			}
			public void processDataReceived(Node source, byte[] data) { }
		});
		node.updateFirmware(new FileReadableFirmware(file));
		boolean result = node.waitOperationComplete();
		node.close();
		return result;
	}

	@Test(timeout = 10000)
	public void nackFailsTheUpload() throws Exception {
		Line line = new Line() {
			byte[] answer(int session, int record) {
				// The second record gets NACK, so the upload fails at once with no further record
				// or handshake.
				return record == 2 ? AbstractSerialNode.NACK : AbstractSerialNode.ACK;
			}
		};
		assertFalse(upload(line));
		assertEquals(1, line.sessions);
		assertEquals(2, line.records);
		assertEquals("Node can't be uploaded. NACK received", failures.get(0));
	}

	@Test(timeout = 10000)
	public void wrongAnswerOrTimeoutRestartsFromHandshakeUntilAllRecordsAreAcked() throws Exception {
		Line line = new Line() {
			byte[] answer(int session, int record) {
				// Session 1 gets four stray bytes for record 2, and session 2 gets no answer for
				// record 3. Both restart from the handshake, so the third session sends the whole
				// file and the upload succeeds.
				if (session == 1 && record == 2) {
					return new byte[] { 1, 2, 3, 4 };
				}
				return session == 2 && record == 3 ? null : AbstractSerialNode.ACK;
			}
		};
		assertTrue(upload(line));
		assertEquals(3, line.sessions);
		// S0, three S1 records of the first run, one after the gap, S9
		assertEquals(6, line.records);
		// Restarts after a wrong or missing answer are not reported as OPERATION_FAILED.
		assertTrue(failures.isEmpty());
	}
}
