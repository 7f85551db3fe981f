/*
 * Each createProducer call returns a new NotProducer built from the value registry, factory
 * registry and attributes as given; the factory holds no state and reports "not".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.NotProducer;

import java.util.Map;

/**
 * A {@link ElementProducerFactory} that
 * creates {@link NotProducer}s.
 */
public class NotFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// A new producer per call; the factory keeps no reference to the ones it returns.
		return new NotProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "not";
	}
}
