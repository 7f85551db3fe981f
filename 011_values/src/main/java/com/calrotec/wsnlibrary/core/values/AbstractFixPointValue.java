/*
 * Shared base for integer-backed numbers. Subclasses supply getLongValue and setLongValue.
 * getPosition maps the value to a fraction between two keys, setPosition does the reverse, and
 * toString(format) formats the long form. Subclasses return their fixed width from getSize unless
 * the size here is zero.
 */
package com.calrotec.wsnlibrary.core.values;

/**
 * Abstract base class for fix point values.
 */
public abstract class AbstractFixPointValue extends AbstractValue implements FixPointValue {

	private int size = -1;
	
	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void fireValue() {

	}

	@Override
	public float getPosition(NumberValue lastKey, NumberValue nextKey) {
		// If either key is not a fix point value, the position is 0.
		float position = 0;
		if ((lastKey instanceof FixPointValue) && nextKey instanceof FixPointValue) {
			FixPointValue nextKeyValue = (FixPointValue) nextKey;
			FixPointValue lastKeyValue = (FixPointValue) lastKey;
			// Equal keys would divide by zero, so the midpoint 0.5 is returned.
			if (nextKeyValue.getLongValue() == lastKeyValue.getLongValue()) {
				position = 0.5f;
			} else {
				// Example: keys 10 and 20 with value 15 give (15-10)/(20-10) = 0.5. Values outside
				// the keys give results below 0 or above 1.
				position = ((float) (this.getLongValue() - lastKeyValue.getLongValue()))
						/ ((float) (nextKeyValue.getLongValue() - lastKeyValue.getLongValue()));
			}
		}
		return position;
	}

	@Override
	public void setPosition(NumberValue lastKey, NumberValue nextKey, float position) {
		if ((lastKey instanceof FixPointValue) && nextKey instanceof FixPointValue) {
			FixPointValue nextKeyValue = (FixPointValue) nextKey;
			FixPointValue lastKeyValue = (FixPointValue) lastKey;
			// The inverse of getPosition: position 0.5 between 10 and 20 sets 15. The long cast
			// truncates toward zero.
			this.setLongValue((long) ((position * ((float) (nextKeyValue.getLongValue() - lastKeyValue.getLongValue()))) + (float) lastKeyValue
					.getLongValue()));
		}
	}
	
	@Override
	public String toString(String format) {
		return String.format(format, getLongValue());
	}

}
