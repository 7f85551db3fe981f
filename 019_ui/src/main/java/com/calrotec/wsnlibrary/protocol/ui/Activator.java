/*
 * Keeps the OSGi bundle context in a static field between start and stop, so the package's
 * registry can look up UI factory services through it.
 */
package com.calrotec.wsnlibrary.protocol.ui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{

	static BundleContext context;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) {
		Activator.context = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) {
		// Cleared on stop, so registry lookups made after the bundle stops pass a null context.
		Activator.context = null;
	}

}
