/*
 * Registers a factory for TCP/IP connection UIs as an OSGi service when the bundle starts, tagged
 * with its connection type, and keeps the bundle context in a static field while the bundle is
 * active.
 */
package com.calrotec.wsnlibrary.connection.network.ui;

import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	/**
	 * Set in start and cleared in stop, so it is null whenever the bundle is not running.
	 */
	static BundleContext context;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) {
		Activator.context = context;
		NetworkConnectionUIFactory connectionUI = new NetworkConnectionUIFactory();
		Dictionary<String, String> props = new Hashtable<String, String>();
		props.put("ConnectionType", connectionUI.getConnectionType());
		// The ConnectionType property lets service lookups filter on the factory's type string.
		context.registerService(ConnectionUIFactory.class, connectionUI, props);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) {
		Activator.context = null;
	}

}
