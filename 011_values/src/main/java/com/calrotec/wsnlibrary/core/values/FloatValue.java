/*
 * Single-precision float value with the same roles as the fix point classes, working through
 * double accessors. It interpolates between keys, orders against other float-point values, and
 * reads and writes four bytes in the buffer's byte order.
 */
package com.calrotec.wsnlibrary.core.values;

import java.nio.ByteBuffer;

public class FloatValue extends AbstractValue implements FloatPointValue {

	private float value;
	private int size = -1;

	@Override
	public float getPosition(NumberValue lastKey, NumberValue nextKey) {
		float position = 0;
		if ((lastKey instanceof FloatPointValue) && nextKey instanceof FloatPointValue) {
			FloatPointValue nextKeyValue = (FloatPointValue) nextKey;
			FloatPointValue lastKeyValue = (FloatPointValue) lastKey;
			// Equal keys give the midpoint 0.5 instead of a division by zero. If either key is not
			// a float-point value, the position is 0.
			if (nextKeyValue.getDoubleValue() == lastKeyValue.getDoubleValue()) {
				position = 0.5f;
			} else {
				// Example: keys 1.0 and 3.0 with value 2.5 give (2.5-1.0)/(3.0-1.0) = 0.75.
				position = (float) ((value - lastKeyValue.getDoubleValue()) / (nextKeyValue.getDoubleValue() - lastKeyValue.getDoubleValue()));
			}
		}
		return position;
	}

	@Override
	public void setPosition(NumberValue lastKey, NumberValue nextKey, float position) {
		if ((lastKey instanceof FloatPointValue) && nextKey instanceof FloatPointValue) {
			FloatPointValue nextKeyValue = (FloatPointValue) nextKey;
			FloatPointValue lastKeyValue = (FloatPointValue) lastKey;
			// The inverse of getPosition: 0.75 between 1.0 and 3.0 sets 2.5. The double result is
			// narrowed to float.
			this.value = (float) ((position * (nextKeyValue.getDoubleValue() - lastKeyValue.getDoubleValue())) + lastKeyValue.getDoubleValue());
		}
	}

	@Override
	public Object clone() {
		FloatValue value = new FloatValue();
		value.value = this.value;
		return value;
	}

	@Override
	public int hashCode() {
		// Scales by 1000 before truncating, so fractional parts affect the hash: 2.5 hashes to
		// 2500.
		return (int) (getDoubleValue() * 1000);
	}

	@Override
	public void setValue(String value) {
		// Float.parseFloat throws NumberFormatException on malformed text and NullPointerException
		// on null.
		this.value = Float.parseFloat(value);
	}

	@Override
	public void fireValue() {

	}

	@Override
	public int compareTo(Value arg0) {
		// Arguments that are not float-point values compare as equal (0).
		if (arg0 instanceof FloatPointValue)
			return Double.valueOf(getDoubleValue()).compareTo(
					Double.valueOf(((FloatPointValue) arg0).getDoubleValue()));
		return 0;
	}

	@Override
	public boolean equals(Object arg0) {
		if (arg0 == null) {
			return false;
		}
		boolean retValue = false;
		if (arg0 instanceof FloatValue) {
			// Uses ==, so NaN never equals itself and 0.0 equals -0.0.
			if (((FloatPointValue) arg0).getDoubleValue() == getDoubleValue()) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		return Float.toString(value);
	}

	@Override
	public String getType() {
		return "float";
	}

	@Override
	public int getSize() {
		if (size == 0) {
			return size;
		}
		return 4;
	}

	@Override
	public double getDoubleValue() {
		return value;
	}

	@Override
	public void setDoubleValue(double value) {
		this.value = (float) value;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buf) {
		// Reads four bytes in the buffer's current byte order.
		setDoubleValue(buf.getFloat());
		return this.getSize();
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buf) {
		buf.putFloat(value);
	}

	@Override
	public String toString(String format) {
		return String.format(format, getDoubleValue());
	}

}
