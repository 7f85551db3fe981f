/*
 * Types a parameter can be created with, each carrying a readable description returned by getName
 * rather than by name().
 */
package com.calrotec.wsnlibrary.netmodel;

/**
 * Enumeration of possible node parameter types
 *
 */
public enum NodeParameterType {
	
	AnalogHistory("Analog value with history"),
	DigitalHistory("Digital value with history"),
	Analog("Analog value"),
	Digital("Digital value");
	
	private final String name;
	
	private NodeParameterType(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

}
