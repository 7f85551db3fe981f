/*
 * On start, publishes a LafDescriptor service naming the JGoodies Plastic3D look-and-feel with its
 * class loader, and tags it with the class name; on stop, clears the shared context.
 */
package com.calrotec.wsnlibrary.ui.laf.jgoodies;

import com.calrotec.wsnlibrary.ui.LafDescriptor;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    
    /**
     * Set in start and reset to null in stop, so it is null whenever the bundle is not active.
     */
    static BundleContext context;
    
   
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        
        String lafClassName = Plastic3DLookAndFeel.class.getName();
        
        Dictionary<String, String> props;
        props = new Hashtable<String, String>(); 
        // Service properties let consumers select this registration with an OSGi filter on the
        // class name.
        props.put("LookAndFeel", lafClassName);
        
        LafDescriptor descr = new LafDescriptor("JGoodies \"Plastic\"", lafClassName, Plastic3DLookAndFeel.class.getClassLoader());
        context.registerService(LafDescriptor.class, descr, props);
        
    }

    
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
        
    }
    
}
