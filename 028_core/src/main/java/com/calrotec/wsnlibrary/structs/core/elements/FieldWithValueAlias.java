/*
 * Field that can also report its current value as text.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface FieldWithValueAlias extends Field {
    public String getStringValue();
}
