/*
 * Unsigned 8-bit value kept in a short so that 0..255 stay positive. One buffer byte is read and
 * written, the text form is 0xNN hex, and comparison is numeric against any fix point value.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class UByteValue extends AbstractFixPointValue {

	private short value;

	@Override
	public Object clone() {
		UByteValue value = new UByteValue();
		value.value = this.value;
		return value;
	}

	@Override
	public void setValue(String value) {
		// Decodes as a short and keeps the low byte: "300" stores 44 and "-1" stores 255.
		this.value = (short) (0xff & Short.decode(value));
	}

	@Override
	public int compareTo(Value arg0) {
		if (arg0 instanceof FixPointValue)
			return Long.valueOf(getLongValue()).compareTo(Long.valueOf(((FixPointValue) arg0).getLongValue()));
		return 0;
	}
	
	@Override
	public int hashCode() {
		return (int) getLongValue();
	}

	@Override
	public boolean equals(Object arg0) {
		if (arg0 == null) {
			return false;
		}
		boolean retValue = false;
		if (arg0 instanceof UByteValue) {
			// Only another UByteValue can be equal, even when compareTo would return 0.
			if (((FixPointValue) arg0).getLongValue() == getLongValue()) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		return String.format("0x%02X", value);
	}

	@Override
	public String getType() {
		return "uint8";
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
		// Adding 0x100 turns a signed byte read as -1 into 255 before masking.
		if (value < 0) {
			value += 0x100;
		}
		this.value = (short) (value & 0xFF);
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		setLongValue((long) buf.get());
		return this.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		// The byte cast keeps the low 8 bits: 255 is written as 0xFF.
		buf.put((byte) getLongValue());
	}

}
