package com.calrotec.wsnlibrary.structs.core.elements.simple;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Parsed bitfield: a block of its sub-fields that also holds the whole value and its alias text.
 */
public class SimpleBlockField extends SimpleBlock implements ProducedFieldWithAlias {

	private Value value = null;
	private String stringValue = null;

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public void setValue(Value value) {
		// Must be called before setValue(String), which writes into this value and throws
		// NullPointerException while it is null.
		this.value = value;
	}

	@Override
	public void setValue(String value) {
		this.value.setValue(value);
	}

	@Override
	public boolean isChangeable() {
		// Parsed values are reported as not changeable.
		return false;
	}

	@Override
	public String getStringValue() {
		return stringValue;
	}

	@Override
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

}
