/*
 * Resolves included structs by parsing an XML module file under a base folder and caching each
 * top-level struct producer it finds under the key "file.name". Each getBlockProducer call
 * reparses the file through a new StructFileXmlLoader before reading the cache, so entries are
 * refreshed rather than reused.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.BlockProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.ElementProducer;
import com.calrotec.wsnlibrary.structs.xml.producers.StructProducer;

import java.util.HashMap;

public class FileModuleLoader implements ModuleLoader {
	private HashMap<String, StructProducer> includes;
	private String path;
	private ValueRegistry registry;
	private FactoryRegistry factoryRegistry;
	
	public FileModuleLoader(String path, ValueRegistry registry, FactoryRegistry factoryRegistry){
		this.factoryRegistry = factoryRegistry;
		this.path = path;
		includes = new HashMap<String, StructProducer>();
		this.registry = registry;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public StructProducer getBlockProducer(String file, String name) {
		StructProducer element = null;

		fillMap(file, name);
		// Returns null when the file holds no struct with that name; with a null name, fillMap
		// stores nothing.
		element = includes.get(file + "." + name);

		return element;
	}
	
	protected void fillMap(String file, String name)
	{
		StructFileXmlLoader producer = 
			new StructFileXmlLoader(registry, factoryRegistry);
		// The file is resolved as the base path joined to file with a forward slash, e.g. "defs"
		// and "common.xml" give "defs/common.xml".
		BlockProducer ble = 
			producer.loadBlockProducerFromXML(path + "/" + file);
		
		if (name != null)
			for (ElementProducer elem : ble.getChilds()) {
				if (elem instanceof StructProducer) {
					// Only direct children that are structs are cached, e.g. a struct named "hdr"
					// in "common.xml" becomes "common.xml.hdr".
					includes.put(file + "." + ((StructProducer)elem).getName(), (StructProducer)elem);	
				}
			}
	}
}
