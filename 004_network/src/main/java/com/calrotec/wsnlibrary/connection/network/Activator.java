/*
 * Makes the TCP/IP connection factory available through the OSGi service registry when the bundle
 * starts, under two ConnectionType values. start keeps the bundle context in a static field, then
 * registers two separate NetworkConnectionFactory instances, one for each name. stop does nothing.
 */
package com.calrotec.wsnlibrary.connection.network;

import com.calrotec.wsnlibrary.connection.ConnectionFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * osgi activator for NetworkConnection 
 */
public class Activator implements BundleActivator
{

    /**
     * Set on each start and left unchanged by stop, so it keeps the last context after the bundle
     * stops.
     */
    static BundleContext context;

    public void start(BundleContext context)
    {
        Activator.context = context;
        ConnectionFactory factory = new NetworkConnectionFactory();
        // registers the factory under its own connection type name
        Dictionary<String, String> props = new Hashtable<>();
        // factory.getName() yields NetworkConnection.TYPE, "TCP/IP". This instance only supplies
        // the name; the factory that gets registered is a fresh one.
        props.put("ConnectionType", factory.getName());
        context.registerService(ConnectionFactory.class,
                new NetworkConnectionFactory(), props);
        
        // registers the factory under the "TCP" alias
        props = new Hashtable<>();
        // "TCP" is the same alias that NetworkConnectionFactory.isValidType accepts in connection
        // strings.
        props.put("ConnectionType", "TCP");
        context.registerService(ConnectionFactory.class,
                new NetworkConnectionFactory(), props);
    }

    public void stop(BundleContext context)
    {
    }
}
