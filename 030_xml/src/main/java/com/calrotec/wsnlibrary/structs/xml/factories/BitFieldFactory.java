/*
 * Creates a BitFieldProducer per call from the given value registry, factory registry and
 * attributes, holds no state, and reports "bitfield" as its producer type.
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.BitFieldProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public class BitFieldFactory implements ElementProducerFactory
{
	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		return new BitFieldProducer(values, handlers, attributes);
	}

	@Override
	public String getProducerType() {
		// One lower-case word with no separator; a different spelling is a different type string.
		return "bitfield";
	}
}
