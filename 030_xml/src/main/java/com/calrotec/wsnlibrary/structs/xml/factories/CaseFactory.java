/*
 * Creates a new CaseProducer per call from the given value registry, factory registry and
 * attributes, holds no state of its own, and reports "case" as its type.
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.CaseProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

/**
 * Factory for producing {@code CaseProducer}s.
 */
public class CaseFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// Arguments pass through unchanged, so a null map or registry reaches the producer as it
		// is.
		return new CaseProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "case";
	}

}
