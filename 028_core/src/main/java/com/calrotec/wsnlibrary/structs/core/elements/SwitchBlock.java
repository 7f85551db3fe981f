package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Block of CaseBlocks; the field at fieldPath, resolved from this block's parent, selects the
 * case that is read and written.
 */
public class SwitchBlock extends BasicBlock {

	private ElementPath fieldPath = null;

	public SwitchBlock() {
		super();
	}

	/**
	 * The path is shared with the source, not copied.
	 */
	public SwitchBlock(SwitchBlock other) {
		super(other);
		this.fieldPath = other.fieldPath;
	}

	@Override
	public Object clone() {
		return new SwitchBlock(this);
	}

	public void setFieldPath(ElementPath fieldPath) {
		this.fieldPath = fieldPath;
	}

	/**
	 * Current value of the selector field, or null when the path leads to no field.
	 */
	public Value getFieldValue() {
		// The path is resolved from the parent, not from this block, so the selector sits beside
		// the switch. A path that reaches no Field gives null.
		Element field = ElementUtils.getElement(getParent(), fieldPath);
		if (field instanceof Field) {
			return ((Field<?>) field).getValue();
		}
		return null;
	}

}
