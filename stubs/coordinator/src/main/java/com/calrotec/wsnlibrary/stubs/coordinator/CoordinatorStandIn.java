package com.calrotec.wsnlibrary.stubs.coordinator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the network coordinator of a WSNDemo network: no such device is attached to these
 * machines. It simulates a small network (one coordinator, routers and end devices with parents,
 * values that change over time) and sends one node state message per node and period, in the
 * layout of the structure folder protocol/ (little-endian, first byte MessageType), framed as
 * 10 02 payload (10 doubled) 10 03 and an 8-bit sum. It reads identity commands and answers one
 * for a known FullAddress with an identity reply.
 * <pre>
 * tcp &lt;port&gt; [periodMs]      serves a loopback TCP port (the TCP: connection)
 * serial &lt;path&gt; [periodMs]   uses one end of a pseudo-terminal pair (the Serial: connection)
 * log &lt;file&gt; [periods]      writes the stream as a Wait:/Data: log (the File: connection)
 * </pre>
 */
public class CoordinatorStandIn {

	static final int NODE_STATE = 1;
	static final int IDENTITY = 2;
	static final int IDENTITY_REPLY = 3;

	static final byte CONTROL = 0x10;
	static final byte START = 0x02;
	static final byte END = 0x03;

	/** Node types: 0 coordinator, 1 router, 2 end device. */
	static final int[] TYPES = { 0, 1, 1, 2, 2, 2 };
	static final int[] SHORT_ADDRESSES = { 0x0000, 0x0001, 0x0002, 0x0010, 0x0011, 0x0012 };
	/** Parent short addresses; the coordinator is its own parent. */
	static final int[] PARENTS = { 0x0000, 0x0000, 0x0001, 0x0001, 0x0002, 0x0000 };
	static final long FULL_ADDRESS_BASE = 0x1000L;

	private final long startTime = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Stand-in for the WSNDemo network coordinator. Usage:");
			System.out.println("  tcp <port> [periodMs]    serve 127.0.0.1:<port>");
			System.out.println("  serial <path> [periodMs] use one end of a pseudo-terminal pair");
			System.out.println("  log <file> [periods]     write a Wait:/Data: log");
			System.exit(1);
		}
		CoordinatorStandIn coordinator = new CoordinatorStandIn();
		int number = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		if ("tcp".equals(args[0])) {
			coordinator.serveTcp(Integer.parseInt(args[1]), number > 0 ? number : 1000);
		} else if ("serial".equals(args[0])) {
			coordinator.serveSerial(args[1], number > 0 ? number : 1000);
		} else if ("log".equals(args[0])) {
			coordinator.writeLog(args[1], number > 0 ? number : 3);
		} else {
			System.out.println("Unknown mode " + args[0]);
			System.exit(1);
		}
	}

	static long fullAddress(int node) {
		return FULL_ADDRESS_BASE + node;
	}

	/**
	 * Node state payload of a node at a time (ms since start): values follow slow waves and the
	 * battery runs down.
	 */
	byte[] nodeState(int node, long time) {
		double phase = time / 10000.0 + node;
		ByteBuffer buffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) NODE_STATE);
		buffer.put((byte) TYPES[node]);
		buffer.putLong(fullAddress(node));
		buffer.putShort((short) SHORT_ADDRESSES[node]);
		buffer.putShort((short) PARENTS[node]);
		buffer.put((byte) (200 + (int) (55 * Math.abs(Math.sin(phase)))));
		buffer.put((byte) (-65 + (int) (20 * Math.sin(phase * 1.3))));
		buffer.putFloat((float) Math.max(2.0, 3.3 - node * 0.05 - time / 3600000.0));
		buffer.putShort((short) (22 + node + (int) (4 * Math.sin(phase / 2))));
		buffer.putShort((short) (500 + (int) (400 * Math.sin(phase / 3))));
		return buffer.array();
	}

	/**
	 * Answer to a received payload: an identity reply (status 0) for an identity command with a
	 * known FullAddress, otherwise null.
	 */
	byte[] answer(byte[] payload) {
		if (payload.length >= 13 && payload[0] == IDENTITY) {
			ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
			buffer.get();
			long address = buffer.getLong();
			int duration = buffer.getShort() & 0xFFFF;
			int period = buffer.getShort() & 0xFFFF;
			for (int node = 0; node < TYPES.length; node++) {
				if (fullAddress(node) == address) {
					System.out.println(String.format("identity 0x%016X: blinking %d ms every %d ms", address, duration, period));
					ByteBuffer reply = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
					reply.put((byte) IDENTITY_REPLY);
					reply.putLong(address);
					reply.put((byte) 0);
					return reply.array();
				}
			}
			System.out.println(String.format("identity 0x%016X: no such node", address));
		} else {
			System.out.println("ignored message of " + payload.length + " bytes");
		}
		return null;
	}

	static byte[] frame(byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sum = CONTROL + START + CONTROL + END;
		out.write(CONTROL);
		out.write(START);
		for (byte b : payload) {
			out.write(b);
			sum += b;
			if (b == CONTROL) {
				out.write(b);
				sum += b;
			}
		}
		out.write(CONTROL);
		out.write(END);
		out.write(sum);
		return out.toByteArray();
	}

	/**
	 * Reads frames from the input until it ends and writes the answers to the output.
	 */
	void readCommands(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream payload = null;
		int sum = 0;
		boolean control = false;
		boolean waitSum = false;
		int read;
		while ((read = in.read()) >= 0) {
			byte b = (byte) read;
			if (waitSum) {
				waitSum = false;
				if ((byte) sum == b) {
					byte[] reply = answer(payload.toByteArray());
					if (reply != null) {
						synchronized (out) {
							out.write(frame(reply));
							out.flush();
						}
					}
				} else {
					System.out.println("checksum error");
				}
				payload = null;
			} else if (control) {
				control = false;
				sum += b;
				if (b == START) {
					payload = new ByteArrayOutputStream();
					sum = CONTROL + START;
				} else if (b == END && payload != null) {
					waitSum = true;
				} else if (b == CONTROL && payload != null) {
					payload.write(b);
				} else {
					payload = null;
				}
			} else if (b == CONTROL) {
				control = true;
				sum += b;
			} else if (payload != null) {
				payload.write(b);
				sum += b;
			}
		}
	}

	/**
	 * Sends the node states of the whole network every period until the output fails.
	 */
	void sendStates(OutputStream out, int period) {
		try {
			while (true) {
				long time = System.currentTimeMillis() - startTime;
				for (int node = 0; node < TYPES.length; node++) {
					synchronized (out) {
						out.write(frame(nodeState(node, time)));
						out.flush();
					}
				}
				Thread.sleep(period);
			}
		} catch (Exception e) {
			System.out.println("stopped sending: " + e);
		}
	}

	void serveTcp(int port, final int period) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		System.out.println("coordinator stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			System.out.println("client connected " + socket.getRemoteSocketAddress());
			final OutputStream out = socket.getOutputStream();
			new Thread(new Runnable() {
				public void run() {
					sendStates(out, period);
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					try {
						readCommands(socket.getInputStream(), out);
					} catch (IOException e) {
						// the client is gone
					}
					try {
						socket.close();
					} catch (IOException e) {
						// already closed
					}
					System.out.println("client disconnected");
				}
			}).start();
		}
	}

	void serveSerial(String path, final int period) throws IOException {
		final InputStream in = new FileInputStream(path);
		final OutputStream out = new FileOutputStream(path);
		System.out.println("coordinator stand-in on " + path);
		new Thread(new Runnable() {
			public void run() {
				try {
					readCommands(in, out);
				} catch (IOException e) {
					System.out.println("stopped reading: " + e);
				}
			}
		}).start();
		sendStates(out, period);
	}

	/**
	 * Writes the given number of periods (one second each) as Wait:/Data: lines, one frame a line.
	 */
	void writeLog(String file, int periods) throws IOException {
		PrintWriter writer = new PrintWriter(file);
		for (int period = 0; period < periods; period++) {
			for (int node = 0; node < TYPES.length; node++) {
				writer.println("Wait:" + (node == 0 ? 1000 : 10));
				StringBuilder hex = new StringBuilder("Data:");
				for (byte b : frame(nodeState(node, period * 1000L)))
					hex.append(String.format("%02X", b));
				writer.println(hex);
			}
		}
		writer.close();
		System.out.println("wrote " + periods * TYPES.length + " node states to " + file);
	}
}
