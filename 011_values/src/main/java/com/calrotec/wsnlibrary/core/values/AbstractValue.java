/*
 * Makes each value its own factory: createValue returns clone(), which subclasses override to copy
 * their state.
 */
package com.calrotec.wsnlibrary.core.values;

public abstract class AbstractValue implements Value, ValueFactory {

	@Override
	public Value createValue() {
		return (Value) clone();
	}

	@Override
	public String getValueType() {
		return getType();
	}

	@Override
	public Object clone() {
		return new Object();
	}
}
