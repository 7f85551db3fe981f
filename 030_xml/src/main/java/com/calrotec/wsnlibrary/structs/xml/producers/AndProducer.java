/*
 * Logic producer for the "and" element: it builds an AndElement and reports "and" as its type
 * instead of the base class's null.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.AndElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

public class AndProducer extends AbstractLogicProducer<AndElement> {

	public static final String TYPE = "and";
	
	public AndProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	protected AndElement constructElement() {
		return new AndElement();
	}
	
	@Override
	public String getElementType() {
		return TYPE;
	}
}
