/*
 * Keeps an unsigned 16-bit number in an int from 0 to 65535, and converts it to and from text and
 * two-byte buffer fields. Each input path keeps only the low 16 bits, so a negative short read
 * from a buffer and a decoded "-1" both become 65535.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class UShortValue extends AbstractFixPointValue {

	private int value;

	public UShortValue() {
		super();
	}

	public int hashCode() {
		return (int)getLongValue();
	}

	public Object clone() {
		UShortValue ret = new UShortValue();
		ret.value = value;
		return ret;
	}

	public void setValue(String newValue) {
		value = 0xffff & Integer.decode(newValue).intValue();
	}

	public int compareTo(Value o) {
		if (o instanceof FixPointValue) {
			return Long.valueOf(getLongValue()).compareTo(((FixPointValue)o).getLongValue());
		}
		return 0;
	}

	public boolean equals(Object obj) {
		if (obj == null){
			return false;
		}
		if (obj instanceof UShortValue && ((FixPointValue)obj).getLongValue() == getLongValue())
			return true;
		return false;
	}

	public String toString() {
		return String.format("0x%04X", value);
	}

	public String getType() {
		return "uint16";
	}

	/**
	 * A size of 0 from the superclass is passed on; otherwise the value takes two bytes.
	 */
	public int getSize() {
		if (super.getSize() == 0)
			return super.getSize();
		return 2;
	}

	public long getLongValue() {
		return value;
	}

	public void setLongValue(long value) {
		if (value < 0)
			value += 65536;
		this.value = (int)(value & 0x000000000000ffffL);
	}

	public int readFromByteBuffer(ByteBuffer bb) {
		setLongValue(bb.getShort());
		return getSize();
	}

	public void writeToByteBuffer(ByteBuffer bb) {
		bb.putShort((short) value);
	}

}
