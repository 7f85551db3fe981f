/*
 * ListField, with its allowed values and aliases, that also stores an integer mask size. The mask
 * size starts at 0 and is carried over by the copy constructor and by clone.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public class MaskedListField extends ListField implements MaskedField{
	private int maskSize = 0;

	public MaskedListField(String name) {
		super(name);
	}

	public MaskedListField() {
		super();
	}

	public MaskedListField(MaskedListField element) {
		super(element);
		this.maskSize = element.maskSize;
	}

    @Override
    public Object clone() {
        return new MaskedListField(this);
    }
	
	@Override
	public int getMaskSize() {
		return maskSize;
	}

	@Override
	public void setMaskSize(int maskSize) {
		this.maskSize = maskSize;
		
	}

	
}
