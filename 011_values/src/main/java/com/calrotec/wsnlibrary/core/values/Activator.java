/*
 * When the OSGi bundle starts, stores the context in a static field that PluginsValueRegistry
 * reads. It then registers one prototype instance of each value type as a ValueFactory service,
 * tagged with its type name. Stop clears the context again.
 */
package com.calrotec.wsnlibrary.core.values;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /** bundle context for services */
    static BundleContext context;

    public void start(BundleContext bundleContext) {
        context = bundleContext;
        ValueFactory[] factories = {
                new ByteValue(),
                new ShortValue(),
                new IntValue(),
                new FloatValue(),
                new UByteValue(),
                new UShortValue(),
                new UInt24Value(),
                new UIntValue(),
                new UInt48Value(),
                new ULongValue(),
                new StringValue()
        };
        for(ValueFactory factory: factories) {
            Dictionary properties = new Hashtable();
            // The ValueType property lets lookups filter by type name: (ValueType=int16) finds the
            // ShortValue prototype.
            properties.put("ValueType", factory.getValueType());
            context.registerService(ValueFactory.class, factory, properties);
        }
    }

    public void stop(BundleContext bundleContext) {
        context = null;
    }
}
