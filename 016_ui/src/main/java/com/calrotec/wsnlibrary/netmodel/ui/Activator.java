/*
 * Bundle activator that keeps the bundle context in a static field for other classes and, on
 * start, registers one NodeSelectionManager and one NodeNameProvider as OSGi services.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.netmodel.ui.components.NodeNameProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	public void start(BundleContext bundleContext) {
		context = bundleContext;
		
		bundleContext.registerService(NodeSelectionManager.class, new NodeSelectionManager(), null);
		bundleContext.registerService(NodeNameProvider.class, new NodeNameProvider(), null);
		
	}

	public void stop(BundleContext bundleContext) {
		context = null;
	}
}
