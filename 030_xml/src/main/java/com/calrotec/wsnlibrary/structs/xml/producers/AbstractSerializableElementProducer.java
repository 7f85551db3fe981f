/*
 * Adds byte-order handling: the order attribute on the element's own opening tag selects big- or
 * little-endian, and getElement applies that order to the built element. Any other value, or no
 * attribute, leaves the order unchanged, which is null unless an earlier tag set it.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.nio.ByteOrder;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractSerializableElementProducer<T extends SerializableElement> extends
		AbstractElementProducer<T> {

	protected ByteOrder order = null;
    
	public AbstractSerializableElementProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public T getElement(Block parent) {
		T element = super.getElement(parent);
		// The order is passed on even when null.
		element.order(getOrder());
		return element;
	}
	
	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 1) {
			// Matching is exact and case-sensitive, so "BigEndian" selects neither order.
			if ("bigEndian".equals(attributes.getValue("order"))) {
				order = ByteOrder.BIG_ENDIAN;
			} else if ("littleEndian".equals(attributes.getValue("order"))) {
				order = ByteOrder.LITTLE_ENDIAN;
			}	
		}
			
	}
	
	public ByteOrder getOrder() {
		return order;
	}

}
