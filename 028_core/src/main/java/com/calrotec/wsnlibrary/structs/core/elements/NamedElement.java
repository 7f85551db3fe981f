/*
 * Element with a string name that can be read and set.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface NamedElement extends Element{
	public String getName();
	public void setName(String name);
}
