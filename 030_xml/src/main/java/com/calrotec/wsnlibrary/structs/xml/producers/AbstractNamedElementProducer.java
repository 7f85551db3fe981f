/*
 * Adds naming to serializable element producers: the name and uname attributes are read from the
 * element's own opening tag and copied onto the built element. getUName prefers uname and falls
 * back to name. SAX returns null for absent attributes, so either value can be null.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.NamedSerializableElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractNamedElementProducer<T extends NamedSerializableElement> extends
		AbstractSerializableElementProducer<T> implements NamedElementProducer {

	protected String name;
	protected String uName = null;
	
	public AbstractNamedElementProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getUName() {
		// With name="temp" and no uname attribute, uName is null and "temp" is returned.
		if (uName != null) {
			return uName;
		}
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public T getElement(Block parent) {
		T element = super.getElement(parent);
		element.setName(this.name);
		return element;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		// Only the producer's own tag is read; a nested child's name attribute never overwrites
		// this one.
		if (getLevel() == 1) {
			this.name = attributes.getValue("name");
			this.uName = attributes.getValue("uname");
		}
			
	}	


}
