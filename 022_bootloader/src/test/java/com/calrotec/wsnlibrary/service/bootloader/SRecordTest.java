/*
 * Parses an S-record line with fillFromString and checks each part it yields, then rebuilds
 * records through the constructor and compares getBytes with the binary layout: ASCII "S" and type
 * digit, count byte, big-endian address, data, checksum. A second test feeds malformed lines and
 * expects one error code for each.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Parsing of S-record lines and their binary form as sent to the node.
 */
public class SRecordTest {

	@Test
	public void parsesLineAndSendsItInBinaryWithItsChecksum() {
		SRecord line = new SRecord();
		assertEquals(SRecordErrorCodes.NO_ERROR, line.fillFromString("S1061234010203AD"));
		assertEquals(SRecord.S1, line.getType());
		assertEquals(0x1234, line.getAddrValue());
		// The size is the count byte: two address bytes, three data bytes and the checksum.
		assertEquals(6, line.getSize());
		assertArrayEquals(new byte[] { 1, 2, 3 }, line.getData());

		SRecord sent = new SRecord(line.getType(), line.getSize(), line.getData(), line.getAddrValue());
		// The checksum is the ones' complement of the low byte of the sum of count, address and
		// data: 0x06+0x12+0x34+0x01+0x02+0x03 = 0x52, inverted 0xAD.
		assertArrayEquals(new byte[] { 'S', '1', 6, 0x12, 0x34, 1, 2, 3, (byte) 0xAD }, sent.getBytes());
		// a three-byte address is written big-endian
		sent = new SRecord(SRecord.S2, 5, new byte[] { 7 }, 0x810010);
		// Here 0x05+0x81+0x00+0x10+0x07 = 0x9D, inverted 0x62.
		assertArrayEquals(new byte[] { 'S', '2', 5, (byte) 0x81, 0x00, 0x10, 7, (byte) 0x62 }, sent.getBytes());
	}

	@Test
	public void reportsMalformedLines() {
		StringBuilder tooLong = new StringBuilder("S1");
		// Starts at 2 characters and adds 2 per pass, so it stops at 516 characters.
		while (tooLong.length() <= 514) {
			tooLong.append("00");
		}
		assertEquals(SRecordErrorCodes.LENGTH_SREC_ERROR, new SRecord().fillFromString(tooLong.toString()));
		assertEquals(SRecordErrorCodes.LENGTH_SREC_ERROR, new SRecord().fillFromString(""));
		// Fifteen characters, an odd count, cannot split into whole hex bytes.
		assertEquals(SRecordErrorCodes.PARITY_SREC_ERROR, new SRecord().fillFromString("S1061234010203A"));
		assertEquals(SRecordErrorCodes.TYPE_SREC_ERROR, new SRecord().fillFromString("S4061234010203AD"));
		// The count 05 does not match the six bytes that follow it.
		assertEquals(SRecordErrorCodes.BYTE_COUNT_SREC_ERROR, new SRecord().fillFromString("S1051234010203AD"));
	}
}
