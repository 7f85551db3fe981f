/*
 * Holds the OSGi bundle context in a static field from start until stop, so package code can reach
 * it while the bundle is active.
 */
package com.calrotec.wsnlibrary.structs.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

@SuppressWarnings("javadoc")
public class Activator implements BundleActivator
{
    static BundleContext context;

    @Override
    public void start(BundleContext context)
    {
        Activator.context = context;
    }

    @Override
    public void stop(BundleContext context)
    {
        Activator.context = null;
    }
}
