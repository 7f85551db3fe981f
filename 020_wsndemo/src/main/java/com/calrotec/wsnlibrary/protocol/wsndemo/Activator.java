/*
 * Registers the WSN demo protocol with the OSGi framework when the bundle starts. It registers a
 * protocol factory under its type and the analyzer runner under its class name, and it keeps the
 * bundle context in a static field until stop.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.Runner;
import com.calrotec.wsnlibrary.protocol.ProtocolFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for plug-in
 */

public class Activator implements BundleActivator {

    static BundleContext context;
    
    public void start(BundleContext ctxt) {
        Activator.context = ctxt;
        
        ProtocolFactory protocolFactory = new DefaultWSNDemoXMLFactory();
        Dictionary<String, String> registrationProperties = new Hashtable<String, String>();
        registrationProperties.put("ProtocolType", protocolFactory.getType());
        // The ProtocolType property carries the factory type, "WSNDemo", so consumers can select
        // this factory by type.
        context.registerService(ProtocolFactory.class, protocolFactory, registrationProperties);
        
        Dictionary<String, String> analizerProperties = new Hashtable<String, String>();
        analizerProperties.put("Run-Class", WSNDemoAnalyzerRunner.class.getName());
        context.registerService(Runner.class, new WSNDemoAnalyzerRunner(), analizerProperties);
    }

    public void stop(BundleContext ctxt) {
        // The framework withdraws services registered through a bundle context when the bundle
        // stops, so only the static reference is cleared here.
        Activator.context = null;
    }
}
