/*
 * Creates node parameters by looking up the type registered for a parameter name and building the
 * matching implementation. Types are registered with setParameterType before createParameter is
 * called; a name with no type gets a plain latest-value parameter.
 */
package com.calrotec.wsnlibrary.netmodel;

import java.util.HashMap;
import java.util.Set;

/*
 * Default node parameter producer
 */
public class DefaultNodeParameterProducer implements NodeParameterProducer{
	
	private HashMap<String, NodeParameterType> parameterClasses = null;
	
	/**
	 * Fixed capacity passed to every history parameter this producer creates.
	 */
	private int historyLength = 10;
	
	public DefaultNodeParameterProducer(){
		parameterClasses = new HashMap<String, NodeParameterType>();
	}
	
	public void setParameterType(String parameterType, NodeParameterType parameterClass){
		parameterClasses.put(parameterType, parameterClass);
	}
	
	public void clearParameterTypes(){
		parameterClasses.clear();
	}
	
	public Set<String> getParameters(){
		return parameterClasses.keySet();
	}
	
	public NodeParameterType getParameterType(String parameterName){
		return parameterClasses.get(parameterName);
	}

	@Override
	public NodeParameter createParameter(String parameterName) {
		NodeParameterType parameterClass = getParameterType(parameterName);
		AbstractNodeParameter param = null;
		// Unregistered names fall back to Digital, so every branch assigns a parameter and null is
		// never returned.
		if (parameterClass == null)
			parameterClass = NodeParameterType.Digital;
		// Digital and Analog keep one value; DigitalHistory skips repeats; the remaining type,
		// AnalogHistory, stores each set value.
		if (parameterClass == NodeParameterType.Digital || parameterClass == NodeParameterType.Analog)
			param = new BasicNodeParameter(parameterName);
		else if (parameterClass == NodeParameterType.DigitalHistory)
			param = new DiffHistoryNodeParameter(parameterName, historyLength);
		else
			param = new HistoryNodeParameter(parameterName, historyLength);
		return param;
	}

}
