/*
 * OSGi bundle activator that publishes this plugin's views, perspective, shared environment and
 * help set as services when the bundle starts. It keeps the bundle context in a static field so
 * the plugin's actions can look those services up later through ServiceController.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.help.ui.HelpDescriptor;
import com.calrotec.wsnlibrary.ui.Perspective;
import com.calrotec.wsnlibrary.ui.View;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

  /**
   * Read by the actions for service lookups; it is null before start and after stop, so lookups
   * outside that window have no context.
   */
  static BundleContext context;

  public void start(BundleContext context) {
    Activator.context = context;

    View[] views = {
      new WSNDemoNetView(),
      new WSNDemoNodeParametersView(), 
      new WSNDemoNodeHistoryView(), 
      new WSNDemoNodesListView(), 
      new WSNDemoOrphanedNodesView()};
    for (View view : views) {
      Dictionary d = new Hashtable();
      // Each view is registered under its own ID as the ViewID property.
      d.put("ViewID", view.getID());
      context.registerService(View.class, view, d);
    }

    context.registerService(WSNDemoEnvironment.class, new WSNDemoEnvironment(), null);
    
    String perspective = "com.calrotec.wsnlibrary.netmodel.wsndemo.ui.WSNDemoPerspective";
    Dictionary<String, String> d = new Hashtable<String, String>();
    d.put("PerspectiveName",perspective);
    context.registerService(Perspective.class, new WSNDemoPerspective(), d );

    context.registerService(WSNDemoEnvironment.class, new WSNDemoEnvironment(), null);

    ClassLoader cl = getClass().getClassLoader();
    // The help set is found through this bundle's class loader, and that loader is passed along
    // with the URL.
    URL url = cl.getResource("help/main.hs");
    context.registerService(HelpDescriptor.class, new HelpDescriptor(url, cl), null);  
  }

  public void stop(BundleContext context) {
    Activator.context = null;
  }
}
