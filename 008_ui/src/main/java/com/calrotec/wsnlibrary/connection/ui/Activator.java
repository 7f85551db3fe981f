package com.calrotec.wsnlibrary.connection.ui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi activator that keeps the bundle context for the connection UI service lookups.
 */
public class Activator implements BundleActivator {

	/**
	 * Static so the UI classes reach the context without the activator instance; it is null before
	 * start and after stop.
	 */
	static BundleContext context;

	@Override
	public void start(BundleContext context) {
		Activator.context = context;
	}

	@Override
	public void stop(BundleContext context) {
		Activator.context = null;
	}
}
