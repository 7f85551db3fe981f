package com.calrotec.wsnlibrary.stubs.bootloader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the serial bootloader node: no such device is attached to these machines, so this
 * plain program plays the node on one end of a pseudo-terminal pair while RXTX reaches the other
 * end (-Dgnu.io.rxtx.SerialPorts=&lt;path&gt;).
 * <p>
 * It answers each handshake request with the handshake reply, then reads binary S-records
 * ('S', type digit, count, address, data, checksum), checks each record's count and checksum and
 * answers ACK or NACK from that check. It keeps the memory image it receives (addresses from
 * 0x810000 on are EEPROM) and, at each terminator record, prints what it got: records, bytes,
 * address range, CRC32 of the flash image and the EEPROM bytes erased (0xFF). A new handshake
 * starts a new session with an empty image.
 * <p>
 * Usage: <code>java -cp stub-bootloader.jar com.calrotec.wsnlibrary.stubs.bootloader.SerialBootloaderNode
 * &lt;pty path&gt; [-o &lt;flash image file&gt;] [--garble &lt;n&gt;]</code><br>
 * -o writes the flash image (lowest to highest address, gaps 0xFF) at each terminator;
 * --garble n flips one bit of the n-th record of each session on receipt, as a noisy line would,
 * so its check fails and it is answered with NACK.
 */
public class SerialBootloaderNode {

	private static final byte[] HANDSHAKE_REQ = { (byte) 0xB2, (byte) 0xA5, 0x65, 0x4B };
	private static final byte[] HANDSHAKE_CONF = { 0x69, (byte) 0xD3, (byte) 0xD2, 0x26 };
	private static final byte[] ACK = { 0x4D, 0x5A, (byte) 0x9A, (byte) 0xB4 };
	private static final byte[] NACK = { 0x2D, 0x59, 0x5A, (byte) 0xB2 };
	private static final int EEPROM_ADDR = 0x810000;

	private final InputStream in;
	private final OutputStream out;
	private final String imageFile;
	private final int garble;

	private boolean inSession = false;
	private int session = 0;
	private int records;
	private int dataRecords;
	private String header;
	private final Map<Integer, Byte> flash = new TreeMap<Integer, Byte>();
	private final Map<Integer, Byte> eeprom = new TreeMap<Integer, Byte>();

	public SerialBootloaderNode(InputStream in, OutputStream out, String imageFile, int garble) {
		this.in = in;
		this.out = out;
		this.imageFile = imageFile;
		this.garble = garble;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage: SerialBootloaderNode <pty path> [-o <flash image file>] [--garble <n>]");
			System.exit(2);
		}
		String imageFile = null;
		int garble = 0;
		for (int i = 1; i < args.length - 1; i++) {
			if ("-o".equals(args[i])) {
				imageFile = args[++i];
			} else if ("--garble".equals(args[i])) {
				garble = Integer.parseInt(args[++i]);
			}
		}
		SerialBootloaderNode node = new SerialBootloaderNode(new FileInputStream(args[0]),
				new FileOutputStream(args[0]), imageFile, garble);
		System.out.println("Serial bootloader node stand-in on " + args[0] + ", waiting for handshake");
		node.serve();
	}

	/**
	 * Reads until the input ends: outside a session only a handshake request is looked for; in a
	 * session a byte that is not 'S' goes to the handshake matcher, so a restarted host is answered.
	 */
	public void serve() throws IOException {
		int matched = 0;
		int b;
		while ((b = in.read()) >= 0) {
			if (inSession && matched == 0 && b == 'S') {
				readRecord();
				continue;
			}
			matched = (b & 0xFF) == (HANDSHAKE_REQ[matched] & 0xFF) ? matched + 1
					: ((b & 0xFF) == (HANDSHAKE_REQ[0] & 0xFF) ? 1 : 0);
			if (matched == HANDSHAKE_REQ.length) {
				matched = 0;
				startSession();
			}
		}
	}

	private void startSession() throws IOException {
		if (inSession) {
			System.out.println("Session " + session + " restarted by the host after " + records + " records");
		}
		session++;
		inSession = true;
		records = 0;
		dataRecords = 0;
		header = null;
		flash.clear();
		eeprom.clear();
		send(HANDSHAKE_CONF);
		System.out.println("Handshake, session " + session);
	}

	private void readRecord() throws IOException {
		int typeDigit = readByte();
		int count = readByte();
		byte[] body = new byte[count];
		for (int i = 0; i < count; i++) {
			body[i] = (byte) readByte();
		}
		records++;
		if (records == garble) {
			body[body.length / 2] ^= 0x10;
		}
		int addrLength = addrLength(typeDigit);
		int sum = count;
		for (int i = 0; i < count - 1; i++) {
			sum += body[i] & 0xFF;
		}
		if (addrLength < 0 || count < addrLength + 1 || (~sum & 0xFF) != (body[count - 1] & 0xFF)) {
			System.out.println("NACK record " + records + " S" + (char) typeDigit + " count " + count);
			send(NACK);
			return;
		}
		int address = 0;
		for (int i = 0; i < addrLength; i++) {
			address = (address << 8) | (body[i] & 0xFF);
		}
		byte[] data = Arrays.copyOfRange(body, addrLength, count - 1);
		send(ACK);
		switch (typeDigit) {
		case '0':
			header = new String(data, "ISO-8859-1");
			break;
		case '1':
		case '2':
		case '3':
			dataRecords++;
			for (int i = 0; i < data.length; i++) {
				if (address + i >= EEPROM_ADDR) {
					eeprom.put(address + i, data[i]);
				} else {
					flash.put(address + i, data[i]);
				}
			}
			break;
		case '7':
		case '8':
		case '9':
			report((char) typeDigit, address);
			inSession = false;
			break;
		default:
			break;
		}
	}

	private void report(char terminator, int entry) throws IOException {
		CRC32 crc = new CRC32();
		byte[] image = new byte[0];
		String range = "none";
		if (!flash.isEmpty()) {
			int low = ((TreeMap<Integer, Byte>) flash).firstKey();
			int high = ((TreeMap<Integer, Byte>) flash).lastKey();
			image = new byte[high - low + 1];
			Arrays.fill(image, (byte) 0xFF);
			for (Map.Entry<Integer, Byte> e : flash.entrySet()) {
				image[e.getKey() - low] = e.getValue();
			}
			crc.update(image);
			range = String.format("0x%06X-0x%06X", low, high);
		}
		int erased = 0;
		for (Byte value : eeprom.values()) {
			if (value == (byte) 0xFF) {
				erased++;
			}
		}
		System.out.println("Session " + session + " complete: records " + records + " (data " + dataRecords
				+ ", terminator S" + terminator + String.format(" entry 0x%X", entry) + "), header \""
				+ (header == null ? "" : header) + "\", flash bytes " + flash.size() + " at " + range
				+ String.format(", CRC32 0x%08X", crc.getValue()) + ", EEPROM bytes " + eeprom.size()
				+ ", EEPROM bytes erased " + erased);
		if (imageFile != null) {
			FileOutputStream file = new FileOutputStream(imageFile);
			try {
				file.write(image);
			} finally {
				file.close();
			}
		}
	}

	private static int addrLength(int typeDigit) {
		switch (typeDigit) {
		case '0':
		case '1':
		case '5':
		case '9':
			return 2;
		case '2':
		case '8':
			return 3;
		case '3':
		case '7':
			return 4;
		default:
			return -1;
		}
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("Port closed inside a record");
		}
		return b;
	}

	private void send(byte[] answer) throws IOException {
		out.write(answer);
		out.flush();
	}
}
