package com.calrotec.wsnlibrary.service.bootloader.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrotec.wsnlibrary.connection.usb.DFUFilter;
import com.calrotec.wsnlibrary.connection.usb.USBConnection;
import com.calrotec.wsnlibrary.connection.usb.USBConnectionFactory;
import com.calrotec.wsnlibrary.service.bootloader.FileReadableFirmware;
import com.calrotec.wsnlibrary.service.bootloader.Node;
import com.calrotec.wsnlibrary.stubs.usb.DfuNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Firmware upload over USB DFU through USBNode, against the DFU node stand-in (stubs/usb) that
 * takes the place of libusb-java on this test's class path.
 */
public class USBNodeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File firmware(int size) throws Exception {
		byte[] data = new byte[size];
		// Seeded with the size, so each size always gives the same content.
		new Random(size).nextBytes(data);
		File file = folder.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * As the bootloader window does: a device from the DFU device list, its connection opened,
	 * the node made by the producer, the file uploaded and waited for.
	 */
	private boolean upload(File file) throws Exception {
		USBConnectionFactory factory = new USBConnectionFactory();
		USBConnection connection = factory.createConnection(factory.getAvailableDevices(new DFUFilter()).get(0));
		connection.open();
		Node node = new USBNodeProducer().createNode(connection);
		node.updateFirmware(new FileReadableFirmware(file));
		boolean result = node.waitOperationComplete();
		// Progress is only required to reach 100 when the upload succeeded.
		if (result) {
			assertEquals(100, node.getProgress());
		}
		// Releases the device, so a second upload in the same test can open it again.
		node.close();
		return result;
	}

	@Test
	public void uploadsTheFileToTheNode() throws Exception {
		File file = firmware(1000);
		assertTrue(upload(file));
		assertArrayEquals(Files.readAllBytes(file.toPath()), DfuNode.get().getImage());
	}

	/**
	 * A block the node can't take leaves it in the DFU error state: the upload fails there, and
	 * the next upload clears the state first and goes through.
	 */
	@Test
	public void errorStateFailsTheUploadUntilCleared() throws Exception {
		File file = firmware(200);
		// Cleared in finally, so the second upload and other tests run without it.
		System.setProperty("dfu.flash", "150");
		try {
			assertFalse(upload(file));
		} finally {
			System.clearProperty("dfu.flash");
		}
		// Same device, still in the error state the failed upload left it in.
		assertTrue(upload(file));
		assertArrayEquals(Files.readAllBytes(file.toPath()), DfuNode.get().getImage());
	}

	@Test
	public void dividerGivesBlocksOfAtMostTheLengthThenAnEmptyOne() throws Exception {
		File file = firmware(150);
		FirmwareDivider divider = new FirmwareDivider(new FileReadableFirmware(file), 64);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// 150 = 64 + 64 + 22. The empty block that follows marks the end.
		for (int length : new int[] { 64, 64, 22, 0 }) {
			byte[] block = divider.getNextBytes();
			assertEquals(length, block.length);
			all.write(block);
		}
		assertArrayEquals(Files.readAllBytes(file.toPath()), all.toByteArray());
		// The divider's progress counts bytes, here 150, not a percentage.
		assertEquals(150, divider.getProgress());
	}
}
