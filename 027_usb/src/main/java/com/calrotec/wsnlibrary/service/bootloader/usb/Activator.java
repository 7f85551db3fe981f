/*
 * Registers a USBNodeProducer as a NodeProducer OSGi service, with property NodeType set to the
 * producer's node type. It keeps the bundle context in a static field, which stop() clears.
 */
package com.calrotec.wsnlibrary.service.bootloader.usb;

import com.calrotec.wsnlibrary.service.bootloader.NodeProducer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Package-visible and static so other classes in the package can read it; it is null before
	 * start and after stop.
	 */
	static BundleContext context;
	
	@Override
	public void start(BundleContext context) {
		Activator.context = context;
		//here we register NodeProducer
		USBNodeProducer producer = new USBNodeProducer();
		Dictionary<String,String> props = new Hashtable<String,String>();
		props.put("NodeType", producer.getNodeType());
		context.registerService(NodeProducer.class, producer, props);
	}

	@Override
	public void stop(BundleContext context) {
		Activator.context = null;
	}

}
