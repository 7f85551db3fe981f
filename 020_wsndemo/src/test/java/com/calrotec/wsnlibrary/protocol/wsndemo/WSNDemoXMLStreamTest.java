/*
 * Sends bytes through DefaultWSNDemoXMLStream, built from the structure files in FOLDER, and
 * checks the packets and state events it reports. One test runs over a loopback TCP socket and
 * also writes an identity command back. The other feeds BSC frames straight into processData, one
 * byte per call, to cover split frames, escapes and bad frames. Received packets go into a
 * blocking queue, so the socket test can wait for them with a timeout.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.network.NetworkConnectionFactory;
import com.calrotec.wsnlibrary.core.values.BasicValueRegistry;
import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.FloatPointValue;
import com.calrotec.wsnlibrary.core.values.StringValue;
import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.protocol.BasicPacket;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.PacketListener;
import com.calrotec.wsnlibrary.protocol.StreamStateEvent;
import com.calrotec.wsnlibrary.protocol.StreamStateListener;
import com.calrotec.wsnlibrary.structs.xml.BasicFactoryRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The WSNDemo stream over the structure folder the application ships (app/src/main/app/protocol).
 */
public class WSNDemoXMLStreamTest {

	/**
	 * The path is relative and resolves against the working directory, so the folder is only found
	 * when the tests run from the module folder.
	 */
	static final String FOLDER = "../app/src/main/app/protocol";

	DefaultWSNDemoXMLStream stream;
	LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
	List<StreamStateEvent> events = new ArrayList<StreamStateEvent>();

	@Before
	public void setUp() {
		ValueRegistry values = new BasicValueRegistry();
		stream = new DefaultWSNDemoXMLStream(values, new BasicFactoryRegistry(values), FOLDER);
		stream.getInputStream().addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				packets.add(packet);
			}
		});
		stream.addStreamStateListener(new StreamStateListener() {
			public void streamStateChanged(StreamStateEvent event) {
				events.add(event);
			}
		});
	}

	/** Node state payload laid out as protocol/nodestate.xml. */
	static byte[] nodeState(int type, long fullAddress, int shortAddress, int lqi) {
		// Builds 24 little-endian bytes in the order the parsed packet lists its parameters:
		// MessageType 1, NodeType, an 8-byte FullAddress, ShortAddress, ParentAddress 0, LQI, RSSI
		// -60, Battery as the float 3.25, Temperature -5 and Light 700.
		ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 1).put((byte) type).putLong(fullAddress).putShort((short) shortAddress).putShort((short) 0)
			.put((byte) lqi).put((byte) -60).putFloat(3.25f).putShort((short) -5).putShort((short) 700);
		return b.array();
	}

	static long value(Packet packet, String name) {
		return ((FixPointValue) packet.getParameter(name)).getLongValue();
	}

	@Test
	public void packetsAndIdentityCommandOverTcp() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// socket accepted below.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		stream.setConnection(new NetworkConnectionFactory().createConnection("TCP:127.0.0.1:" + server.getLocalPort()));
		stream.connect();
		// accept() returns once connect() has opened the connection, and the accepted socket plays
		// the device end.
		Socket device = server.accept();
		try {
			assertTrue(stream.isConnected());
			assertEquals(StreamStateEvent.State.CONNECTED, events.get(0).getState());
			OutputStream out = device.getOutputStream();
			out.write(BSCFrameFormer.formBSCFrame(nodeState(1, 0x1002L, 0x0001, 210)));
			out.write(BSCFrameFormer.formBSCFrame(nodeState(2, 0x1003L, 0x0010, 180)));
			out.flush();

			// poll waits up to 5 s for the packet from the reading side. LQI 210 shows that byte
			// is read unsigned, while RSSI -60 and Temperature -5 are read signed.
			Packet router = packets.poll(5, TimeUnit.SECONDS);
			assertEquals(Arrays.asList("MessageType", "NodeType", "FullAddress", "ShortAddress", "ParentAddress",
					"LQI", "RSSI", "Battery", "Temperature", "Light"), new ArrayList<String>(router.getParameters()));
			assertEquals(1, value(router, "NodeType"));
			assertEquals(210, value(router, "LQI"));
			assertEquals(-60, value(router, "RSSI"));
			assertEquals(-5, value(router, "Temperature"));
			assertEquals(3.25, ((FloatPointValue) router.getParameter("Battery")).getDoubleValue(), 0.001);
			Packet endDevice = packets.poll(5, TimeUnit.SECONDS);
			assertEquals(0x10, value(endDevice, "ShortAddress"));

			// the identity command as the node view builds it, for the node just received
			BasicPacket identity = new BasicPacket();
			identity.addParameter("FullAddress", endDevice.getParameter("FullAddress"));
			UShortValue duration = new UShortValue();
			duration.setLongValue(3000);
			identity.addParameter("Duration", duration);
			UShortValue period = new UShortValue();
			period.setLongValue(100);
			identity.addParameter("Period", period);
			StringValue command = new StringValue();
			command.setValue("identity");
			identity.addParameter("CommandName", command);
			stream.getOutputStream().write(identity);

			// The expected payload is a leading 2, then FullAddress 0x1003 as eight little-endian
			// bytes (03 10 and six zeros), Duration 3000 = 0x0BB8 as B8 0B, and Period 100 as 64
			// 00, all in the same BSC framing.
			byte[] expected = BSCFrameFormer.formBSCFrame(new byte[] { 2, 0x03, 0x10, 0, 0, 0, 0, 0, 0,
					(byte) 0xB8, 0x0B, 100, 0 });
			byte[] received = new byte[expected.length];
			InputStream in = device.getInputStream();
			// Reads exactly the expected length one byte at a time, so any bytes after it go
			// unchecked.
			for (int ind = 0; ind < received.length; ind++)
				received[ind] = (byte) in.read();
			assertArrayEquals(expected, received);
		} finally {
			stream.disconnect();
			device.close();
			server.close();
		}
		// disconnect() in the finally block must leave DISCONNECTED as the last state event.
		assertEquals(StreamStateEvent.State.DISCONNECTED, events.get(events.size() - 1).getState());
	}

	/** Feeds the bytes one read at a time. */
	void feed(byte[] data) {
		// Each byte goes in as its own buffer, so the parser must carry a partial frame across
		// calls.
		for (byte b : data)
			stream.processData(ByteBuffer.wrap(new byte[] { b }));
	}

	@Test
	public void splitFramesEscapesAndBadFrames() {
		byte[] good = BSCFrameFormer.formBSCFrame(nodeState(0, 0x1010L, 0x0000, 255));
		// escaped 10 inside the payload, split over single-byte reads, after some noise
		feed(new byte[] { 0x55, 0x03 });
		feed(good);
		assertEquals(1, packets.size());
		// The FullAddress text is hex with dashes, so removing them and parsing base 16 gives
		// 0x1010 back.
		assertEquals(0x1010L, Long.parseLong(packets.poll().getParameter("FullAddress").toString().replace("-", ""), 16));
		assertTrue(events.isEmpty());

		// Incrementing the frame's last byte and, separately, setting message type 9 each give one
		// PARSING_ERROR event and no packet.
		byte[] badSum = good.clone();
		badSum[badSum.length - 1]++;
		feed(badSum);
		byte[] unknown = nodeState(0, 1, 1, 1);
		unknown[0] = 9;
		feed(BSCFrameFormer.formBSCFrame(unknown));
		assertTrue(packets.isEmpty());
		assertEquals(2, events.size());
		for (StreamStateEvent event : events)
			assertEquals(StreamStateEvent.State.PARSING_ERROR, event.getState());

		// the stream goes on after bad frames
		feed(good);
		assertEquals(1, packets.size());
	}
}
