/*
 * Returns a new SizeOfProducer per call, passing the value registry, factory registry and
 * attributes through untouched, and reports the fixed type string "sizeof".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.SizeOfProducer;

import java.util.Map;

/**
 * A {@link ElementProducerFactory} that
 * creates {@link SizeOfProducer}s.
 */
public class SizeOfFactory implements ElementProducerFactory
{

	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		return new SizeOfProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		// All lower case with no separator, although the class name capitalises the "O" of SizeOf.
		return "sizeof";
	}

}
