/*
 * Registers one USB connection factory as an OSGi ConnectionFactory service when the bundle
 * starts, tagged with a ConnectionType property. The bundle context is kept in a static field
 * until stop clears it.
 */
package com.calrotec.wsnlibrary.connection.usb;

import com.calrotec.wsnlibrary.connection.ConnectionFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The Activator class registers the {@link USBConnectionFactory} in a OSGi
 * service registry.
 * 
 *
 */
public class Activator implements BundleActivator {
	static BundleContext context;

	public void start(BundleContext context) {
		Activator.context = context;
		USBConnectionFactory f = new USBConnectionFactory();
		Dictionary<String, String> props = new Hashtable<String, String>();
		// The value is USBConnection.TYPE, so service lookups can select this factory by
		// ConnectionType=USB.
		props.put("ConnectionType", f.getName());

		context.registerService(ConnectionFactory.class,
				f, props);
	}

	public void stop(BundleContext context) {
		Activator.context = null;

	}

}
