/*
 * Base element that only stores a parent link, which copies share by reference; clone returns
 * null, setProperty does nothing and isHidden is false unless a subclass overrides them.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public abstract class AbstractElement implements Element {

	private Block parent;

	public AbstractElement() {
	}

	public AbstractElement(AbstractElement other) {
		super();
		this.parent = other.parent;
	}
	
	@Override
	public Block getParent() {
		return parent;
	}
	
	public void setParent(Block parent) {
		this.parent = parent;
	}
	

	@Override
	public Object clone() {
		return null;
	}
	
	@Override
	public void setProperty(String propertyName, Object value) {
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
}
