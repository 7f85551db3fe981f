/*
 * Produces serializable fields whose value type comes from the opening element's type attribute,
 * or "uint8" when that attribute is absent. getElement and getValue each ask the value registry
 * for a fresh value of that type. getValue then parses the given string into it, so startElement
 * must have run before either is called.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractFieldProducer<T extends SerializableField> extends
		AbstractNamedElementProducer<T> implements FieldProducer {

	private String type;

	public AbstractFieldProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public T getElement(Block parent) {
		T field = super.getElement(parent);
		// Gives the field an empty value of the declared type; list subclasses clone it as the
		// template for allowed values.
		field.setValue(getRegistry().createValue(type));
		return field;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 1) {
			if (attributes.getValue("type") != null) {
				type = attributes.getValue("type");
			} else {
				type = "uint8";
			}
		}
	}
	
	@Override
	public Value getValue(String strValue) {
		Value value = this.getRegistry().createValue(type);
		value.setValue(strValue);
		return value;
	}

	@Override
	protected T constructElement() {
		return null;
	}
}
