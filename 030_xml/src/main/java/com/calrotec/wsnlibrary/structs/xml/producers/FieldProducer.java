/*
 * Lets a referenced field turn text, such as an equals literal, into a Value.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.Value;

public interface FieldProducer {

    public Value getValue(String defaultValue);
}
