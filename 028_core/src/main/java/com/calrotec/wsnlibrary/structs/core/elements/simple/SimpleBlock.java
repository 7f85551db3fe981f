package com.calrotec.wsnlibrary.structs.core.elements.simple;

import com.calrotec.wsnlibrary.structs.core.elements.AbstractBlock;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;

/**
 * Named block of a parsed tree; its element list is never null.
 */
public class SimpleBlock extends AbstractBlock implements NamedBlock {

	/**
	 * Null until setName is called.
	 */
	private String name = null;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

}
