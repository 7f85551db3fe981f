package com.calrotec.wsnlibrary.core.values;

/**
 * Floating point value.
 */
public interface FloatPointValue extends NumberValue {

	/**
	 * Returns the double representation of the value.
	 */
	double getDoubleValue();

	/**
	 * Set the double representation of the value.
	 */
	void setDoubleValue(double value);

}
