package com.calrotec.wsnlibrary.connection.serial;

import com.calrotec.wsnlibrary.connection.ConnectionFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

// Register the connection factories
public class Activator implements BundleActivator
{
	static BundleContext context;

	public void start(BundleContext context)
	{
	    // Kept in a static field so other classes in this bundle can reach the context after
	    // start.
	    Activator.context = context;

		// register an OSGi service for a SerialConnectionFactory
		SerialConnectionFactory serialFactory = new SerialConnectionFactory();
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("ConnectionType", serialFactory.getName());
		context.registerService(ConnectionFactory.class, serialFactory,
				properties);

		// register an OSGi service for a COM port connection
		Dictionary<String, String> comProperties = new Hashtable<String, String>();
		// The same factory instance is registered a second time under "COM", so lookups by either
		// type name reach it.
		comProperties.put("ConnectionType", "COM");
		context.registerService(ConnectionFactory.class, serialFactory,
				comProperties);
	}

	/**
	 * Registrations are not removed here; the framework drops a bundle's services when it stops.
	 */
	public void stop(BundleContext context)
	{
		// not implemented
	}
}
