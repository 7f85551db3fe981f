/*
 * Registers a BootloaderRunner as a Runner service, tagged with a Run-Class property, when the
 * bundle starts, and keeps the bundle context in a static field until the bundle stops.
 */
package com.calrotec.wsnlibrary.service.bootloader;

import com.calrotec.wsnlibrary.Runner;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi bundle activator for Bootloader Runner Service
 */
public class Activator implements BundleActivator
{

    /**
     * Set in start and cleared in stop, so it is null while the bundle is not active.
     */
    static BundleContext context;

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext ctx) throws Exception
    {
        Activator.context = ctx;
        Dictionary<String, String> map = new Hashtable<String, String>();
        // Service property giving the runner's class name.
        map.put("Run-Class", "com.calrotec.wsnlibrary.service.bootloader.BootloaderRunner");
        ctx.registerService(Runner.class, new BootloaderRunner(), map);

    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
        Activator.context = null;
    }

}
