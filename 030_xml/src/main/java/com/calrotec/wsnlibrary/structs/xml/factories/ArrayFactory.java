/*
 * Creates a new ArrayProducer on each createProducer call, forwarding the value registry, factory
 * registry and attributes unchanged, and names itself with the fixed type string "array".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ArrayProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public class ArrayFactory implements ElementProducerFactory {
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
		      Map<String,Object> attributes) {
		// No attribute is read or checked here; the map goes straight to the producer.
		return new ArrayProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "array";
	}

}
