/*
 * Read-only field whose numeric value is recomputed on every getValue as the parent block's size
 * minus this field's own size.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Field, contains block's length.
 *
 */
public class LengthField extends BasicField {
	
	public LengthField(String name) {
		super(name);
	}
	public LengthField(LengthField element) {
		super(element);
	}
	@Override
	public boolean isChangeable() {
		return false;
	}
	@Override
	public Object clone() {
		return new LengthField(this);
	}
	@Override
	public int size() {
		return super.getValue().getSize();
	}
    @Override
    public Value getValue() {
        Value value = super.getValue();
        if (value instanceof FixPointValue) {
            // With a 10-byte parent and a 2-byte value, the value becomes 8. Other value types, or
            // a parent that is not a SerializableBlock, leave the value as stored.
            Block parent = getParent();
            if (parent instanceof SerializableBlock) {
                ((FixPointValue)value).setLongValue(((SerializableBlock)parent).size() - size());
            }
        }
        return super.getValue();
    }
}
