/*
 * Registers a FileConnectionFactory as an OSGi ConnectionFactory service when the bundle starts.
 * The service is tagged with the property ConnectionType, set to the factory name "File", so that
 * lookups can filter on it. The bundle context is held in a static field while the bundle runs and
 * is cleared on stop.
 */
package com.calrotec.wsnlibrary.connection.file;

import com.calrotec.wsnlibrary.connection.ConnectionFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	public Activator() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void start(BundleContext bundleContext) {
		Activator.context = bundleContext;
		FileConnectionFactory fileConnectionFactory = new FileConnectionFactory();
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("ConnectionType", fileConnectionFactory.getName());
		bundleContext.registerService(ConnectionFactory.class, fileConnectionFactory, properties);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext) {
		Activator.context = null;
	}

}
