/*
 * Returns a new IfProducer for each call, built from the value registry, factory registry and
 * attributes exactly as passed in, and reports "if" as its fixed type string.
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.IfProducer;

import java.util.Map;

/**
 * Factory for producing {@code IfProducer}s.
 */
public class IfFactory implements ElementProducerFactory
{

	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// The attribute map is not inspected or copied here before the producer receives it.
		return new IfProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "if";
	}

}
