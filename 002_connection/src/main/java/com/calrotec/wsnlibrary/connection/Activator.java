/*
 * Keeps the OSGi bundle context in a static field while the bundle is active, for service lookups;
 * stop clears it.
 */
package com.calrotec.wsnlibrary.connection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;
	
	@Override
	public void start(BundleContext context) {
		Activator.context=context;
	}

	@Override
	public void stop(BundleContext context) {
		Activator.context=null;
	}
}
