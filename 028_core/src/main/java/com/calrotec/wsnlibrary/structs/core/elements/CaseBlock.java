package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Block of a SwitchBlock whose contents exist only while the switch field equals its value;
 * otherwise, as an IfBlock whose condition fails, it has no elements, zero size, reads nothing and
 * writes nothing.
 */
public class CaseBlock extends IfBlock {

	private Value value = null;

	public CaseBlock() {
		super();
	}

	/**
	 * The value is shared with the source, not copied.
	 */
	public CaseBlock(CaseBlock other) {
		super(other);
		this.value = other.value;
	}

	@Override
	public Object clone() {
		return new CaseBlock(this);
	}

	public void setValue(Value value) {
		this.value = value;
	}

	@Override
	protected boolean isEnabled() {
		// Only a direct SwitchBlock parent can enable the case. Without one, the block stays
		// disabled.
		if (getParent() instanceof SwitchBlock) {
			Value fieldValue = ((SwitchBlock) getParent()).getFieldValue();
			// A null field value never matches, even a case value that is null.
			return fieldValue != null && fieldValue.equals(value);
		}
		return false;
	}
}
