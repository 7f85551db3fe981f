/*
 * Element that contains other elements, offering two element lists and indexed access.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.List;

public interface Block extends Element {

	public List<? extends Element> getElements();
	public List<? extends Element> getAllElements();
	
	public Element getElement(int index);
	
}
