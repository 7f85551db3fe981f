/*
 * Builds a new AndProducer on every createProducer call, handing it the value registry, factory
 * registry and attribute map exactly as received, and reports "and" as its producer type.
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.AndProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public class AndFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// A fresh producer per call; the factory keeps no reference to it and caches nothing.
		return new AndProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "and";
	}
}
