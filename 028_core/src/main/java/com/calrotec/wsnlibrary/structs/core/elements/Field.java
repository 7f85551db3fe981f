package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;

/**
 * Named element that carries a Value and can take it as text.
 */
public interface Field<V extends Value> extends NamedElement{
	public V getValue();
	public void setValue(Value value);
	/**
	 * Set value in text form
	 */
	public void setValue(String value);
	
	/**
	 * Returns the flag if the value changeable
	 * i.e. fixed value "no" in documents
	 */
	public boolean isChangeable();
}
