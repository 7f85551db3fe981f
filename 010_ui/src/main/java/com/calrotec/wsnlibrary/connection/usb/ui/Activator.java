/*
 * Registers a USB connection UI factory as an OSGi service when the bundle starts, and clears the
 * static context when the bundle stops.
 */
package com.calrotec.wsnlibrary.connection.usb.ui;

import com.calrotec.wsnlibrary.connection.ui.ConnectionUIFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * USB UI plugin activator
 */
public class Activator implements BundleActivator 
{
    static BundleContext context;

    public void start(BundleContext bcontext) 
    {
        context = bcontext;
        
        USBConnectionUIFactory factory = new USBConnectionUIFactory();
        Dictionary<String, String> props = new Hashtable<>();
        
        // The ConnectionType property comes from the factory itself, so lookups filtering on it
        // find this factory under "USB".
        props.put("ConnectionType", factory.getConnectionType());
        
        bcontext.registerService(ConnectionUIFactory.class, factory, props);
    }

    public void stop(BundleContext bcontext) 
    {
        context = null;
    }
}
