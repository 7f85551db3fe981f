/*
 * Creates new value instances for the one type name it reports.
 */
package com.calrotec.wsnlibrary.core.values;

public interface ValueFactory {
	Value createValue();

	String getValueType();
}
