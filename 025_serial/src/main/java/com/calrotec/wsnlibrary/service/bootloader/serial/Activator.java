/*
 * Publishes a serial node producer as an OSGi NodeProducer service at bundle start and keeps the
 * bundle context in a static field while the bundle runs.
 */
package com.calrotec.wsnlibrary.service.bootloader.serial;

import com.calrotec.wsnlibrary.service.bootloader.NodeProducer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	public void start(BundleContext context) {
		Activator.context = context;
		SerialNodeProducer nodeProducer = new SerialNodeProducer();
		Dictionary<String, String> props = new Hashtable<String, String>();
		// The NodeType service property lets OSGi service lookups filter producers by node type;
		// here it carries the value SerialNode defines.
		props.put("NodeType", nodeProducer.getNodeType());
		context.registerService(NodeProducer.class, nodeProducer, props);
	}

	public void stop(BundleContext context) {
		Activator.context = null;
	}
}
