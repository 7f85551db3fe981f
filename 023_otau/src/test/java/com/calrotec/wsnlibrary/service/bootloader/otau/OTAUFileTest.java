/*
 * Converts small generated SREC files into upgrade images with fixed header values, then reads the
 * images back both by hand and through OTAUFile. The tests check that header fields survive a
 * round trip, the file size, and the block layout, in which an address gap starts a new block and
 * an erased EEPROM adds a block of 0xFF. They also check the trailing CRC8, computed over the
 * address space with gaps filled with 0xFF, save and save-as, and how load and conversion react to
 * broken input. A TemporaryFolder rule gives each test its own files.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade image as the image converter makes it from an SREC file and reads it back.
 */
public class OTAUFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One S-record line with three address bytes and a valid checksum. */
	static String record(String type, int address, byte[] data) {
		// The count is the data length plus three address bytes plus the checksum byte; the sum
		// covers the count, address and data bytes.
		int count = data.length + 4;
		int sum = count + (address >> 16 & 0xFF) + (address >> 8 & 0xFF) + (address & 0xFF);
		StringBuilder s = new StringBuilder(String.format("%s%02X%06X", type, count, address));
		for (byte b : data) {
			// For a negative byte, %02X prints its unsigned two-digit form, because the Formatter
			// adds 2^8 to negative Byte arguments.
			s.append(String.format("%02X", b));
			sum += b & 0xFF;
		}
		return s.append(String.format("%02X", ~sum & 0xFF)).toString();
	}

	static byte[] data(int length, int seed) {
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			// Each byte is the seed plus 7 times its index, cut to 8 bits.
			d[i] = (byte) (seed + 7 * i);
		}
		return d;
	}

	/** Writes S2 records for the given (address, data) pairs and an S8 terminator. */
	File srec(Object... parts) throws IOException {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// Arguments come in pairs of an Integer address and a byte[] of data; an odd count fails
		// on parts[i + 1].
		for (int i = 0; i < parts.length; i += 2) {
			w.write(record("S2", (Integer) parts[i], (byte[]) parts[i + 1]) + "\n");
		}
		w.write(record("S8", 0, new byte[0]) + "\n");
		w.close();
		return f;
	}

	/** Converts as ImageConverterView's Convert does: a new file, the header fields, then the conversion. */
	static OTAUFile convert(File srec, File target, int eepromSize) {
		OTAUFile file = new OTAUFile();
		file.setManufacturerID((short) 0x1234);
		file.setImageType((short) 0x0005);
		file.setAppRelease((byte) 0x0A);
		file.setAppBuild((byte) 0x10);
		file.setStackRelease((byte) 0x02);
		file.setStackBuild((byte) 0xFE);
		file.setHeaderString("blink test");
		// The tests pass -1 to get no EEPROM block, or a positive size to add an erased block of
		// that many bytes.
		file.convertDataFromSrec(srec.getAbsolutePath(), target.getAbsolutePath(), eepromSize);
		return file;
	}

	/** The blocks of an image file as {address, size} pairs, and its last (CRC) byte in crc[0]. */
	static List<int[]> blocks(byte[] image, int[] crc) {
		ByteBuffer b = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
		// The short at offset 6 is used as the header length, so reading continues right after the
		// header.
		b.position(b.getShort(6));
		// Skips the tag's 2-byte identifier; the 4-byte length after it spans the blocks and the
		// CRC byte.
		b.getShort();
		int length = b.getInt();
		// end points at the final byte, the CRC, so the loop stops before reaching it.
		int end = b.position() + length - 1;
		List<int[]> blocks = new ArrayList<int[]>();
		while (b.position() < end) {
			// Each block starts with a 4-byte address and a 4-byte size, followed by that many
			// data bytes.
			int[] block = { b.getInt(), b.getInt() };
			b.position(b.position() + block[1]);
			blocks.add(block);
		}
		crc[0] = image[end] & 0xFF;
		return blocks;
	}

	@Test
	public void convertThenOpenGivesTheHeaderAndBlocks() throws IOException {
		File target = tmp.newFile("app.zigbee");
		// The second record starts at 0x28, which is 40, right after the 40 bytes of the first, so
		// both land in one 64-byte block.
		OTAUFile converted = convert(srec(0x0000, data(40, 1), 0x0028, data(24, 2)), target, -1);

		OTAUFile opened = new OTAUFile();
		opened.load(target.getAbsolutePath());
		assertEquals(0x1234, opened.getManufacturerId());
		assertEquals(0x0005, opened.getImageType());
		assertEquals(0x0A, opened.getAppRelease());
		assertEquals(0x10, opened.getAppBuild());
		assertEquals(0x02, opened.getStackRelease());
		assertEquals((byte) 0xFE, opened.getStackBuild());
		assertEquals("blink test", new String(opened.getHeaderString()).trim());
		// sizes: 56-byte header, 6-byte tag, one 8-byte block header, 64 data bytes, 1 CRC byte
		assertEquals(56 + 6 + 8 + 64 + 1, target.length());
		assertEquals(target.length(), opened.getTotalSize());
		assertEquals(converted.getTotalSize(), opened.getTotalSize());

		byte[] image = Files.readAllBytes(target.toPath());
		byte[] payload = new byte[64];
		System.arraycopy(image, 56 + 6 + 8, payload, 0, 64);
		byte[] expected = new byte[64];
		System.arraycopy(data(40, 1), 0, expected, 0, 40);
		System.arraycopy(data(24, 2), 0, expected, 40, 24);
		assertArrayEquals(expected, payload);
		byte[] block = new byte[10];
		// Offset 70 is the first payload byte, after the header, the tag and the block header.
		assertEquals(10, opened.getBlock(block, 56 + 6 + 8, 10));
		assertEquals(expected[0], block[0]);
	}

	@Test
	public void blocksSplitAtAddressGapsAndEepromIsFilled() throws IOException {
		File target = tmp.newFile();
		// 0x0000 plus 16 reaches 0x0010, so the first two records merge into 32 bytes; 0x0100 lies
		// past 0x0020 and starts a second block.
		convert(srec(0x0000, data(16, 1), 0x0010, data(16, 2), 0x0100, data(8, 3)), target, 20);
		int[] crc = new int[1];
		List<int[]> blocks = blocks(Files.readAllBytes(target.toPath()), crc);
		assertEquals(3, blocks.size());
		assertArrayEquals(new int[] { 0x0000, 32 }, blocks.get(0));
		assertArrayEquals(new int[] { 0x0100, 8 }, blocks.get(1));
		// the erased EEPROM: eepromSize bytes of 0xFF at 0x810000
		assertArrayEquals(new int[] { 0x810000, 20 }, blocks.get(2));
		byte[] image = Files.readAllBytes(target.toPath());
		// The 20 bytes just before the CRC byte are the EEPROM fill.
		for (int i = image.length - 21; i < image.length - 1; i++) {
			assertEquals((byte) 0xFF, image[i]);
		}

		// without erase there is no EEPROM block
		convert(srec(0x0000, data(16, 1)), target, -1);
		assertEquals(1, blocks(Files.readAllBytes(target.toPath()), crc).size());
	}

	@Test
	public void crcRunsOverTheAddressSpaceWithGapsAsFF() throws IOException {
		// the polynomial 0x07 check value: "123456789" from 0 gives 0xF4
		byte crc = 0;
		for (byte b : "123456789".getBytes()) {
			crc = CRC8.calcCRC(b, crc);
		}
		assertEquals((byte) 0xF4, crc);
		// A count of 0 or below leaves the CRC unchanged, and a count of 2 equals feeding 0xFF
		// twice.
		assertEquals(crc, CRC8.calcCRC(crc, (byte) 0xFF, 0));
		assertEquals(crc, CRC8.calcCRC(crc, (byte) 0xFF, -3));
		assertEquals(CRC8.calcCRC((byte) 0xFF, CRC8.calcCRC((byte) 0xFF, crc)), CRC8.calcCRC(crc, (byte) 0xFF, 2));

		File target = tmp.newFile();
		convert(srec(0x0004, data(3, 1), 0x0009, data(2, 2)), target, -1);
		// the address space from -1: fill up to 0x0004, data, fill 0x0007..0x0008, data
		byte expected = (byte) 0xFF;
		// Starting from 0xFF, five fill bytes cover addresses -1 to 3 before the first data at
		// 0x0004.
		expected = CRC8.calcCRC(expected, (byte) 0xFF, 5);
		for (byte b : data(3, 1)) {
			expected = CRC8.calcCRC(b, expected);
		}
		// The data at 4 to 6 ends at 7, so addresses 7 and 8 give two fill bytes before the data
		// at 9.
		expected = CRC8.calcCRC(expected, (byte) 0xFF, 2);
		for (byte b : data(2, 2)) {
			expected = CRC8.calcCRC(b, expected);
		}
		int[] stored = new int[1];
		blocks(Files.readAllBytes(target.toPath()), stored);
		assertEquals(expected & 0xFF, stored[0]);
	}

	@Test
	public void saveAsAndSaveKeepTheDataAndWriteTheEditedHeader() throws IOException {
		File target = tmp.newFile("a.zigbee");
		convert(srec(0x0000, data(30, 5)), target, -1);
		byte[] original = Files.readAllBytes(target.toPath());

		OTAUFile file = new OTAUFile();
		file.load(target.getAbsolutePath());
		File copy = new File(tmp.getRoot(), "b.zigbee");
		file.save(copy.getAbsolutePath());
		assertArrayEquals(original, Files.readAllBytes(copy.toPath()));

		file.setAppBuild((byte) 0x11);
		file.save(target.getAbsolutePath());
		byte[] saved = Files.readAllBytes(target.toPath());
		// Offset 15 holds the app build; once it is patched back the files must be identical, so
		// nothing else changed.
		assertEquals(0x11, saved[15]);
		saved[15] = original[15];
		assertArrayEquals(original, saved);
	}

	@Test
	public void aConversionThatFailsSaysSo() throws IOException {
		File srec = tmp.newFile("broken.srec");
		// The line starts with S2 but carries no valid hex count or address, so conversion must
		// throw.
		Files.write(srec.toPath(), "S2 not a record\n".getBytes());
		try {
			convert(srec, tmp.newFile("broken.zigbee"), -1);
			fail("a broken SREC file was converted");
		} catch (OTAUException expected) {
		}
	}

	@Test
	public void loadOfADamagedFileKeepsTheDefaultHeader() throws IOException {
		File target = tmp.newFile();
		convert(srec(0x0000, data(30, 5)), target, -1);
		RandomAccessFile raf = new RandomAccessFile(target, "rw");
		// Overwrites the first byte of the file with 0x00.
		raf.write(0x00);
		raf.close();

		OTAUFile file = new OTAUFile();
		file.load(target.getAbsolutePath());
		// The damaged header is not taken: the defaults stay, and the object can still be saved.
		assertEquals(OTAUFile.CALROTEC_ID, file.getManufacturerId());
		assertEquals(0, file.getAppRelease());
		assertTrue(file.isSavable());

		file = new OTAUFile();
		file.load(new File(tmp.getRoot(), "missing.zigbee").getAbsolutePath());
		// A file that does not exist leaves the object not savable.
		assertFalse(file.isSavable());
	}
}
