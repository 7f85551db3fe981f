/*
 * Registers a SerialConnectionUIFactory as an OSGi ConnectionUIFactory service when the bundle
 * starts, with a ConnectionType property taken from the factory so consumers can filter services
 * by type. Stop needs no cleanup, because OSGi unregisters a bundle's services itself.
 */
package com.calrotec.wsnlibrary.connection.serial.ui;

import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	public void start(BundleContext bundleContext) {
		SerialConnectionUIFactory factory = new SerialConnectionUIFactory();
		Dictionary<String, String> props = new Hashtable<String, String>();
		props.put("ConnectionType", factory.getConnectionType());
		bundleContext.registerService(ConnectionUIFactory.class, factory, props);
	}

	public void stop(BundleContext bundleContext) {

	}

}
