/*
 * Builds a new SwitchProducer for each call from the given value registry, factory registry and
 * attributes, forwarding them unchanged, and reports "switch" as its fixed producer type.
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.SwitchProducer;

import java.util.Map;

/**
 * A {@link ElementProducerFactory} that
 * creates {@link SwitchProducer}s.
 */
public class SwitchFactory implements ElementProducerFactory
{

	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// No attribute is read here; whatever the map holds goes straight to the producer.
		return new SwitchProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		return "switch";
	}

}
