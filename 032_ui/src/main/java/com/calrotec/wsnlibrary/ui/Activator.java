/*
 * OSGi bundle activator. On start it stores the bundle context in a static field, which the other
 * classes here use for their service lookups. It then registers a Runner for the main frame,
 * tagged with a Run-Class property, one LafDescriptor per look and feel, and the confirmations
 * preferences page. stop clears the context.
 */
package com.calrotec.wsnlibrary.ui;

import com.calrotec.wsnlibrary.Runner;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.UIManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Class for publishing and also accessing OSGi services.
 * 
 */
public class Activator implements BundleActivator {

  /** Context of the bundle where the application resides */
  public static BundleContext context;
  
  /**
   * {@inheritDoc}
   */
  public void start(BundleContext context) throws Exception {
    // The context must be stored first, because the services registered below and the lookups they
    // make later read Activator.context.
    Activator.context = context;
    
    Dictionary<String, String> props;
    
    props = new Hashtable<String, String>();
    props.put("Run-Class", "com.calrotec.wsnlibrary.ui.MainFrame");
    context.registerService(Runner.class, new MainFrameRunner(), props);
    
    registerLafs();
    
    registerPreferencePages();
  }
  
  /**
   * Registers the cross-platform look and feel and, if different, the system one.
   */
  private void registerLafs() {
    String systemLaf = UIManager.getSystemLookAndFeelClassName();
    String defaultLaf = UIManager.getCrossPlatformLookAndFeelClassName();
    
    registerLaf("Default", defaultLaf);
    // The cross-platform LAF is always registered as "Default". The system LAF is registered as
    // "System" only when its class differs, so one class never gets two descriptors.
    if (!systemLaf.equals(defaultLaf)) {
      registerLaf("System", systemLaf);
    }
  }

  private void registerLaf(String lafName, String lafClass) {
    
    try {
      Dictionary<String, String> props = new Hashtable<String, String>();
      // MainFrame.setLaf finds a descriptor by matching this LookAndFeel property against the
      // stored class name.
      props.put("LookAndFeel", lafClass);
      
      LafDescriptor descr = new LafDescriptor(lafName, 
                                              lafClass, 
                                              this.getClass().getClassLoader());
      context.registerService(LafDescriptor.class, descr, props);
      
    } catch (Exception e) {
      // A failure is only printed to stderr, and the caller still goes on to register the
      // remaining LAFs.
      System.err.println("[ERROR] Failed to register \"" + lafClass + "\" LAF");
    }
  }
  
  private void registerPreferencePages() {
    ConfirmationsPreferencesPage page = new ConfirmationsPreferencesPage();
    // The page is registered without any service properties.
    context.registerService(PreferencesPage.class, page, null);
  }

  /**
   * {@inheritDoc}
   */
  public void stop(BundleContext context) throws Exception {
    Activator.context = null;
  }
  
}
