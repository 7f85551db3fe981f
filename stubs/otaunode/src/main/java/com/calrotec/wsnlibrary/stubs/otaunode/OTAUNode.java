package com.calrotec.wsnlibrary.stubs.otaunode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the serial-interface node of the over-the-air upgrade: no such device is attached
 * to these machines, so this plain program plays the node on one end of a pseudo-terminal pair
 * while RXTX reaches the other end (-Dgnu.io.rxtx.SerialPorts=&lt;path&gt;).
 * <p>
 * Frames are CONTROL(0x10) START(0x02) payload CONTROL END(0x03) checksum, a 0x10 in the payload
 * doubled, the checksum the byte sum from the first CONTROL through END. A payload is a
 * little-endian length (bytes after it), a 16-bit command id and the command's fields, laid out
 * as the files of the application's commands/ folder describe them.
 * <p>
 * The node answers each request with its confirmation, computed from the request: its features
 * (security mode and channel page support, --features), reset, each setting kept and reported,
 * a network discovery that finds one or two simulated networks on the channels of the scan mask
 * (--networks), the network start and the ZCL endpoint start. Every ZCL request is confirmed.
 * <p>
 * Behind the node it plays one upgrade client (--client extended address, --manufacturer,
 * --image-type, --version app.build.stack.build). Once the server's endpoint is started (normal
 * mode), or the server answered OtauServerInitReq (--passive: the node sends it every 3 s until
 * it is answered, and again before a repeated request), the client asks for the next image every
 * 2 s until one is offered, fetches it block by block (--block bytes a request; in passive mode
 * by pages of --page bytes, a page that stops coming going on as a new page where it stopped),
 * checks the image's header and CRC8 (polynomial 0x07, seeded 0xFF, gaps as 0xFF), ends the
 * upgrade (status Success, or Abort for a bad image) and, when the server sends the switch
 * command, says what it received. An unanswered request is repeated after 3 s.
 * <p>
 * Usage: <code>java -cp stub-otaunode.jar com.calrotec.wsnlibrary.stubs.otaunode.OTAUNode
 * &lt;pty path&gt; [--passive] [--features 0x02] [--networks 2] [--client 00-1A-2B-3C-4D-5E-6F-70]
 * [--manufacturer 0x1014] [--image-type 0x0000] [--version 1.1.1.1] [--block 48] [--page 256]
 * [--spacing 20]</code>
 */
public class OTAUNode {

	// command ids, as in commands/*.xml
	static final int SYS_RESET_REQ = 0x0001, SYS_RESET_CONF = 0x0002, SYS_GET_REQ = 0x0003, SYS_GET_CONF = 0x0004,
			SYS_SET_REQ = 0x0005, SYS_SET_CONF = 0x0006, SYS_SET_DEVICE_TYPE_REQ = 0x0007,
			SYS_SET_DEVICE_TYPE_CONF = 0x0008, SYS_UNSUP_COMMAND = 0x0009, NWK_RESET_REQ = 0x0011,
			NWK_RESET_CONF = 0x0012, NWK_DISCOVERY_REQ = 0x0013, NWK_DISCOVERY_CONF = 0x0014,
			ZDO_START_REQ = 0x0021, ZDO_START_CONF = 0x0022, ZSE_SET_REQ = 0x0031, ZSE_SET_CONF = 0x0032,
			ZCL_START_REQ = 0x0041, ZCL_START_CONF = 0x0042, ZCL_COMMAND_REQ = 0x0043, ZCL_COMMAND_CONF = 0x0044,
			ZCL_COMMAND_IND = 0x0045, ZCL_ATTRIBUTE_REQ = 0x0047, OTAU_SERVER_INIT_REQ = 0x0051,
			OTAU_SERVER_INIT_CONF = 0x0052;

	// ZCL upgrade cluster command ids and statuses
	static final int QUERY_NEXT_IMAGE_REQUEST = 0x01, QUERY_NEXT_IMAGE_RESPONSE = 0x02, IMAGE_BLOCK_REQUEST = 0x03,
			IMAGE_PAGE_REQUEST = 0x04, IMAGE_BLOCK_RESPONSE = 0x05, UPGRADE_END_REQUEST = 0x06,
			UPGRADE_END_RESPONSE = 0x07, DEFAULT_RESPONSE = 0x0B;
	static final int SUCCESS = 0x00, ABORT = 0x95, NO_IMAGE_AVAILABLE = 0x98;
	static final int OTAU_CLUSTER = 0x0019;
	static final int MAGIC_NUMBER = 0x0BEEF11E;

	private static final String[] SYS_ATTRS = { null, "channel page", "channel mask", "extended PAN ID",
			"permit join duration", "extended address", "trust center address", "network key" };

	private final InputStream in;
	private final OutputStream out;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	// node configuration
	int features = 0x02;
	int networks = 2;
	boolean passive = false;
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private int profileId = 0x0109;

	// the upgrade client
	long clientAddress = 0x001A2B3C4D5E6F70L;
	int manufacturer = 0x1014;
	int imageType = 0x0000;
	int[] version = { 1, 1, 1, 1 };
	int blockSize = 48;
	int pageSize = 256;
	int pageSpacing = 20;
	private static final int CLIENT_ENDPOINT = 0x0A;

	private enum ClientState { IDLE, QUERY, DOWNLOAD, WAIT_END, DONE }

	private ClientState clientState = ClientState.IDLE;
	private byte[] pendingRequest;
	private ScheduledFuture<?> retry;
	private ScheduledFuture<?> pageStall;
	private boolean toldNoImage;
	private int[] offeredVersion;
	private byte[] image;
	private int offset;
	private int pageReceived;
	private int blocks;
	private long downloadStart;

	public OTAUNode(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage: OTAUNode <pty path> [--passive] [--features 0x02] [--networks 2] [--client 00-1A-2B-3C-4D-5E-6F-70]"
					+ " [--manufacturer 0x1014] [--image-type 0x0000] [--version 1.1.1.1] [--block 48] [--page 256] [--spacing 20]");
			System.exit(2);
		}
		OTAUNode node = new OTAUNode(new FileInputStream(args[0]), new FileOutputStream(args[0]));
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if ("--passive".equals(a)) {
				node.passive = true;
			} else if (i + 1 < args.length) {
				String v = args[++i];
				if ("--features".equals(a)) {
					node.features = Integer.decode(v);
				} else if ("--networks".equals(a)) {
					node.networks = Integer.decode(v);
				} else if ("--client".equals(a)) {
					node.clientAddress = Long.parseUnsignedLong(v.replace("-", ""), 16);
				} else if ("--manufacturer".equals(a)) {
					node.manufacturer = Integer.decode(v);
				} else if ("--image-type".equals(a)) {
					node.imageType = Integer.decode(v);
				} else if ("--version".equals(a)) {
					String[] p = v.split("\\.");
					for (int k = 0; k < 4; k++) {
						node.version[k] = Integer.decode(p[k]);
					}
				} else if ("--block".equals(a)) {
					node.blockSize = Integer.decode(v);
				} else if ("--page".equals(a)) {
					node.pageSize = Integer.decode(v);
				} else if ("--spacing".equals(a)) {
					node.pageSpacing = Integer.decode(v);
				}
			}
		}
		System.out.println("OTAU serial-interface node stand-in on " + args[0] + (node.passive ? ", passive mode" : "")
				+ ", features 0x" + Integer.toHexString(node.features) + ", client " + ext(node.clientAddress));
		if (node.passive) {
			node.timer.execute(node.new Task() {
				void work() throws IOException {
					node.startClient();
				}
			});
		}
		node.serve();
		System.exit(0);
	}

	/** Runs client work on the timer thread, reporting what fails there. */
	abstract class Task implements Runnable {
		public void run() {
			try {
				work();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		abstract void work() throws IOException;
	}

	/** Reads frames until the input ends. */
	void serve() throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int state = 0;
		int sum = 0;
		int b;
		while ((b = in.read()) >= 0) {
			switch (state) {
			case 0: // wait CONTROL
				if (b == 0x10) {
					sum = 0x10;
					state = 1;
				}
				break;
			case 1: // wait START
				sum += b;
				if (b == 0x02) {
					payload.reset();
					state = 2;
				} else {
					state = 0;
				}
				break;
			case 2: // data
				sum += b;
				if (b == 0x10) {
					state = 3;
				} else {
					payload.write(b);
				}
				break;
			case 3: // after CONTROL
				sum += b;
				if (b == 0x10) {
					payload.write(b);
					state = 2;
				} else if (b == 0x03) {
					state = 4;
				} else {
					System.out.println("Bad frame: 0x" + Integer.toHexString(b) + " after CONTROL");
					state = 0;
				}
				break;
			case 4: // checksum
				if ((sum & 0xFF) == b) {
					received(payload.toByteArray());
				} else {
					System.out.println("Bad frame checksum");
				}
				state = 0;
				break;
			}
		}
	}

	synchronized void send(int id, byte[] fields) throws IOException {
		ByteBuffer p = ByteBuffer.allocate(fields.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		p.putShort((short) (fields.length + 2)).putShort((short) id).put(fields);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x10);
		f.write(0x02);
		for (byte x : p.array()) {
			f.write(x);
			if (x == 0x10) {
				f.write(x);
			}
		}
		f.write(0x10);
		f.write(0x03);
		int sum = 0;
		for (byte x : f.toByteArray()) {
			sum += x & 0xFF;
		}
		f.write(sum);
		out.write(f.toByteArray());
		out.flush();
	}

	static ByteBuffer fields() {
		return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] bytes(ByteBuffer b) {
		byte[] r = new byte[b.position()];
		System.arraycopy(b.array(), 0, r, 0, r.length);
		return r;
	}

	static String ext(long address) {
		StringBuilder s = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			s.append(String.format("%02X", (address >>> (8 * i)) & 0xFF)).append(i > 0 ? "-" : "");
		}
		return s.toString();
	}

	static String hex(ByteBuffer b, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count && b.hasRemaining(); i++) {
			s.append(String.format("%02X", b.get())).append(i < count - 1 ? " " : "");
		}
		return s.toString();
	}

	/** Answers one request payload. */
	void received(byte[] payload) throws IOException {
		ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		int length = p.getShort() & 0xFFFF;
		if (length != payload.length - 2) {
			System.out.println("Length field " + length + " does not match payload of " + payload.length + " bytes");
			return;
		}
		int id = p.getShort() & 0xFFFF;
		switch (id) {
		case SYS_RESET_REQ:
			stopClient();
			System.out.println("Reset (settings kept: " + settings + ")");
			send(SYS_RESET_CONF, new byte[0]);
			break;
		case SYS_GET_REQ: {
			int attr = p.get() & 0xFF;
			ByteBuffer f = fields();
			f.put((byte) SUCCESS).put((byte) features);
			System.out.println("Get attribute 0x" + Integer.toHexString(attr) + ": features 0x" + Integer.toHexString(features));
			send(SYS_GET_CONF, bytes(f));
			break;
		}
		case SYS_SET_REQ: {
			int attr = p.get() & 0xFF;
			String value;
			switch (attr) {
			case 2:
				value = String.format("0x%08X", p.getInt());
				break;
			case 3: case 5: case 6:
				value = ext(p.getLong());
				break;
			case 7:
				value = hex(p, 16);
				break;
			default:
				value = String.format("0x%02X", p.get());
			}
			String name = attr < SYS_ATTRS.length && SYS_ATTRS[attr] != null ? SYS_ATTRS[attr] : "attribute 0x" + Integer.toHexString(attr);
			settings.put(name, value);
			System.out.println("Set " + name + " = " + value);
			send(SYS_SET_CONF, new byte[] { SUCCESS });
			break;
		}
		case SYS_SET_DEVICE_TYPE_REQ: {
			int type = p.get() & 0xFF;
			settings.put("device type", type == 0 ? "Coordinator" : type == 1 ? "Router" : "0x" + Integer.toHexString(type));
			System.out.println("Set device type = " + settings.get("device type"));
			send(SYS_SET_DEVICE_TYPE_CONF, new byte[0]);
			break;
		}
		case NWK_RESET_REQ:
			System.out.println("Network reset, capability information 0x" + Integer.toHexString(p.get() & 0xFF));
			send(NWK_RESET_CONF, new byte[0]);
			break;
		case NWK_DISCOVERY_REQ:
			discover(p.get() & 0xFF, p.getInt());
			break;
		case ZSE_SET_REQ: {
			int attr = p.get() & 0xFF;
			if (attr == 0x01) {
				long tc = p.getLong();
				settings.put("link key", ext(tc) + ": " + hex(p, 16));
			} else if (attr == 0x00) {
				settings.put("public key", hex(p, 22));
				settings.put("private key", hex(p, 21));
				settings.put("certificate", hex(p, 48));
			} else if (attr == 0x03) {
				settings.put("key establishment endpoint", String.format("0x%02X", p.get()));
			}
			System.out.println("Security attribute 0x" + Integer.toHexString(attr) + " set");
			send(ZSE_SET_CONF, new byte[0]);
			break;
		}
		case ZDO_START_REQ:
			System.out.println("Network started with " + settings);
			send(ZDO_START_CONF, new byte[] { SUCCESS });
			break;
		case ZCL_START_REQ: {
			int endpoint = p.get() & 0xFF;
			int deviceId = p.getShort() & 0xFFFF;
			profileId = p.getShort() & 0xFFFF;
			List<String> in = new ArrayList<String>();
			for (int i = p.get() & 0xFF; i > 0; i--) {
				in.add(String.format("0x%04X", p.getShort()));
			}
			System.out.println(String.format("ZCL started: endpoint 0x%02X, device 0x%04X, profile 0x%04X, server clusters %s",
					endpoint, deviceId, profileId, in));
			send(ZCL_START_CONF, new byte[] { SUCCESS });
			if (in.contains(String.format("0x%04X", OTAU_CLUSTER))) {
				timer.schedule(new Task() {
					void work() throws IOException {
						startClient();
					}
				}, 500, TimeUnit.MILLISECONDS);
			}
			break;
		}
		case ZCL_COMMAND_REQ:
			send(ZCL_COMMAND_CONF, new byte[0]);
			zclCommand(p, false);
			break;
		case ZCL_ATTRIBUTE_REQ:
			send(ZCL_COMMAND_CONF, new byte[0]);
			zclCommand(p, true);
			break;
		case OTAU_SERVER_INIT_CONF:
			timer.execute(new Task() {
				void work() throws IOException {
					if (clientState == ClientState.IDLE) {
						System.out.println("Passive upgrade server answered");
						clientState = ClientState.QUERY;
						queryNextImage();
					}
				}
			});
			break;
		default:
			System.out.println("Unsupported command 0x" + Integer.toHexString(id));
			send(SYS_UNSUP_COMMAND, new byte[0]);
		}
	}

	/** Finds up to the configured number of networks, one on each of the lowest channels of the mask. */
	void discover(int duration, int channels) throws IOException {
		ByteBuffer f = fields();
		f.put((byte) SUCCESS);
		int countPos = f.position();
		f.put((byte) 0);
		int count = 0;
		for (int channel = 0; channel < 32 && count < networks; channel++) {
			if ((channels & (1 << channel)) != 0) {
				count++;
				f.putLong(0x00CA1B0000000000L | (channel << 8) | count);
				f.put((byte) channel);
			}
		}
		f.put(countPos, (byte) count);
		System.out.println(String.format("Discovery (duration 0x%02X) over mask 0x%08X: %d network(s)", duration, channels, count));
		final byte[] answer = bytes(f);
		timer.schedule(new Task() {
			void work() throws IOException {
				send(NWK_DISCOVERY_CONF, answer);
			}
		}, 200, TimeUnit.MILLISECONDS);
	}

	/** Takes a ZCL frame the server sends to a device of the network and hands it to the client. */
	void zclCommand(ByteBuffer p, boolean defaultResponse) {
		int addrMode = p.get() & 0xFF;
		int shortAddress = p.getShort() & 0xFFFF;
		long extAddress = p.getLong();
		p.getShort(); // profile
		p.get(); // source endpoint
		int dstEndpoint = defaultResponse ? CLIENT_ENDPOINT : p.get() & 0xFF;
		int cluster = p.getShort() & 0xFFFF;
		p.get(); // default response
		p.get(); // direction
		p.get(); // general or specific
		if (!defaultResponse) {
			p.get(); // ack request
		}
		p.get(); // reserved
		int command = p.get() & 0xFF;
		boolean forClient = addrMode == 3 ? extAddress == clientAddress : shortAddress == (int) (clientAddress & 0xFFFF);
		if (!forClient || cluster != OTAU_CLUSTER || dstEndpoint != CLIENT_ENDPOINT) {
			System.out.println(String.format("ZCL command 0x%02X for %s, cluster 0x%04X, endpoint 0x%02X: no such device here",
					command, addrMode == 3 ? ext(extAddress) : String.format("0x%04X", shortAddress), cluster, dstEndpoint));
			return;
		}
		final ByteBuffer rest = p.slice().order(ByteOrder.LITTLE_ENDIAN);
		final int cmd = command;
		timer.execute(new Task() {
			void work() throws IOException {
				clientReceived(cmd, rest);
			}
		});
	}

	// ---- the upgrade client (all on the timer thread) ----

	void startClient() throws IOException {
		if (passive) {
			// the passive node announces itself until the server answers
			send(OTAU_SERVER_INIT_REQ, new byte[0]);
			retry = timer.schedule(new Task() {
				void work() throws IOException {
					if (clientState == ClientState.IDLE) {
						startClient();
					}
				}
			}, 3, TimeUnit.SECONDS);
		} else {
			clientState = ClientState.QUERY;
			queryNextImage();
		}
	}

	void stopClient() {
		timer.execute(new Task() {
			void work() {
				cancelTimers();
				clientState = ClientState.IDLE;
			}
		});
	}

	void cancelTimers() {
		if (retry != null) {
			retry.cancel(false);
		}
		if (pageStall != null) {
			pageStall.cancel(false);
		}
	}

	/** Sends a client request as an indication of the node, repeating it until it is answered. */
	void request(int command, byte[] commandFields) throws IOException {
		ByteBuffer f = fields();
		f.put((byte) 3).putShort((short) clientAddress).putLong(clientAddress).putShort((short) profileId).put((byte) CLIENT_ENDPOINT);
		f.put((byte) command).putShort((short) manufacturer).putShort((short) imageType).put(commandFields);
		pendingRequest = bytes(f);
		sendPending(false);
	}

	void sendPending(boolean repeat) throws IOException {
		cancelTimers();
		if (passive && repeat) {
			// a passive server may have been started anew: announce the node again
			send(OTAU_SERVER_INIT_REQ, new byte[0]);
		}
		send(ZCL_COMMAND_IND, pendingRequest);
		retry = timer.schedule(new Task() {
			void work() throws IOException {
				System.out.println("No answer, repeating the request");
				sendPending(true);
			}
		}, 3, TimeUnit.SECONDS);
	}

	void queryNextImage() throws IOException {
		request(QUERY_NEXT_IMAGE_REQUEST, new byte[] { (byte) version[0], (byte) version[1], (byte) version[2], (byte) version[3] });
	}

	void requestNext() throws IOException {
		ByteBuffer f = fields();
		f.putInt(offset).put((byte) blockSize);
		if (passive) {
			pageReceived = 0;
			f.putShort((short) pageSize).putShort((short) pageSpacing);
			request(IMAGE_PAGE_REQUEST, bytes(f));
		} else {
			request(IMAGE_BLOCK_REQUEST, bytes(f));
		}
	}

	static int[] readVersion(ByteBuffer p) {
		return new int[] { p.get() & 0xFF, p.get() & 0xFF, p.get() & 0xFF, p.get() & 0xFF };
	}

	static String version(int[] v) {
		return String.format("app 0x%02X build 0x%02X, stack 0x%02X build 0x%02X", v[0], v[1], v[2], v[3]);
	}

	void clientReceived(int command, ByteBuffer p) throws IOException {
		if (command == QUERY_NEXT_IMAGE_RESPONSE && clientState == ClientState.QUERY) {
			cancelTimers();
			int status = p.get() & 0xFF;
			if (status == SUCCESS) {
				int m = p.getShort() & 0xFFFF;
				int t = p.getShort() & 0xFFFF;
				offeredVersion = readVersion(p);
				int size = p.getInt();
				System.out.println(String.format("Image offered: manufacturer 0x%04X, type 0x%04X, %s, %d bytes", m, t,
						version(offeredVersion), size));
				image = new byte[size];
				offset = 0;
				blocks = 0;
				downloadStart = System.currentTimeMillis();
				clientState = ClientState.DOWNLOAD;
				requestNext();
			} else {
				if (!toldNoImage) {
					System.out.println(String.format("Query next image: status 0x%02X, asking again every 2 s", status));
					toldNoImage = true;
				}
				retry = timer.schedule(new Task() {
					void work() throws IOException {
						queryNextImage();
					}
				}, 2, TimeUnit.SECONDS);
			}
		} else if (command == IMAGE_BLOCK_RESPONSE && clientState == ClientState.DOWNLOAD) {
			int status = p.get() & 0xFF;
			if (status != SUCCESS) {
				cancelTimers();
				System.out.println(String.format("Download aborted by the server (status 0x%02X) at offset %d", status, offset));
				clientState = ClientState.QUERY;
				toldNoImage = false;
				retry = timer.schedule(new Task() {
					void work() throws IOException {
						queryNextImage();
					}
				}, 2, TimeUnit.SECONDS);
				return;
			}
			p.position(p.position() + 8); // image id and version
			int fileOffset = p.getInt();
			int dataSize = p.get() & 0xFF;
			if (fileOffset != offset) {
				System.out.println("Block for offset " + fileOffset + " while " + offset + " is expected, dropped");
				return;
			}
			if (dataSize == 0 || dataSize > blockSize || offset + dataSize > image.length) {
				System.out.println("Block of " + dataSize + " bytes at offset " + offset + " is out of bounds");
				return;
			}
			cancelTimers();
			p.get(image, offset, dataSize);
			offset += dataSize;
			blocks++;
			if (offset >= image.length) {
				finishDownload();
			} else if (!passive) {
				requestNext();
			} else {
				pageReceived += dataSize;
				if (pageReceived >= pageSize) {
					requestNext();
				} else {
					// the rest of the page does not come: go on with a new page where it stopped
					pageStall = timer.schedule(new Task() {
						void work() throws IOException {
							requestNext();
						}
					}, Math.max(500, 10 * pageSpacing), TimeUnit.MILLISECONDS);
				}
			}
		} else if (command == UPGRADE_END_RESPONSE && (clientState == ClientState.WAIT_END || clientState == ClientState.DONE)) {
			cancelTimers();
			p.position(p.position() + 4);
			int[] v = readVersion(p);
			p.getInt(); // current time
			long upgradeTime = p.getInt() & 0xFFFFFFFFL;
			if (upgradeTime == 0xFFFFFFFFL) {
				System.out.println("Upgrade end answered: waiting for the switch command");
			} else if (clientState == ClientState.WAIT_END) {
				version = v;
				clientState = ClientState.DONE;
				System.out.println("Switch command (upgrade time " + upgradeTime + "): now running " + version(version));
			}
		} else if (command == DEFAULT_RESPONSE) {
			cancelTimers();
			p.get(); // records count
			System.out.println(String.format("Default response: command 0x%02X, status 0x%02X", p.get(), p.get()));
			clientState = ClientState.QUERY;
			toldNoImage = false;
			retry = timer.schedule(new Task() {
				void work() throws IOException {
					queryNextImage();
				}
			}, 2, TimeUnit.SECONDS);
		} else {
			System.out.println(String.format("ZCL command 0x%02X not expected in state %s, dropped", command, clientState));
		}
	}

	/** Checks the received image and ends the upgrade with the result. */
	void finishDownload() throws IOException {
		String check = checkImage(image);
		boolean ok = check.startsWith("OK");
		System.out.println(String.format("Image received: %d bytes in %d blocks, %d ms; %s", image.length, blocks,
				System.currentTimeMillis() - downloadStart, check));
		clientState = ClientState.WAIT_END;
		request(UPGRADE_END_REQUEST, new byte[] { (byte) (ok ? SUCCESS : ABORT) });
	}

	/** Walks the header, the upgrade tag and its blocks, and compares the CRC8 over the address space. */
	static String checkImage(byte[] image) {
		try {
			ByteBuffer b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt() != MAGIC_NUMBER) {
				return "BAD: no upgrade image magic number";
			}
			b.getShort();
			int headerLength = b.getShort() & 0xFFFF;
			b.getShort();
			int m = b.getShort() & 0xFFFF;
			int t = b.getShort() & 0xFFFF;
			int[] v = readVersion(b);
			b.getShort();
			byte[] text = new byte[32];
			b.get(text);
			int total = b.getInt();
			if (total != image.length) {
				return "BAD: header total size " + total;
			}
			b.position(headerLength);
			b.getShort(); // tag id
			int tagLength = b.getInt();
			int end = b.position() + tagLength - 1;
			int crc = 0xFF;
			long previous = -1;
			StringBuilder ranges = new StringBuilder();
			while (b.position() < end) {
				long address = b.getInt() & 0xFFFFFFFFL;
				int size = b.getInt();
				for (long i = previous; i < address; i++) {
					crc = crc8(crc, 0xFF);
				}
				for (int i = 0; i < size; i++) {
					crc = crc8(crc, b.get() & 0xFF);
				}
				previous = address + size;
				ranges.append(String.format(" 0x%06X+%d", address, size));
			}
			int expected = image[end] & 0xFF;
			String about = String.format("manufacturer 0x%04X, type 0x%04X, %s, header \"%s\", blocks%s; CRC 0x%02X, image says 0x%02X",
					m, t, version(v), new String(text, "ISO-8859-1").trim(), ranges, crc, expected);
			return (crc == expected ? "OK: " : "BAD CRC: ") + about;
		} catch (Exception e) {
			return "BAD: " + e;
		}
	}

	static int crc8(int crc, int data) {
		crc = (crc ^ data) & 0xFF;
		for (int bit = 0; bit < 8; bit++) {
			crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}
}
