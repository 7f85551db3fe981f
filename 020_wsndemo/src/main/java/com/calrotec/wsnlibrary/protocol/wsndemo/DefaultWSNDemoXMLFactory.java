/*
 * A concrete WSNDemo factory. Each createProtocol call resolves the XML folder from the
 * properties, builds a factory registry over it and returns a new stream.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.PluginFactoryRegistry;

import java.util.Properties;

public class DefaultWSNDemoXMLFactory extends WSNDemoXMLFactory {

	public static final String TYPE = "WSNDemo";
	
	@Override
	public DefaultWSNDemoXMLStream createProtocol(ValueRegistry valueRegistry, Properties properties) {
		String folder = getFolder(properties);
		PluginFactoryRegistry factory = createFactory(valueRegistry, folder);
		return new DefaultWSNDemoXMLStream(valueRegistry, factory, folder);
	}

	@Override
	public String getType() {
		return TYPE;
	}

}
