/*
 * Bundle activator that keeps the bundle context in a static field on start and registers two
 * services: the Bootloader view, tagged with its view ID, and a Runner that opens the main window
 * and then adds the Bootloader perspective.
 */
package com.calrotec.wsnlibrary.service.bootloader.ui;

import com.calrotec.wsnlibrary.Runner;
import com.calrotec.wsnlibrary.ui.View;
import com.calrotec.wsnlibrary.ui.Workspace;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	/**
	 * BootloaderPerspective and BootloaderViewComponent read this for service lookups, so start
	 * must run before either is used; stop sets it to null.
	 */
	static BundleContext context;

	public void start(BundleContext context) {
		Activator.context = context;
		final View view = new BootloaderView();
		
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("ViewID", view.getID());
		context.registerService(View.class, view, properties);

		properties = new Hashtable<String, String>();
		properties.put("Run-Class", BootloaderFrame.class.getName());
		context.registerService(Runner.class, new Runner() {
			public void run(String[] args) throws Exception {
				new BootloaderFrame();
				Workspace.get().addPerspective(new BootloaderPerspective());
			}
		}, properties);
	}

	public void stop(BundleContext context) {
		Activator.context = null;
	}
}
