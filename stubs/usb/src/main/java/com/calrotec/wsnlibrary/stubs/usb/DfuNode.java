package com.calrotec.wsnlibrary.stubs.usb;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Stand-in for a USB DFU node: no USB device can be attached to these machines, so this plays the
 * one device behind the stand-in <code>ch.ntb.usb</code> classes of this jar, which take the
 * place of Debian's libusb.jar: <code>java -cp stub-usb-1.0.0.jar:launcher.jar
 * com.calrotec.wsnlibrary.launcher.Launcher ...</code>.
 * <p>
 * It starts in application mode (a vendor interface 0 and a DFU run-time interface 1). A DETACH
 * followed by a USB reset within the detach timeout brings it back in DFU mode (one DFU interface
 * 0, another product id and device file name); any other reset brings it back in application
 * mode. In DFU mode it takes DNLOAD blocks in block-number order and keeps them, answers GETSTATUS
 * with download-busy and a poll timeout computed from the block length, then download-idle once
 * that time has passed (asked earlier, it stalls as a busy device does), and after the zero-length
 * DNLOAD goes through manifest back to DFU idle, printing what it received: bytes, blocks, block
 * numbers and CRC32. A stalled request, a block out of order or beyond the flash leaves it in the
 * DFU error state with its status until CLRSTATUS.
 * <p>
 * System properties: <code>dfu.flash</code> flash size in bytes (default 262144),
 * <code>dfu.image</code> file the received image is written to at each manifest.
 */
public class DfuNode {

	public static final int VENDOR_ID = 0x1209;
	public static final int APP_PRODUCT_ID = 0x0001;
	public static final int DFU_PRODUCT_ID = 0x0002;
	public static final int STRING_MANUFACTURER = 1;
	public static final int STRING_PRODUCT = 2;
	public static final int STRING_SERIAL = 3;

	private static final int DETACH = 0;
	private static final int DNLOAD = 1;
	private static final int GETSTATUS = 3;
	private static final int CLRSTATUS = 4;

	private static final int APP_IDLE = 0;
	private static final int APP_DETACH = 1;
	private static final int DFU_IDLE = 2;
	private static final int DNLOAD_SYNC = 3;
	private static final int DNBUSY = 4;
	private static final int DNLOAD_IDLE = 5;
	private static final int MANIFEST_SYNC = 6;
	private static final int MANIFEST = 7;
	private static final int DFU_ERROR = 10;

	private static final int OK = 0x00;
	private static final int ERR_ADDRESS = 0x08;
	private static final int ERR_STALLEDPKT = 0x0F;

	private static final int EPIPE = 32;

	private static final DfuNode NODE = new DfuNode();

	private int devnum = 2;
	private boolean dfuMode = false;
	private int state = APP_IDLE;
	private int status = OK;
	private long since;
	private int timeout;
	private ByteArrayOutputStream download = new ByteArrayOutputStream();
	private int blocks;
	private int firstBlock;
	private int nextBlock;
	private byte[] image = new byte[0];

	/**
	 * The one emulated device.
	 */
	public static DfuNode get() {
		return NODE;
	}

	/**
	 * Device number of the present enumeration; each reset enumerates the node anew.
	 */
	public synchronized int getDevnum() {
		return devnum;
	}

	public synchronized int getProductId() {
		return dfuMode ? DFU_PRODUCT_ID : APP_PRODUCT_ID;
	}

	public synchronized int getInterfaceCount() {
		return dfuMode ? 1 : 2;
	}

	public synchronized int getDfuInterface() {
		return dfuMode ? 0 : 1;
	}

	public synchronized String getString(int index) {
		switch (index) {
		case STRING_MANUFACTURER:
			return "Stand-in";
		case STRING_PRODUCT:
			return dfuMode ? "DFU node (DFU mode)" : "DFU node";
		case STRING_SERIAL:
			return "0001";
		default:
			return null;
		}
	}

	/**
	 * The image taken at the last manifest.
	 */
	public synchronized byte[] getImage() {
		return image.clone();
	}

	/**
	 * USB reset: DFU mode if it comes within the timeout of a DETACH, application mode otherwise.
	 */
	public synchronized void reset() {
		dfuMode = (state == APP_DETACH && !passed(timeout));
		state = dfuMode ? DFU_IDLE : APP_IDLE;
		status = OK;
		devnum++;
		log("reset, enumerates as device " + String.format("%03d", devnum) + " in "
				+ (dfuMode ? "DFU" : "application") + " mode");
	}

	/**
	 * A DFU class request to the DFU interface; returns the bytes transferred or a negative errno.
	 */
	public synchronized int request(int requestType, int request, int value, byte[] data, int length) {
		boolean in = (requestType & 0x80) != 0;
		if (in && request == GETSTATUS) {
			return getStatus(data, length);
		}
		// Every IN request but GETSTATUS stalls here, so GETSTATE and UPLOAD, which DFU 1.1
		// defines, put the DFU-mode node in the error state instead of being answered.
		if (in) {
			return stall();
		}
		if (!dfuMode) {
			if (request == DETACH && state == APP_IDLE) {
				state = APP_DETACH;
				since = System.nanoTime();
				timeout = value;
				log("detach, waits " + value + " ms for a reset");
				return 0;
			}
			return stall();
		}
		if (request == DNLOAD) {
			return download(value, data, length);
		}
		if (request == CLRSTATUS && state == DFU_ERROR) {
			state = DFU_IDLE;
			status = OK;
			return 0;
		}
		// ABORT, which DFU 1.1 answers from the idle states by going back to DFU idle, stalls here
		// into the error state like any other request.
		return stall();
	}

	private int download(int block, byte[] data, int length) {
		if (state == DFU_IDLE && length > 0) {
			download.reset();
			blocks = 0;
			firstBlock = block;
			nextBlock = block;
		} else if (state == DNLOAD_IDLE && length == 0) {
			state = MANIFEST_SYNC;
			return 0;
		} else if (state != DNLOAD_IDLE || length == 0) {
			return stall();
		}
		if (block != nextBlock || download.size() + length > Integer.getInteger("dfu.flash", 262144)) {
			log("block " + block + " (" + length + " bytes) out of order or beyond the flash");
			state = DFU_ERROR;
			status = ERR_ADDRESS;
			return length;
		}
		download.write(data, 0, length);
		blocks++;
		nextBlock = (block + 1) & 0xFFFF;
		// programming time: 1 ms and 1 ms per 16 bytes
		timeout = 1 + length / 16;
		state = DNLOAD_SYNC;
		return length;
	}

	private int getStatus(byte[] data, int length) {
		if (length < 6) {
			return stall();
		}
		int poll = 0;
		switch (state) {
		case APP_DETACH:
			if (passed(timeout)) {
				state = APP_IDLE;
			}
			break;
		case DNLOAD_SYNC:
			state = DNBUSY;
			since = System.nanoTime();
			poll = timeout;
			break;
		case DNBUSY:
			if (!passed(timeout)) {
				log("status asked while busy programming");
				return stall();
			}
			state = DNLOAD_IDLE;
			break;
		case MANIFEST_SYNC:
			state = MANIFEST;
			since = System.nanoTime();
			timeout = 10 + download.size() / 1024;
			poll = timeout;
			break;
		case MANIFEST:
			if (passed(timeout)) {
				manifest();
				state = DFU_IDLE;
			}
			break;
		default:
			break;
		}
		data[0] = (byte) status;
		data[1] = (byte) poll;
		data[2] = (byte) (poll >> 8);
		data[3] = (byte) (poll >> 16);
		data[4] = (byte) state;
		data[5] = 0;
		return 6;
	}

	private void manifest() {
		image = download.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(image);
		String file = System.getProperty("dfu.image");
		log("manifest: received " + image.length + " bytes in " + blocks + " blocks (block numbers "
				+ firstBlock + ".." + ((nextBlock - 1) & 0xFFFF) + "), CRC32 "
				+ String.format("%08x", crc.getValue()) + ((file != null) ? ", written to " + file : ""));
		if (file != null) {
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(image);
			} catch (IOException e) {
				log("can't write " + file + ": " + e.getMessage());
			}
		}
	}

	/**
	 * A request the state doesn't take: the DFU error state in DFU mode, a stall in any mode.
	 */
	private int stall() {
		if (dfuMode) {
			state = DFU_ERROR;
			status = ERR_STALLEDPKT;
		}
		return -EPIPE;
	}

	/**
	 * True when the given milliseconds have passed since the last timed step (1 ms slack for the
	 * host's clock).
	 */
	private boolean passed(int millis) {
		return System.nanoTime() - since >= (millis - 1) * 1000000L;
	}

	private void log(String message) {
		System.out.println("[DFU node stand-in] " + message);
	}
}
