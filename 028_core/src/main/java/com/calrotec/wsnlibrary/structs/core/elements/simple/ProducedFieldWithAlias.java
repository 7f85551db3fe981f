package com.calrotec.wsnlibrary.structs.core.elements.simple;

import com.calrotec.wsnlibrary.structs.core.elements.FieldWithValueAlias;

/**
 * Parsed field that takes its value and its alias text from the parser's field.
 */
public interface ProducedFieldWithAlias extends FieldWithValueAlias {
	/**
	 * Stores the alias text that getStringValue returns.
	 */
	public void setStringValue(String stringValue);
}
