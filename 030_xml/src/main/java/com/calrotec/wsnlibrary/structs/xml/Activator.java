/*
 * Registers each of the seventeen element producer factories as an OSGi service when the bundle
 * starts, and tags every registration with a ProducerType property taken from the factory itself.
 * PluginFactoryRegistry passes the static context field to its service lookups, so that registry
 * can only find factories after start has run and before stop clears the field.
 */
package com.calrotec.wsnlibrary.structs.xml;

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

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{

	/**
	 * Shared with PluginFactoryRegistry; it is null before start and again after stop.
	 */
	static BundleContext context;

	public void start(BundleContext bundleContext) {
		context = bundleContext;
		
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
		
		// A new property table is built for each factory because each registration carries its own
		// ProducerType value.
		for (ElementProducerFactory element : producers) {
			Dictionary<String, String> props = new Hashtable<String, String>();
			// The key matches the filter "(ProducerType=...)" that
			// PluginFactoryRegistry.getFactory builds, so a factory is found only by the exact
			// type string it reports here.
			props.put("ProducerType", element.getProducerType());
	    	context.registerService(ElementProducerFactory.class, element, props);
		}
	}

	public void stop(BundleContext bundleContext) {
		// Once cleared, PluginFactoryRegistry lookups pass a null context to the service lookup.
		context = null;
	}

}
