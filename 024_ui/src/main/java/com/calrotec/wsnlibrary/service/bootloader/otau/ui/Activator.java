/*
 * On bundle start, keeps the OSGi context in a static field and registers three services: an
 * OTAUExtensionUI under BootloaderExtensionUI, an ImageConverterView under View keyed by its
 * ViewID, and an ImageConverterPerspective under Perspective keyed by its class name. Stop only
 * clears the static context, and the framework unregisters the bundle's services.
 */
package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import com.calrotec.wsnlibrary.service.bootloader.ui.BootloaderExtensionUI;
import com.calrotec.wsnlibrary.ui.Perspective;
import com.calrotec.wsnlibrary.ui.View;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	static BundleContext context;

	public void start(BundleContext context) {
		Activator.context = context;
		
		// register ui
		OTAUExtensionUI otau = new OTAUExtensionUI();
		context.registerService(BootloaderExtensionUI.class, otau, null);
		
		ImageConverterView imageConverterView = new ImageConverterView();
		Dictionary<String, String> props = new Hashtable<String, String>();
		props.put("ViewID", imageConverterView.getID());
		context.registerService(View.class, imageConverterView, props);
		// A fresh Hashtable keeps the ViewID entry out of the perspective's properties.
		props = new Hashtable<String, String>();
		props.put("PerspectiveName", ImageConverterPerspective.class.getName());
		context.registerService(Perspective.class, new ImageConverterPerspective(), props);
	}

	public void stop(BundleContext context) {
		Activator.context = null;
	}

}
