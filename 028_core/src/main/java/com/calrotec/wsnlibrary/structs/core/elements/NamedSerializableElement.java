package com.calrotec.wsnlibrary.structs.core.elements;

/**
 * SerializableElement with string name.
 */
public interface NamedSerializableElement extends NamedElement, SerializableElement{

}
