/*
 * Text value. getSize reports the stored text length, not the size field. setSize instead fixes
 * how many bytes readFromByteBuffer consumes, and writeToByteBuffer emits the encoded text with no
 * length prefix.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

/**
 * Straight forward string value. 
 */
public class StringValue extends AbstractValue implements SizeDependedValue {

	private String value = "";
	/**
	 * Byte count for the next read. It starts at 0, so reading before setSize yields an empty
	 * string.
	 */
	private int size = 0;

	public StringValue() {
	}

	public StringValue(StringValue value) {
		this.value = value.value;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public Object clone() {
		return new StringValue(this);
	}

	@Override
	public int compareTo(Value o) {
		// Compares by text, so a StringValue "5" compares as 0 with an IntValue of 5, whose
		// toString is "5".
		return value.compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows compareTo, so the argument is cast to Value first.
		if (compareTo((Value) o) == 0)
			return true;
		return false;
	}

	@Override
	public void fireValue() {

	}

	@Override
	public int getSize() {
		return value.length();
	}

	@Override
	public String getType() {
		return "string";
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		byte[] array = new byte[size];
		buf.get(array);
		// new String(byte[]) decodes with the platform default charset.
		value = new String(array);
		return size;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		// getBytes encodes with the platform default charset and appends no terminator.
		buf.put(value.getBytes());
	}

	@Override
	public String toString(String format) {
		return value;
	}

}
