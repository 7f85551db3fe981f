/*
 * Sets up the JavaHelp UI when the bundle starts: sets the content viewer UI, registers a HelpView
 * as a View service keyed by its ID, and publishes the JavaHelp class loader as a ClassLoader
 * service tagged UIClassLoader.
 */
package com.calrotec.wsnlibrary.help.ui;

import com.calrotec.wsnlibrary.ui.View;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.help.JHelp;
import javax.help.SwingHelpUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * JavaHelp activator
 */
public class Activator implements BundleActivator {

   /**
    * Shared with HelpUtils, which looks up HelpDescriptor services through it; null before start
    * and after stop.
    */
   static BundleContext context;
   
   public void start(BundleContext c) {
      context = c;
      
      SwingHelpUtilities.setContentViewerUI("javax.help.plaf.basic.ExternalLinkContentViewerUI");
      HelpView helpView = new HelpView();
      Dictionary<String, String> viewProps = new Hashtable<String, String>();
      viewProps.put("ViewID", helpView.getID());
      c.registerService(View.class, helpView, viewProps);
      
      //Publish the JavaHelp class loader as the UI class loader
      Dictionary<String, String> props = new Hashtable<String, String>();
      props.put("ClassLoaderId", "UIClassLoader");
      c.registerService(ClassLoader.class, JHelp.class.getClassLoader(), props);
   }
   
   public void stop(BundleContext c) {
      context = null;
   }
   
}
