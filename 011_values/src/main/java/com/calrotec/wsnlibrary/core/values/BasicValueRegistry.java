/*
 * Maps fixed type names to value classes without any service framework. getValueFactory builds a
 * fresh prototype on each call, and createValue clones it.
 */
package com.calrotec.wsnlibrary.core.values;

/**
 * Value Registry, this hard coded registry contains some basic values.
 */
public class BasicValueRegistry implements ValueRegistry {

	@Override
	public Value createValue(String valueName) {
		// An unknown or null name makes getValueFactory return null, so this call then throws
		// NullPointerException.
		return getValueFactory(valueName).createValue();
	}

	@Override
	public ValueFactory getValueFactory(String valueName) {
		// Names match the getType strings of the value classes. A null name falls through to the
		// final return of null.
		if (valueName != null) {
			if (valueName.equals("int8")) {
				return new ByteValue();
			} else if (valueName.equals("uint8")) {
				return new UByteValue();
			} else if (valueName.equals("int16")) {
				return new ShortValue();
			} else if (valueName.equals("uint16")) {
				return new UShortValue();
			} else if (valueName.equals("int32")) {
				return new IntValue();
			} else if (valueName.equals("float")) {
				return new FloatValue();
			} else if (valueName.equals("uint32")) {
				return new UIntValue();
			} else if (valueName.equals("uint24")) {
				return new UInt24Value();
			} else if (valueName.equals("uint48")) {
				return new UInt48Value();
			} else if (valueName.equals("uint64")) {
				return new ULongValue();
			} else if (valueName.equals("string")) {
				return new StringValue();
			}
		}
		return null;
	}

}
