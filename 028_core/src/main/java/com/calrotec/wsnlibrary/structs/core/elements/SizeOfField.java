package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Field, contains the byte size of the element its path names, resolved from the parent block.
 */
public class SizeOfField extends BasicField {

	private ElementPath controlElementPath = null;

	public SizeOfField() {
		super();
	}

	/**
	 * The path is shared with the source, not copied.
	 */
	public SizeOfField(SizeOfField other) {
		super(other);
		this.controlElementPath = other.controlElementPath;
	}

	@Override
	public Object clone() {
		return new SizeOfField(this);
	}

	public void setControlElementPath(ElementPath controlElementPath) {
		this.controlElementPath = controlElementPath;
	}

	@Override
	public boolean isChangeable() {
		// Any value set here is overwritten on the next read.
		return false;
	}

	@Override
	public int size() {
		// The width of the stored value, not the size of the element it measures.
		return super.getValue().getSize();
	}

	@Override
	public Value getValue() {
		// Recomputed on every read, like LengthField.
		Value value = super.getValue();
		// Only a FixPointValue is updated. Other values are returned as they are.
		if (value instanceof FixPointValue) {
			Element element = ElementUtils.getElement(getParent(), controlElementPath);
			// An element that can't be found or isn't serializable leaves the previous value in
			// place.
			if (element instanceof SerializableElement) {
				((FixPointValue) value).setLongValue(((SerializableElement) element).size());
			}
		}
		return super.getValue();
	}

}
