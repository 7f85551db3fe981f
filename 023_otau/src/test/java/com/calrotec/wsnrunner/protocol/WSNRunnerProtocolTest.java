package com.calrotec.wsnrunner.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.DataListener;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Frames of the serial-interface channel, as they are written and as they come in pieces.
 */
public class WSNRunnerProtocolTest {

	@Test
	public void framesSplitAcrossReadsGiveWholePayloads() {
		final List<byte[]> payloads = new ArrayList<byte[]>();
		WSNRunnerProtocol protocol = new WSNRunnerProtocol(new DataListener() {
			public void processData(ByteBuffer data) {
				// Each payload arrives as a buffer at position 0 and is copied out, so the list
				// keeps its bytes apart from that buffer.
				assertEquals(0, data.position());
				byte[] b = new byte[data.remaining()];
				data.get(b);
				payloads.add(b);
			}
		});
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Every proxy call is taken as a write of the ByteBuffer in its first argument, which is
		// drained into written.
		Connection connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						ByteBuffer b = (ByteBuffer) args[0];
						while (b.hasRemaining()) {
							written.write(b.get());
						}
						// Boxed to Integer for whatever the called method returns.
						return 0;
					}
				});
		// Two 0x10 bytes and a 0x03 in the payload, so escaping is exercised.
		byte[] first = { 0x05, 0x00, 0x10, 0x00, 0x10, 0x03, 0x7F };
		byte[] second = { 0x02, 0x00, 0x45, 0x00 };
		protocol.sendBuffer(connection, ByteBuffer.wrap(first));
		// Offset where the second frame starts in the stream, used to send only that frame again
		// below.
		int split = written.size();
		protocol.sendBuffer(connection, ByteBuffer.wrap(second));
		byte[] stream = written.toByteArray();
		// escaped control bytes: 0x10 0x02, then 0x10 twice for each 0x10 of the payload
		assertArrayEquals(new byte[] { 0x10, 0x02, 0x05, 0x00, 0x10, 0x10, 0x00, 0x10, 0x10 }, Arrays.copyOf(stream, 9));

		// noise, then the first frame cut inside an escape, the rest with the second frame
		protocol.processData(ByteBuffer.wrap(new byte[] { 0x33, 0x03 }));
		// Bytes 0..4 end with the first half of the doubled 0x10, so the cut falls inside an
		// escape.
		protocol.processData(ByteBuffer.wrap(Arrays.copyOfRange(stream, 0, 5)));
		// Bytes 5..7 finish that escape and stop after the first half of the next one.
		protocol.processData(ByteBuffer.wrap(Arrays.copyOfRange(stream, 5, 8)));
		// No payload may come out before the frame is complete.
		assertEquals(0, payloads.size());
		protocol.processData(ByteBuffer.wrap(Arrays.copyOfRange(stream, 8, stream.length)));
		assertEquals(2, payloads.size());
		assertArrayEquals(first, payloads.get(0));
		assertArrayEquals(second, payloads.get(1));

		// a frame with a wrong checksum is dropped
		stream[stream.length - 1]++;
		// Only the second frame is sent again, now with its last byte changed.
		protocol.processData(ByteBuffer.wrap(stream, split, stream.length - split));
		assertEquals(2, payloads.size());
	}
}
