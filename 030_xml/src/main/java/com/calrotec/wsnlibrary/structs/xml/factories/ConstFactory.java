/*
 * Makes a new ConstFieldProducer for each call, passing the value registry, factory registry and
 * attribute map through untouched, and reports the fixed type "const".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ConstFieldProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

/**
 * Factory for producing {@code ConstFieldProducer}s.
 */
public class ConstFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		return new ConstFieldProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		// Reported as "const" although the producer class is ConstFieldProducer, so the type
		// string and class name differ.
		return "const";
	}

}
