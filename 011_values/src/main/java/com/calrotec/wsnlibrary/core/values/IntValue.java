/*
 * Signed 32-bit value held in an int. It is read and written as four bytes in the buffer's byte
 * order and compared numerically with any fix point value through its long form.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class IntValue extends AbstractFixPointValue {

	private int value;

	@Override
	public Object clone() {
		IntValue value = new IntValue();
		value.value = this.value;
		return value;
	}

	@Override
	public int hashCode() {
		return (int) getLongValue();
	}

	@Override
	public void setValue(String value) {
		// Integer.decode accepts decimal, 0x or # hex and leading-0 octal text, and throws
		// NumberFormatException outside the int range.
		this.value = Integer.decode(value);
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
		// Only another IntValue can be equal, even when compareTo would return 0.
		if (arg0 instanceof IntValue) {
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
		return "int32";
	}

	@Override
	public int getSize() {
		if (super.getSize() == 0) {
			return super.getSize();
		}
		return 4;
	}

	@Override
	public long getLongValue() {
		return value;
	}

	@Override
	public void setLongValue(long value) {
		// Masks to the low 32 bits and then casts, so 0xFFFFFFFF becomes -1.
		this.value = (int) (value & 0xffffffffL);
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		setLongValue(buf.getInt());
		return this.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		buf.putInt(value);
	}

}
