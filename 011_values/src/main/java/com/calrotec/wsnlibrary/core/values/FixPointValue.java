package com.calrotec.wsnlibrary.core.values;

/**
 * Fix point value.
 */
public interface FixPointValue extends NumberValue {

	/**
	 * Returns the long representation of the value.
	 */
	long getLongValue();

	/**
	 * Sets the long representation of the value.
	 */
	void setLongValue(long value);

}
