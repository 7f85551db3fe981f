/*
 * Tree node with a parent link, cloning, a hidden flag and named properties.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface Element extends Cloneable {
	
	Block getParent();

	void setParent(Block parent);
	
	Object clone();
	
	boolean isHidden();
	
	void setProperty(String propertyName, Object value);

	
}
