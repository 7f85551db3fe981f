/*
 * Parses a struct definition file with SAX, feeds its elements into a fresh StructProducer, and
 * returns that producer named after the file without its extension. Parsing state is kept in
 * fields and reset at the start of each load, so one instance can load files one after another but
 * not concurrently. The root element decides the result: loadCommandFromXML accepts only a
 * "struct" root and loadBlockProducerFromXML only a "module" root, and each returns null
 * otherwise.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.xml.producers.StructProducer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class StructFileXmlLoader extends DefaultHandler { 
	private StructProducer structProducer = null;
	/**
	 * Text collected from characters callbacks; it is flushed to the producer at the next start or
	 * end tag.
	 */
	private String tagString = "";
	private ValueRegistry valueRegistry;
	private FactoryRegistry factoryRegistry;
	
	/**
	 * Record which root kind was seen during the last parse.
	 */
	private boolean loadCommand, loadBlock;
	// set once a top-level "struct" or "module" element is found; only then are elements handed to the producer
	private boolean work = false;
	/**
	 * Current element depth; 0 means the next start tag is the root.
	 */
	private int level = 0;
	/**
	 * Given to each StructProducer created; setProperties replaces the map reference rather than
	 * copying it.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	
	public StructFileXmlLoader(ValueRegistry valueRegistry, 
			FactoryRegistry factoryRegistry)
	{
		this.valueRegistry = valueRegistry;
		this.factoryRegistry = factoryRegistry;
	}
	
	public Map<String, Object> getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(Map<String, Object> props)
	{
		this.properties = props;
	}
	
	
    protected StructProducer loadFromXML(String fileName) {
    	loadCommand = false;
    	loadBlock = false;
    	work = false;
    	level = 0;
    	
		// A new producer for each load, so elements from an earlier file do not carry over.
		structProducer = new StructProducer(valueRegistry,
				factoryRegistry, properties);
		
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// Disabling external entities keeps the parser from reading other files or URLs that
			// the document names.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			xr.setErrorHandler(this);
			FileReader r = new FileReader(fileName);
			xr.parse(new InputSource(r));
			
		} catch (Exception e) {
			SysLogger
				.getLogger(getClass())
				.error("Fail while parse command file: '" +fileName +"'", e);
			// Any exception from reading or parsing becomes a StructProducerException whose
			// message includes the first stack frame.
			throw new StructProducerException("Parse command file: " + 
					fileName + " " + e.getMessage() + " in " + e.getStackTrace()[0], e);
		}

		File file = new File(fileName);
		// For "a/b/cmd.v2.xml" the name becomes "cmd.v2"; a file name with no dot makes substring
		// throw.
		structProducer.setName(file.getName().substring(0, 
				file.getName().lastIndexOf(".")));
		
		return structProducer;
    }
	
	public StructProducer loadCommandFromXML(String fileName) {
		StructProducer toReturn = null;
    	
		toReturn = loadFromXML(fileName);
		
		// The whole file is parsed even when the root is not "struct"; only the result is dropped.
		if (!loadCommand)
			toReturn = null;
		
		return toReturn;
	}

	public StructProducer loadBlockProducerFromXML(String fileName) {
		StructProducer toReturn = null;
    	
		toReturn = loadFromXML(fileName);
		
		if (!loadBlock)
			toReturn = null;
		
		return toReturn;
	}
	
	public void startElement(String uri, String name, String qName, Attributes atts) {
		try {
				// Pending text is flushed before the new tag opens, so it goes to the enclosing
				// element.
				if (work)
						if (!"".equals(tagString)) {
		    				structProducer.setValue(tagString);
		    				tagString = "";
		    			}
		    } catch (Exception e) {
		    	 throw new RuntimeException(e);
		    }
		
		// Only the root tag is tested; a root other than "struct" or "module" leaves work false,
		// so startElement passes no tag to the producer.
		if (level == 0) {
			if ("struct".equals(qName)) {
				work = true; 
				loadCommand = true;
			}
			else
				if ("module".equals(qName)) {
					work = true;
					loadBlock = true;
				}
		}
		
		if (work) {
			structProducer.startElement(qName, atts);
		}
		
		level++;
	}
	
	public void endElement(String uri, String name, String qName) {
		try
        {
			// Text is flushed before the closing tag, so it goes to the element being closed.
			if (!"".equals(tagString)) {
				structProducer.setValue(tagString);
				tagString = "";
			}	
        } catch (Exception e)
        {
			SysLogger
				.getLogger(getClass())
				.error("End element parsing error", e);
			throw new RuntimeException(e);
        }
		
		structProducer.endElement(qName);
		
		level--;
	}
	
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		// Each chunk is trimmed separately, so a text node split into chunks loses the spaces at
		// their edges, e.g. "a " then "b" becomes "ab".
		tagString += String.copyValueOf(ch, start, length).trim();
	}
}
