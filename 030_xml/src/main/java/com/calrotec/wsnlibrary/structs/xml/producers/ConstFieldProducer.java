/*
 * Produces constant fields: the type and hidden attributes are read from the opening tag, and the
 * element's text becomes the constant. Because endElement does nothing, the depth counter only
 * grows. Only the first startElement this producer receives sees level 1 and reads the attributes.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ConstField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class ConstFieldProducer extends
		AbstractNamedElementProducer<ConstField> {

	public static final String TYPE = "const";

	/**
	 * Kept public, unlike the private state in the other producers.
	 */
	public String type;
	public String value;
	public boolean hidden = false;

	public ConstFieldProducer(ValueRegistry registry, FactoryRegistry factory,
			Map<String, Object> properties) {
		super(registry, factory, properties);
	}
	
	@Override
	protected ConstField constructElement() {
		return new ConstField();
	}

	/**
	 * Skipping super keeps the depth counter from falling back.
	 */
	@Override
	public void endElement(String name) {
	}

	@Override
	public ConstField getElement(Block parent) {
		ConstField field = super.getElement(parent);
		// A fresh value of the declared type is created and the stored text is parsed into it; for
		// example type "uint8" with text "5" parses "5" as uint8.
		field.setValue(getRegistry().createValue(type));
		field.getValue().setValue(this.value);
		field.setHidden(this.hidden);
		return field;
	}

	@Override
	public void setValue(String value) {
		// Any text received at any depth overwrites the previous one, so the last text wins.
		this.value = value;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 1) {
			this.type = attributes.getValue("type");
			this.hidden = Boolean.parseBoolean(attributes.getValue("hidden"));
		}
	}

	@Override
	public String getElementType() {
		return TYPE;
	}
}
