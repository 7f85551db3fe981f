/*
 * Signed 8-bit value stored as a byte. It is read and written as one buffer byte and compared
 * numerically with any fix point value through its long form.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class ByteValue extends AbstractFixPointValue {

	byte value;

	@Override
	public void setValue(String value) {
		// Byte.decode accepts decimal, 0x or # hex and leading-0 octal text, and throws
		// NumberFormatException outside -128..127.
		this.value = Byte.decode(value);
	}

	public byte getByteValue() {
		return value;
	}

	@Override
	public int compareTo(Value arg0) {
		// Arguments that are not fix point values compare as equal (0).
		if (arg0 instanceof FixPointValue)
			return Long.valueOf(getLongValue()).compareTo(Long.valueOf(((FixPointValue) arg0).getLongValue()));
		return 0;
	}

	@Override
	public int hashCode() {
		return (int) getLongValue();
	}

	@Override
	public Object clone() {
		ByteValue value = new ByteValue();
		value.value = this.value;
		return value;
	}

	@Override
	public boolean equals(Object arg0) {
		if (arg0 == null) {
			return false;
		}
		boolean retValue = false;
		// Equality needs the same class, so an IntValue with the same number is not equal even
		// though compareTo returns 0.
		if (arg0 instanceof ByteValue) {
			if (((FixPointValue) arg0).getLongValue() == getLongValue()) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		return String.format("%d", value);
	}

	@Override
	public String getType() {
		return "int8";
	}

	@Override
	public int getSize() {
		if (super.getSize() == 0) {
			return super.getSize();
		}
		return 1;
	}

	@Override
	public long getLongValue() {
		return value;
	}

	@Override
	public void setLongValue(long value) {
		// Keeps the low 8 bits and casts to byte: 200 becomes -56.
		this.value = (byte) (value & 0xFF);
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		setLongValue((long) buf.get());
		return getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		buf.put(value);
	}

}
