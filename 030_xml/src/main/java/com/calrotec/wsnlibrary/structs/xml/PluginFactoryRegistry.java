/*
 * Looks up element producer factories as OSGi services through the bundle context that Activator
 * stores, instead of holding the factories itself, so every lookup goes to the service registry.
 * The include factory's module loader is read and set through that service.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.ServiceController;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.factories.IncludeFactory;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;

import java.util.Map;

public class PluginFactoryRegistry implements FactoryRegistry {

	private ValueRegistry registry;
	
	public PluginFactoryRegistry(ValueRegistry registry)
	{
		this.registry = registry;
	}
	
	public PluginFactoryRegistry(ValueRegistry registry, ModuleLoader moduleLoader)
	{
		this.registry = registry;
		// This constructor requires the include factory service to be registered already, since
		// the call below is not guarded against a null factory.
		IncludeFactory includeFactory = 
			(IncludeFactory)this.getFactory("include");
		
		includeFactory.setModuleLoader(moduleLoader);
	}
	
	public ModuleLoader getModuleLoader()
	{
		ModuleLoader moduleLoader = null;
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
		
		if (includeFactory != null)
			includeFactory.setModuleLoader(moduleLoader);
	}
	
	public ElementProducerFactory getFactory(String producerType) {
		// The filter matches the ProducerType property set at registration, e.g. type "struct"
		// gives "(ProducerType=struct)".
		return ServiceController.
			getService(Activator.context,
					ElementProducerFactory.class, 
					"(ProducerType=" + producerType + ")");
	}

	public ElementProducer createElementProducer(String producerType, Map<String, Object> props) {
		ElementProducer producer = null;
		ElementProducerFactory factory = this.getFactory(producerType);
		if (factory != null)
			producer = factory.createProducer(registry, this, props);
		return producer;
	}
}
