package com.calrotec.wsnlibrary.service.bootloader.otau;

/**
 * 8-bit CRC of an upgrade image, polynomial x^8 + x^2 + x + 1 (0x07), most significant bit first,
 * no final XOR; OTAUFile seeds it with 0xFF and counts address gaps as 0xFF bytes.
 */
public class CRC8 {

	private static final int POLYNOMIAL = 0x07;

	/**
	 * Feeds fill into crc count times; a count of 0 or less leaves crc as it is.
	 */
	public static byte calcCRC(byte crc, byte fill, int count) {
		for (int i = 0; i < count; i++) {
			crc = calcCRC(fill, crc);
		}
		return crc;
	}

	/**
	 * Note the argument order, data then crc, which is the reverse of the count overload.
	 */
	public static byte calcCRC(byte data, byte crc) {
		// The byte is XORed in before shifting; the mask undoes the sign extension of negative
		// bytes.
		int c = (crc ^ data) & 0xFF;
		for (int bit = 0; bit < 8; bit++) {
			c = ((c & 0x80) != 0) ? ((c << 1) ^ POLYNOMIAL) & 0xFF : (c << 1) & 0xFF;
		}
		return (byte) c;
	}
}
