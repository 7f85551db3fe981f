/*
 * BasicField that also stores an integer mask size. The mask size starts at 0 and is carried over
 * by the copy constructor and by clone.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public class MaskedBasicField extends BasicField implements MaskedField{
	private int maskSize = 0;

	public MaskedBasicField(String name) {
		super(name);
	}

	public MaskedBasicField() {
		super();
	}

	public MaskedBasicField(MaskedBasicField element) {
		super(element);
		this.maskSize = element.maskSize;
	}

    @Override
    public Object clone() {
        return new MaskedBasicField(this);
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
