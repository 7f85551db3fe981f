package com.calrotec.wsnlibrary.structs.core.elements.simple;

import com.calrotec.wsnlibrary.structs.core.elements.Array;

/**
 * Parsed array; its elements are the items read.
 */
public class SimpleArray extends SimpleBlock implements Array {

	@Override
	public int getCount() {
		// The number of elements held, not the value of any count field.
		return getElements().size();
	}

}
