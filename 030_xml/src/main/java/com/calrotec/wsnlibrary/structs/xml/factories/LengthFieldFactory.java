/*
 * Creates a LengthFieldProducer per call from the given value registry, factory registry and
 * attribute map, forwarding them unchanged; it holds no state and reports the type "length".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.LengthFieldProducer;

import java.util.Map;

/**
 * A {@link ElementProducerFactory} that
 * creates {@link LengthFieldProducer}s.
 */
public class LengthFieldFactory implements ElementProducerFactory
{

	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		return new LengthFieldProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		// The type string is "length", shorter than the class name LengthFieldFactory.
		return "length";
	}

}
