package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.structs.core.ParseController;

import java.nio.ByteBuffer;

/**
 * Named value that takes no bytes: it is neither read from nor written to a buffer.
 */
public class VarField extends BasicField {

	public VarField() {
		super();
	}

	public VarField(VarField other) {
		super(other);
	}

	@Override
	public Object clone() {
		return new VarField(this);
	}

	@Override
	public int size() {
		// Zero size and zero bytes read keep a var out of every offset and size count; its value
		// exists only in memory.
		return 0;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller) {
		return 0;
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buffer) {
	}

}
