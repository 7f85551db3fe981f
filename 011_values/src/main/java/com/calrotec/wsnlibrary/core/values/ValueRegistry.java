/*
 * Maps type names to factories and creates values of a named type.
 */
package com.calrotec.wsnlibrary.core.values;

public interface ValueRegistry {

	Value createValue(String type);

	ValueFactory getValueFactory(String type);
}
