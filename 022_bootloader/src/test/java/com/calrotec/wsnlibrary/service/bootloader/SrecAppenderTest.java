/*
 * Builds S-record text in memory and checks how SrecAppender hands it out. Contiguous data lines
 * are merged and cut again into records of at most 120 data bytes, and an address gap starts a new
 * record. With EEPROM erase on, the EEPROM records are replaced by 0xFF fill up to the configured
 * size. Each record is checked for type, address, data, count byte and checksum, and the last case
 * also checks that reset restarts the sequence from the first record.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Re-chunking of the source records to the appender's record size, and the EEPROM fill.
 */
public class SrecAppenderTest {

	/**
	 * 300 bytes of a varying pattern, so a slice taken from the wrong place shows up in the
	 * comparisons.
	 */
	static final byte[] DATA = new byte[300];
	static {
		for (int i = 0; i < DATA.length; i++) {
			DATA[i] = (byte) (i * 7 + 3);
		}
	}

	/** One text line of type S&lt;digit&gt; with its count and checksum. */
	static String line(int digit, int addrLength, int address, byte[] data) {
		// The count covers the address bytes, the data and the checksum byte; for example, a
		// 32-byte S1 line gives 2 + 32 + 1 = 35, written as 23.
		int count = addrLength + data.length + 1;
		int sum = count;
		StringBuilder text = new StringBuilder(String.format("S%d%02X", digit, count));
		// Address bytes are written most significant first.
		for (int i = addrLength - 1; i >= 0; i--) {
			sum += (address >> (8 * i)) & 0xFF;
			text.append(String.format("%02X", (address >> (8 * i)) & 0xFF));
		}
		for (byte b : data) {
			sum += b & 0xFF;
			text.append(String.format("%02X", b & 0xFF));
		}
		// The checksum is the low byte of the ones' complement of the sum of the count, address
		// and data bytes.
		return text.append(String.format("%02X", ~sum & 0xFF)).append('\n').toString();
	}

	/** S0, the 300 bytes in 32-byte S1 lines from 0, then 16 bytes at 0x200 and S9. */
	static String s1File() {
		StringBuilder file = new StringBuilder(line(0, 2, 0, "demo".getBytes()));
		// Ten lines at 0, 32 and so on up to 288; the last one carries only 12 bytes.
		for (int a = 0; a < DATA.length; a += 32) {
			file.append(line(1, 2, a, Arrays.copyOfRange(DATA, a, Math.min(a + 32, DATA.length))));
		}
		// 0x200 lies past the end of the data at 300 (0x12C), so these 16 bytes are not contiguous
		// with the rest.
		file.append(line(1, 2, 0x200, Arrays.copyOf(DATA, 16)));
		return file.append(line(9, 2, 0, new byte[0])).toString();
	}

	private static void assertRecord(SRecord record, short type, int address, byte[] data) {
		assertEquals(type, record.getType());
		assertEquals(address, record.getAddrValue());
		assertArrayEquals(data, record.getData());
		byte[] bytes = record.getBytes();
		int addrLength = record.getAddrLength(type);
		// bytes[2] is the count; the first two bytes stay outside both the count and the checksum.
		assertEquals(addrLength + data.length + 1, bytes[2] & 0xFF);
		int sum = 0;
		for (int i = 2; i < bytes.length - 1; i++) {
			sum += bytes[i] & 0xFF;
		}
		assertEquals(~sum & 0xFF, bytes[bytes.length - 1] & 0xFF);
	}

	@Test
	public void joinsContiguousLinesIntoRecordsOfItsSizeAndSplitsAtGaps() throws Exception {
		SrecAppender appender = new SrecAppender(new StringReader(s1File()));
		assertRecord(appender.getRecord(), SRecord.S0, 0, "demo".getBytes());
		// The ten source lines are joined and cut again at 120 bytes: 0 to 120, 120 to 240, then
		// the last 60.
		assertRecord(appender.getRecord(), SRecord.S1, 0, Arrays.copyOfRange(DATA, 0, 120));
		assertRecord(appender.getRecord(), SRecord.S1, 120, Arrays.copyOfRange(DATA, 120, 240));
		assertRecord(appender.getRecord(), SRecord.S1, 240, Arrays.copyOfRange(DATA, 240, 300));
		// The gap before 0x200 ends the merged run, so these 16 bytes form a record of their own.
		assertRecord(appender.getRecord(), SRecord.S1, 0x200, Arrays.copyOf(DATA, 16));
		assertRecord(appender.getRecord(), SRecord.S9, 0, new byte[0]);
		assertNull(appender.getRecord());
	}

	@Test
	public void replacesEepromRecordsWithFillUpToTheErasedSize() throws Exception {
		String file = line(0, 2, 0, "demo".getBytes()) + line(2, 3, 0x1000, Arrays.copyOf(DATA, 32))
				+ line(2, 3, 0x810000, Arrays.copyOf(DATA, 16)) + line(8, 3, 0, new byte[0]);
		SrecAppender appender = new SrecAppender(new StringReader(file));
		appender.setEraseEeprom(true);
		// With erase on and a size of 250, the 16 bytes at 0x810000 are dropped and replaced by
		// 250 fill bytes in chunks of 120, 120 and 10.
		appender.setEepromSize(250);
		byte[] fill = new byte[120];
		Arrays.fill(fill, (byte) 0xFF);
		assertRecord(appender.getRecord(), SRecord.S0, 0, "demo".getBytes());
		assertRecord(appender.getRecord(), SRecord.S2, 0x1000, Arrays.copyOf(DATA, 32));
		assertRecord(appender.getRecord(), SRecord.S2, 0x810000, fill);
		// 0x810078 and 0x8100F0 are 0x810000 plus 120 and plus 240.
		assertRecord(appender.getRecord(), SRecord.S2, 0x810078, fill);
		assertRecord(appender.getRecord(), SRecord.S2, 0x8100F0, Arrays.copyOf(fill, 10));
		assertRecord(appender.getRecord(), SRecord.S8, 0, new byte[0]);
		assertNull(appender.getRecord());

		// without the erase the EEPROM contents of the file are sent as they are
		appender = new SrecAppender(new StringReader(file));
		// Skips the S0 record and the record at 0x1000.
		appender.getRecord();
		appender.getRecord();
		assertRecord(appender.getRecord(), SRecord.S2, 0x810000, Arrays.copyOf(DATA, 16));

		// an upload restarted during the fill sends the file and the whole fill again
		File srec = File.createTempFile("eeprom", ".srec");
		srec.deleteOnExit();
		Files.write(srec.toPath(), file.getBytes());
		appender = new FirmwareSrecAppender(new FileReadableFirmware(srec));
		appender.setEraseEeprom(true);
		appender.setEepromSize(250);
		// Stops inside the fill, right after its first chunk.
		for (int i = 0; i < 3; i++)
			appender.getRecord();
		// After reset the file is read again from its start, and the fill begins again at 0x810000
		// rather than where it stopped.
		appender.reset();
		assertRecord(appender.getRecord(), SRecord.S0, 0, "demo".getBytes());
		assertRecord(appender.getRecord(), SRecord.S2, 0x1000, Arrays.copyOf(DATA, 32));
		assertRecord(appender.getRecord(), SRecord.S2, 0x810000, fill);
	}
}
