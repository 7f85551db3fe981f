/*
 * Produces plain value fields, adding a hidden flag read from the element's own tag to the typed
 * field built by the field base class.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.BasicField;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class BasicFieldProducer extends AbstractFieldProducer<BasicField> {

	public static final String TYPE = "value";
	private boolean hidden;

	public BasicFieldProducer(ValueRegistry registry, FactoryRegistry factory,
			Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public BasicField getElement(Block parent) {
		BasicField field = super.getElement(parent);
		field.setHidden(hidden);
		return field;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 1) {
			// parseBoolean is true only for "true" in any case; an absent attribute gives false.
			hidden = Boolean.parseBoolean(attributes.getValue("hidden"));
		}
	}

	@Override
	public String getElementType() {
		return TYPE;
	}

	@Override
	protected BasicField constructElement() {
		return new BasicField();
	}
}
