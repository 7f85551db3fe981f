/*
 * Contract for a factory that builds one kind of element producer, identified by the type string
 * that registries use as its key.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public interface ElementProducerFactory {
	
	public String getProducerType();
	/**
	 * Both registries pass their value registry and themselves as the two registry arguments.
	 */
	public ElementProducer createProducer(
			ValueRegistry valueRegistry,
			FactoryRegistry factoryRegistry,
			Map<String, Object> props);

}
