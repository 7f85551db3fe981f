package com.calrotec.wsnlibrary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A <tt>BundleActivator</tt> which keeps the bundle context and registers the
 * default <tt>Main</tt> service.
 *
 * @see com.calrotec.wsnlibrary.DefaultMain
 */
public class Activator implements BundleActivator {
	/**
	 * Static so DefaultMain can look up runners; it is null before start and after stop.
	 */
	static BundleContext context;
	
	/**{@inheritDoc}*/
	@Override
	public void start(BundleContext context) throws Exception 
	{
		Activator.context = context;
		// Registered without service properties, so a filter on Run-Class never matches this
		// service.
		context.registerService(Main.class, new DefaultMain(), null);
	}

	/**{@inheritDoc}*/
	@Override
	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
	}

}
