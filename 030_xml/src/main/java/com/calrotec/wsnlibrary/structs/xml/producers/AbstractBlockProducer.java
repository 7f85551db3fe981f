/*
 * Builds a block from SAX-style start, text and end events by tracking nesting depth and handing
 * each direct child element to a producer from the factory registry. The child's producer is
 * created at depth 2 and gets every event nested inside it. When depth falls back to 1 it is
 * stored with this block as its parent. Subclasses call initChilds from getElement to turn the
 * stored producers into child elements, in document order.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.StructProducerException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractBlockProducer<T extends SerializableBlock> extends
		AbstractSerializableElementProducer<T> implements BlockProducer {

	/**
	 * Producer of the most recently opened direct child; replaced each time a new child opens at
	 * depth 2.
	 */
	protected ElementProducer producer;

	protected List<ElementProducer> complete = new LinkedList<ElementProducer>();

	public AbstractBlockProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public void endElement(String name) {
		super.endElement(name);
		// Depth 1 after the decrement means the direct child just closed, so its producer is
		// complete; depth 0 is this block's own end tag and forwards nothing.
		if (getLevel() == 1) {
			addElementProducer();
		} else if (getLevel() > 1) {
			producer.endElement(name);
		}

	}

	protected void addElementProducer() {
		producer.setParent(this);
		complete.add(producer);
	}

	@Override
	public List<ElementProducer> getChilds() {
		return complete;
	}

	@Override
	public void setValue(String value) {
		if (getLevel() > 1) {
			producer.setValue(value);
		}
	}

	protected void initChilds(T block) {
		for (ElementProducer prod : complete) {
			block.addElement(prod.getElement(block));
		}
	}
	
	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		// An unknown child element name stops the parse with an exception instead of silently
		// dropping the child.
		if (getLevel() == 2) {
			producer = getFactory().createElementProducer(name, getProperties());
			if (producer == null) {
				throw new StructProducerException("Fail to create producer: "+name);
			}			
			producer.startElement(name, attributes);
		} else if (getLevel() > 2) {
			producer.startElement(name, attributes);
		}
			
	}	

	
}
