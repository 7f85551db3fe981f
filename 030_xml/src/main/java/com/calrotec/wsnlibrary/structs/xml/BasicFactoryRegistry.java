/*
 * Keeps an in-memory map from producer type name to factory, filled once in the constructor with
 * the same seventeen factories the bundle activator registers, so it works without an OSGi
 * framework. createElementProducer looks a type up and hands the factory the shared value registry
 * and this registry itself, so producers it creates look up further factories through the same
 * map. The module loader used for includes is not stored here: it lives on the factory registered
 * under "include", and both accessors reach it through that factory.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.factories.AndFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.ArrayFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.BasicFieldFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.BitFieldFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.CaseFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.ConstFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.EqualsFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.IfFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.IncludeFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.LengthFieldFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.ListFieldFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.NotFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.OrFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.SizeOfFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.StructFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.SwitchFactory;
import com.calrotec.wsnlibrary.structs.xml.factories.VarFieldFactory;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.HashMap;
import java.util.Map;

public class BasicFactoryRegistry implements FactoryRegistry {

    /**
     * Maps a producer type name to its factory; it is not changed after construction.
     */
    private HashMap<String, ElementProducerFactory> map;
	private ValueRegistry registry;
    
	public BasicFactoryRegistry(ValueRegistry registry)
	{
		map = new HashMap<String, ElementProducerFactory>();
		this.registry = registry;

		ElementProducerFactory[] producers = 
		{
			new AndFactory(), new ArrayFactory(),
			new BasicFieldFactory(), new BitFieldFactory(),
			new ConstFactory(), new EqualsFactory(),
			new IfFactory(), new IncludeFactory(),
			new LengthFieldFactory(), new ListFieldFactory(),
			new NotFactory(), new OrFactory(),
			new StructFactory(), new VarFieldFactory(),
			new SizeOfFactory(), new CaseFactory(), 
			new SwitchFactory()
		};
		
    	// Keyed by each factory's getProducerType(); if two factories reported the same type, the
    	// later one in the array would replace the earlier.
    	for (ElementProducerFactory factory : producers)
    		map.put(factory.getProducerType(), factory);
	}
	
	public ModuleLoader getModuleLoader()
	{
		ModuleLoader moduleLoader = null;
		// The cast requires the factory registered under "include" to be an IncludeFactory; when
		// no such entry exists, the method returns null.
		IncludeFactory includeFactory = 
			(IncludeFactory)this.getFactory("include");
		
		if (includeFactory != null)
			moduleLoader = includeFactory.getModuleLoader();

		return moduleLoader;
	}

	public void setModuleLoader(ModuleLoader moduleLoader)
	{
		IncludeFactory includeFactory = 
			(IncludeFactory)this.getFactory("include");
		
		// When there is no "include" factory, the loader is silently dropped.
		if (includeFactory != null)
			includeFactory.setModuleLoader(moduleLoader);
	}
	
	public ElementProducerFactory getFactory(String producerType) {
		return map.get(producerType);
	}

	public ElementProducer createElementProducer(String producerType, Map<String, Object> props) {
		ElementProducer producer = null;
		ElementProducerFactory factory = map.get(producerType);
		
		// An unknown type returns null rather than throwing, so callers must check the result.
		if (factory != null)
			producer = factory.createProducer(registry, this, props);
		
		return producer;
	}
}
