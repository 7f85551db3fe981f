/*
 * Adds named aliases to list fields, read from nested alias elements such as <alias
 * value="3">ON</alias>. startElement keeps the value attribute, and the text that follows stores
 * the pair "ON" → "3". getElement turns each pair into an allowed value on the field. getValue
 * lets callers pass either an alias or a raw string.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ListField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractListFieldProducer<T extends ListField> extends
		AbstractFieldProducer<T> {

	/**
	 * Value attribute of the alias that is currently open; cleared once its text is stored, so
	 * stray text at the same depth is ignored.
	 */
	private String value = null;
	/**
	 * Alias text to raw value string; a repeated alias keeps the last value, and HashMap iteration
	 * means allowed values are not added in document order.
	 */
	private Map<String, String> vals = new HashMap<String, String>();

	public AbstractListFieldProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	

	@Override
	public void endElement(String name) {
		super.endElement(name);
	}



	@Override
	public T getElement(Block parent) {
		T field = super.getElement(parent);
		
		for (Map.Entry<String, String> entry: this.vals.entrySet()) {
			// Cloning the field's typed value gives each alias its own instance of the declared
			// type before the raw string is parsed into it.
			Value val = (Value)field.getValue().clone();
			val.setValue(entry.getValue());
			field.addAllowedValue(entry.getKey(),val);
		}
		
		return field;
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		if (getLevel() == 2) {
			if (this.value != null) {
				this.vals.put(value, this.value);
				this.value = null;
			}
		}
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() == 2) {
			if ("alias".equals(name)) {
				this.value = attributes.getValue("value");
			}
		}
	}


	@Override
	public Value getValue(String strValue) {
		// With the pair "ON" → "3", getValue("ON") parses "3", while getValue("5") finds no alias
		// and parses "5" itself.
		String val = vals.get(strValue);
		if (val == null) {
			val = strValue;
		}
		
		return super.getValue(val);
	}
	
}
