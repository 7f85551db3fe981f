/*
 * Unsigned 24-bit value held in the low bits of an int. It moves as exactly three buffer bytes,
 * assembled by hand because ByteBuffer has no 3-byte accessor, and their order follows the
 * buffer's byte order. The text form shows six hex digits, and comparison is numeric against any
 * fix point value.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UInt24Value extends AbstractFixPointValue {

	private int value = 0;

	@Override
	public Object clone() {
		UInt24Value value = new UInt24Value();
		value.value = this.value;
		return value;
	}

	@Override
	public int hashCode() {
		return (int) getLongValue();
	}

	@Override
	public void setValue(String value) {
		// Keeps only the low 24 bits: "0x1234567" stores 0x234567.
		this.value = (0x00FFFFFF & Integer.decode(value));
	}

	@Override
	public int compareTo(Value arg0) {
		if (arg0 instanceof FixPointValue)
			return Long.valueOf(getLongValue()).compareTo(Long.valueOf(((FixPointValue) arg0).getLongValue()));
		return 0;
	}

	@Override
	public boolean equals(Object arg0) {
		if (arg0 == null) {
			return false;
		}
		boolean retValue = false;
		// Only another UInt24Value can be equal, even when compareTo would return 0.
		if (arg0 instanceof UInt24Value) {
			if (((FixPointValue) arg0).getLongValue() == getLongValue()) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		return String.format("0x%06X", value);
	}

	@Override
	public String getType() {
		return "uint24";
	}

	@Override
	public int getSize() {
		if (super.getSize() == 0) {
			return super.getSize();
		}
		return 3;
	}

	@Override
	public long getLongValue() {
		return (long) value;
	}

	@Override
	public void setLongValue(long value) {
		this.value = ((int) value) & 0x00FFFFFF;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		byte[] array = new byte[3];
		buf.get(array);
		int tmp = 0;
		// Little endian takes the bytes last to first, so the first byte lands lowest. Bytes 01 02
		// 03 give 0x030201 here and 0x010203 in big endian.
		if (buf.order() == ByteOrder.LITTLE_ENDIAN) {
			for (int i = 0; i < array.length; i++) {
				// Masking with 0xff keeps a negative byte's sign bits from filling the upper bits
				// of tmp.
				tmp = (tmp << 8) | (0xff & array[array.length - i - 1]);
			}
		} else {
			for (int i = 0; i < array.length; i++) {
				tmp = (tmp << 8) | (0xff & array[i]);
			}
		}
		setLongValue(tmp);
		return this.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		int tmp = value;
		if (buf.order() == ByteOrder.LITTLE_ENDIAN) {
			// Little endian writes the lowest byte first and shifts right after each one, so
			// 0x010203 becomes 03 02 01.
			for (int i = 0; i < getSize(); i++) {
				buf.put((byte) (tmp & 0x000000FF));
				tmp = tmp >> 8;
			}
		} else {
			for (int i = 0; i < getSize(); i++) {
				// Big endian takes bits 16..23 on each pass and then shifts left, so 0x010203 is
				// written as 01 02 03.
				buf.put((byte) ((tmp & 0x00FF0000) >> 16));
				tmp = tmp << 8;
			}
		}
	}

}
