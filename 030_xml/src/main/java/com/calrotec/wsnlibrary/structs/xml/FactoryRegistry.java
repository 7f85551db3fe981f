/*
 * Looks up element producer factories by type name, with a shortcut that creates a producer in one
 * call.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public interface FactoryRegistry {
	public ElementProducerFactory getFactory(String producerType);  
	public ElementProducer createElementProducer(String producerType, Map<String, Object> props);
}
