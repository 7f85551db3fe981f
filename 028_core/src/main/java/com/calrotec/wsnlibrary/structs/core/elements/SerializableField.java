/*
 * Field that is also named and can be serialized to and from byte buffers.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

public interface SerializableField extends Field, NamedSerializableElement{
}
