/*
 * Leaf of a parsed element tree that holds a name, a value and the alias text of that value, and
 * reports itself as not changeable.
 */
package com.calrotec.wsnlibrary.structs.core.elements.simple;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.elements.AbstractElement;

/**
 * Parsed field: a name, a copied value and the alias text of that value, if any.
 */
public class SimpleField extends AbstractElement implements ProducedFieldWithAlias {

	private String name;
	private Value value = null;
	private String stringValue = null;

	public SimpleField(String name) {
		super();
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public void setValue(Value value) {
		this.value = value;
	}

	@Override
	public void setValue(String value) {
		// Parses the text into the value object already held, in place, so setValue(Value) must
		// have run first; with no value set there is nothing to parse into.
		this.value.setValue(value);
	}

	@Override
	public boolean isChangeable() {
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
