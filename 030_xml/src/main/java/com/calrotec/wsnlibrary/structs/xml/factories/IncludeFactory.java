/*
 * Creates IncludeProducers and, besides the value registry, factory registry and attributes, hands
 * each one the ModuleLoader held in a field that is set from outside; getProducerType reports
 * "include".
 */
package com.calrotec.wsnlibrary.structs.xml.factories;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.ElementProducerFactory;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.ModuleLoader;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.IncludeProducer;

import java.util.Map;

/**
 * Factory for producing {@code IncludeProducer}s.
 */
public class IncludeFactory implements ElementProducerFactory
{
	/**
	 * Stays null until setModuleLoader is called; nothing here checks it or gives it a default.
	 */
	private ModuleLoader loader;
	
	
	/**
	 * Sets the {@link ModuleLoader} passed to
	 * created producers.
	 */
	public void setModuleLoader(ModuleLoader loader)
	{
		this.loader = loader;
	}
	
	/**
	 * Gets the set {@link ModuleLoader}.
	 */
	public ModuleLoader getModuleLoader()
	{
		return loader;
	}
	

	@Override
	public ElementProducer createProducer(ValueRegistry values, FactoryRegistry handlers,
			Map<String, Object> attributes) {
		// Reads the loader field at call time, so setModuleLoader must run before producers are
		// created, or null is passed; a later setter call affects only producers created
		// afterwards.
		return new IncludeProducer(values, handlers, attributes, loader);
	}

	@Override
	public String getProducerType() {
		return "include";
	}

}
