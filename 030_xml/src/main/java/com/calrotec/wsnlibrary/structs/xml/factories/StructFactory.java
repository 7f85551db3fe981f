/*
 * Makes a new StructProducer on each call from the value registry, factory registry and attribute
 * map exactly as received; the factory holds no state and reports "struct".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.StructProducer;

import java.util.Map;

/**
 * Factory for producing {@code StructProducer}s.
 */
public class StructFactory implements ElementProducerFactory {
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
		      Map<String,Object> attributes) {
		// Arguments are forwarded as they are; a null map or registry is passed on unchecked.
		return new StructProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "struct";
	}

}
