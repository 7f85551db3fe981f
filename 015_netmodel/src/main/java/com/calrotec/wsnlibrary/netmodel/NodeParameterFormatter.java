/*
 * Turns parameter values into text using a format string registered per parameter name; every map
 * access holds the map's lock.
 */
package com.calrotec.wsnlibrary.netmodel;

import com.calrotec.wsnlibrary.core.values.Value;

import java.util.HashMap;

/*
 * Formats node parameter values using per-parameter formats
 */
public class NodeParameterFormatter {

	private final HashMap<String, String> parametersFormats = new HashMap<String, String>();

	public void putFormat(String parameterName, String format) {
		synchronized (parametersFormats) {
			parametersFormats.put(parameterName, format);
		}
	}

	public String formatValue(String parameterName, Value value) {
		synchronized (parametersFormats) {
			String formatName = parametersFormats.get(parameterName);
			// With no registered format the value's default toString is used; a null value throws
			// NullPointerException in either branch.
			if (formatName == null)
				return value.toString();
			return value.toString(formatName);
		}
	}
	
	public String getFormat(String parameterName)
	{
		synchronized (parametersFormats) {
			return parametersFormats.get(parameterName);
		}
	}

}
