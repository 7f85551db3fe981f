/*
 * Base for every producer here: it holds the value registry, factory registry and properties given
 * to the constructor, and it counts nesting depth. getElement builds an element from the
 * subclass's constructElement and attaches it to the given parent block. startElement and
 * endElement only move the counter, so subclasses call super first and then test getLevel, where 1
 * means their own element is open.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractElementProducer<T extends Element> implements ElementProducer {

	private ValueRegistry registry;
	private FactoryRegistry factory;
	private Map<String, Object> properties;
	
	private BlockProducer parent;
	
	/**
	 * Depth relative to this producer's own element: 0 before it opens and after it closes, 1
	 * inside it, 2 inside a direct child.
	 */
	private int level = 0;
	
	public AbstractElementProducer(ValueRegistry registry,
			FactoryRegistry factory,
			Map<String, Object> properties) {
		this.registry = registry;
		this.factory = factory;
		this.properties = properties;
	}
	
	@Override
	public BlockProducer getParent() {
		return parent;
	}

	@Override
	public void setParent(BlockProducer parent) {
		this.parent = parent;
	}
	
	public ValueRegistry getRegistry() {
		return registry;
	}

	@Override
	public void setValue(String value) {
		
	}
	
	protected abstract T constructElement();	

	/**
	 * Subclasses extend this by calling super and then configuring the returned element, so the
	 * parent link is always set before their own settings.
	 */
	@Override
	public T getElement(Block parent) {
		T element = constructElement();
		element.setParent(parent);
		return element;
	}

	public FactoryRegistry getFactory() {
		return factory;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void endElement(String name) {
		--level;
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		++level;
	}
	
	public int getLevel() {
		return level;
	}

	public void stopChildProduce() {
		
	}
	
}
