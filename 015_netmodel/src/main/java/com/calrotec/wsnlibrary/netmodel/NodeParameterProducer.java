package com.calrotec.wsnlibrary.netmodel;

/*
 * Producer interface for Node parameters
 */
public interface NodeParameterProducer {
	
	public NodeParameter createParameter(String parameterName);

}
