/*
 * A shared base for protocol factories that read structure definitions from a folder. getFolder
 * picks the folder, and createFactory builds a plugin factory registry whose file module loader
 * reads from it.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.protocol.ProtocolFactory;
import com.calrotec.wsnlibrary.structs.xml.FileModuleLoader;
import com.calrotec.wsnlibrary.structs.xml.PluginFactoryRegistry;

import java.util.Properties;

public abstract class WSNDemoXMLFactory implements ProtocolFactory {
	
	/**
	 * @return Factory registry that loads its modules from the given folder.
	 */
	protected PluginFactoryRegistry createFactory(ValueRegistry valueRegistry, String folder) {
		PluginFactoryRegistry factory = new PluginFactoryRegistry(valueRegistry);
		factory.setModuleLoader(new FileModuleLoader(folder, valueRegistry, factory));
		return factory;
	}

	protected String getFolder(Properties properties) {
		// properties must not be null. Without an "XML folder" entry, the folder "protocol" is
		// used.
		String folder = properties.getProperty("XML folder");
		if (folder == null)
			folder = "protocol";
		return folder;
	}

}
