/*
 * Parses a struct definition held in a string with SAX and returns the finished Struct from a new
 * StructProducer. Unlike the file loader, it checks no root element, so every tag is passed to the
 * producer. Its factories always come from OSGi services through a PluginFactoryRegistry, so the
 * bundle must be started.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Struct;
import com.calrotec.wsnlibrary.structs.xml.producers.StructProducer;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class StructStringXmlLoader extends DefaultHandler{
	private StructProducer structProducer = null;
	private String tagString = "";
	private ValueRegistry valueRegistry;
	/**
	 * Given to each StructProducer this loader creates; setProperties replaces the reference.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	

	public StructStringXmlLoader(ValueRegistry valueRegistry)
	{
		this.valueRegistry = valueRegistry;
	}
	
    /**
     * A parse failure is logged and rethrown as StructProducerException.
     */
    public Struct loadCommandFromXML(String strXML) {
		// Passing null sets the include factory's module loader to null before parsing, and the
		// include service must already be registered.
		PluginFactoryRegistry factory = new PluginFactoryRegistry(valueRegistry, null);
    	// A fresh producer for each call, so elements from an earlier string do not carry over.
    	structProducer = new StructProducer(valueRegistry, factory, properties);
		
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// External entities are disabled so the parser does not read files or URLs that the
			// string names.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);
			xr.setErrorHandler(this);
			StringReader r = new StringReader(strXML);
			xr.parse(new InputSource(r));
			
		} catch (Exception e) {
			SysLogger.getLogger(getClass()).error("Fail to parse command from XML string", e);		
			throw new StructProducerException("Parse command from XML string: " + e.getMessage(), e);
		}
    
		// The struct is taken from the producer only after the whole string has been parsed.
		return structProducer.getElement(null);
    }
	
	
	public Map<String, Object> getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(Map<String, Object> props)
	{
		this.properties = props;
	}
	
	
	public void startElement(String uri, String name, String qName, Attributes atts) {
		try {
				// Pending text is flushed before the new tag opens, so it goes to the enclosing
				// element.
				if (!"".equals(tagString)) {
    				structProducer.setValue(tagString);
    				tagString = "";
    			}
		} catch (Exception e) {
			SysLogger.getLogger(getClass()).error("Fail while parse start element", e);
			throw new RuntimeException(e);		
		}
		structProducer.startElement(qName, atts);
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
        	SysLogger.getLogger(getClass()).error("Fail while parse end element", e);
			throw new RuntimeException(e);
        }
		
		structProducer.endElement(qName);
	}
	
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		// Chunks are trimmed one by one, so spaces at chunk edges inside one text node are lost.
		tagString += String.copyValueOf(ch, start, length).trim();
	}
}
