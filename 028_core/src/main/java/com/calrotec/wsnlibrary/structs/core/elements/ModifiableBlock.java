/*
 * Block that accepts new child elements through addElement.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface ModifiableBlock extends Block {
	public void addElement(Element e);
}
