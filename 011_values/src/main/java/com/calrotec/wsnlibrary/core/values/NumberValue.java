/*
 * Adds interpolation: getPosition gives a fraction between two keys, and setPosition sets the
 * value from such a fraction.
 */
package com.calrotec.wsnlibrary.core.values;

/**
 * Common number value.
 */
public interface NumberValue extends Value {

	float getPosition(NumberValue lastKey, NumberValue nextKey);

	void setPosition(NumberValue lastKey, NumberValue nextKey, float position);
}
