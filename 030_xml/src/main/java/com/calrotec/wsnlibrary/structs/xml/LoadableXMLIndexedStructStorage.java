/*
 * Fills an indexed struct storage by walking a folder tree and loading each file ending in ".xml"
 * whose root element is "struct". Each loaded producer's element is stored under the file name up
 * to its first dot. A file that fails to load is logged and skipped, so one bad file does not stop
 * the rest.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.IndexedStructStorage;
import com.calrotec.wsnlibrary.structs.xml.producers.StructProducer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.File;
import java.util.Map;

public class LoadableXMLIndexedStructStorage extends IndexedStructStorage
{

	private StructFileXmlLoader producer;
	private SysLogger logger;
	
	public LoadableXMLIndexedStructStorage(ValueRegistry valueRegistry,
			FactoryRegistry factoryRegistry)
	{
		logger = SysLogger.getLogger(getClass());
		producer = new StructFileXmlLoader(valueRegistry, factoryRegistry);
	}
	
	public Map<String, Object> getProperties()
	{
		return producer.getProperties();
	}

	/**
	 * The map is handed to the loader and reaches each StructProducer it creates afterwards.
	 */
	public void setProperties(Map<String, Object> props)
	{
		producer.setProperties(props);
	}

	public void loadFromFolder(String path)
	{
		File dir = new File(path);
		
		if (!dir.exists()) {
			logger.error("file '" + dir.getAbsolutePath() + "' doesn't exist.");
			return;
		}
		
		File[] files = dir.listFiles();
		
		if (files == null)
			return;
		
		// lastIndexOf > 0 skips names with no dot or whose only dot is at the start, such as
		// ".xml"; the extension test is case-sensitive. Entries that are not matching files are
		// recursed into when they are non-hidden directories.
		for (File f : files)
			if (f.isFile() &&
				(f.getName().lastIndexOf('.') > 0) &&
				(f.getName().substring(f.getName().lastIndexOf('.'))).equals(".xml")) {
				try {
					// A null result means the root element was not "struct", e.g. a module file,
					// and the file is ignored.
					StructProducer prod = producer.loadCommandFromXML(f.getPath());
					if (prod != null) {
						// The key uses the first dot, so "a.b.xml" is stored as "a".
						addCommand(
								f.getName().substring(0, f.getName().indexOf(".")),
								prod.getElement(null));
					}
				} catch (Exception e) {
					SysLogger
						.getLogger(getClass())
						.error("Fail to load command from file " + f.getPath(), 
								e);
					
					System.err.println("Exception message: "+e.getMessage());
				}
			}
			else
				if (f.isDirectory() && !f.isHidden())
					loadFromFolder(f.getAbsolutePath());
	}
}
