/*
 * Supplies BasicFieldProducer instances: createProducer passes its three arguments straight to a
 * new producer, and getProducerType reports the fixed string "value".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.BasicFieldProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public class BasicFieldFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		return new BasicFieldProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		// The reported type is "value", not a word taken from the class name, so trace this string
		// when looking for where the factory is chosen.
		return "value";
	}
}
