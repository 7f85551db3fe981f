/*
 * Contract for turning XML element events into one structure element. startElement, setValue and
 * endElement receive events for the element and everything nested in it. Once its end tag has been
 * handled, getElement builds the element under a given parent block.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;

import org.xml.sax.Attributes;

public interface ElementProducer {
	
	public void startElement(String name, Attributes attributes);
	public void endElement(String name);
	public void setParent(BlockProducer parent);
	public BlockProducer getParent();
	public void setValue(String value);
	public Element getElement(Block parent);
	/**
	 * The XML element name this producer handles, such as "array" or "case".
	 */
	public String getElementType();

}
