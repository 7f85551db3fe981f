package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.ParseController;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Block of a SwitchBlock whose contents exist only while the switch field equals its value;
 * otherwise it has no elements, zero size, reads nothing and writes nothing.
 */
public class CaseBlock extends BasicBlock {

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

	protected boolean isEnabled() {
		if (getParent() instanceof SwitchBlock) {
			Value fieldValue = ((SwitchBlock) getParent()).getFieldValue();
			return fieldValue != null && fieldValue.equals(value);
		}
		return false;
	}

	@Override
	public List<Element> getElements() {
		if (isEnabled()) {
			return super.getElements();
		} else {
			// Null while not selected, as IfBlock does.
			return null;
		}
	}

	@Override
	public int size() {
		if (isEnabled()) {
			return super.size();
		} else {
			return 0;
		}
	}

	@Override
	public int readFromByteBuffer(ByteBuffer byteBuffer, ParseController controller) {
		if (isEnabled()) {
			return super.readFromByteBuffer(byteBuffer, controller);
		} else {
			return 0;
		}
	}

	@Override
	public void writeToByteBuffer(ByteBuffer byteBuffer) {
		if (isEnabled()) {
			super.writeToByteBuffer(byteBuffer);
		}
	}

}
