/*
 * Produces arrays from an element with a single child that describes the repeated item. At depth 2
 * the child producer comes from the factory, with this array as its parent, and deeper events are
 * forwarded to it. getElement builds the item element under the array and then sets the count in
 * one of three ways: a fixed count, a path to a size element, or neither. The hidden and unlimited
 * flags are read from the array's own tag.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.BasicArray;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ArrayProducer extends
		AbstractNamedElementProducer<BasicArray> implements
		NamedBlockProducer {

	public static final String TYPE = "array";
	
	private ElementProducer producer;
	/**
	 * A negative value means no numeric count was given.
	 */
	private int size = -1;
	/**
	 * Set when the size attribute is not a number; it names the element that holds the count at
	 * run time.
	 */
	private String sizeElementName = null;
	private boolean hidden = false;
	private boolean unlimited = false;
	
	
	public ArrayProducer(ValueRegistry registry, FactoryRegistry factory,
			Map<String, Object> properties) {
		super(registry, factory, properties);
	}
	
	@Override
	public void endElement(String name) {
		super.endElement(name);
		if (getLevel() != 1) {
			producer.endElement(name);
		}
	}

	@Override
	public BasicArray constructElement() {
		return new BasicArray();
	}

	@Override
	public BasicArray getElement(Block parent) {
		BasicArray array = super.getElement(parent);
		array.setBaseElement((NamedElement)producer.getElement(array));
		// A fixed count wins over a size element; if both are absent the array gets neither.
		if (this.size >= 0) {
			array.setCount(this.size);
		} else if (this.sizeElementName != null) {
			// Turns the element name into a path relative to this producer's position in the
			// producer tree.
			array.setSizeElementPath(ElementProducerUtils.generateElementPath(this,this.sizeElementName));
		}
		array.setHidden(hidden);
		array.setUnlimited(unlimited);
		return array;
	}
	
	@Override
	public void setValue(String value) {
		if (getLevel() > 1) {
			producer.setValue(value);
		}
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		
		if (getLevel() == 1) {
			// Count and unlimited are reset for each opening tag so values from an earlier use do
			// not carry over.
			this.size = -1;
			this.unlimited = false;
			this.hidden = Boolean.parseBoolean(attributes.getValue("hidden"));		
			if (attributes.getValue("size") != null) {
				try {
					// Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010"
					// gives 8; "len" throws and is kept as an element name.
					this.size = Integer.decode(attributes.getValue("size"));
				} catch(NumberFormatException e) {
					this.sizeElementName = attributes.getValue("size");
				}
			}
			
			if (attributes.getValue("unlimited") != null) {
				this.unlimited = Boolean.parseBoolean(attributes.getValue("unlimited"));
			}
			
		} else if (getLevel() == 2) {
			producer = getFactory().createElementProducer(name,getProperties());
			producer.startElement(name, attributes);
			// The parent is set here, because this producer is never added through a block's child
			// list.
			producer.setParent(this);
		} else {
			producer.startElement(name, attributes);
		}
	}
	
	@Override
	public String getElementType() {
		return TYPE;
	}
	
	@Override
	public List<ElementProducer> getChilds() {
		ArrayList<ElementProducer> list = new ArrayList<ElementProducer>();
		// A fresh one-item list is built each call; a second child element would have replaced the
		// first producer.
		list.add(producer);
		return list;
	}

}
