/*
 * Field whose value can be set only once; a later setValue with an unequal value throws, while an
 * equal one is accepted, so reading different data fails.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.ParserRuntimeException;

public class ConstField extends BasicField {

	public ConstField() {
		super();
	}

	public ConstField(String name, Value value) {
		super(name);
		// The value is still null here, so this first set is accepted.
		super.setValue(value);
	}
	
	public ConstField(ConstField other) {
		super(other);
	}

	@Override
	public Object clone() {
		return new ConstField(this);
	}

	@Override
	public boolean isChangeable() {
		return false;
	}

	@Override
	public void setValue(Value value) {
		if (getValue() == null) {
			super.setValue(value);
		} else {
			if (!value.equals(getValue())) {
				throw new ParserRuntimeException("Can't change constant field " + getName() + " value from " + getValue() + " to " + value);
			}
		}
	}
	
	
}
