/*
 * Unsigned 32-bit value held in a long so that 0..4294967295 stay positive. It is read and written
 * as one buffer int in the buffer's byte order, shown as eight hex digits, and compared
 * numerically with any fix point value.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class UIntValue extends AbstractFixPointValue {

	private long value = 0;
	
	@Override
	public Object clone() {
		UIntValue value = new UIntValue();
		value.value = this.value;
		return value;
	}

	@Override
	public int hashCode() {
		return (int) getLongValue();
	}

	@Override
	public void setValue(String value) {
		// Long.decode followed by a 32-bit mask: "-1" stores 0xFFFFFFFF and "4294967296" stores 0.
		this.value = (0x00000000FFFFFFFFL & Long.decode(value));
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
		// Only another UIntValue can be equal, even when compareTo would return 0.
		if (arg0 instanceof UIntValue) {
			if (((FixPointValue) arg0).getLongValue() == getLongValue()) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		return String.format("0x%08X", value);
	}

	@Override
	public String getType() {
		return "uint32";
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
		if (value < 0) {
			// A signed int read as -1 becomes 4294967295 before masking.
			value += 0x100000000L;
		}
		this.value = value & 0xFFFFFFFFL;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		setLongValue((long) buf.getInt());
		return this.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		// The int cast keeps the low 32 bits, so 4294967295 goes out as the bit pattern of -1.
		buf.putInt((int) getLongValue());
	}

}
