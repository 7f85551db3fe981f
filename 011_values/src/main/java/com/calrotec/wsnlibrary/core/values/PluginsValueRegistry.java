/*
 * Looks up value factories among the OSGi services that Activator registers, filtering on their
 * ValueType property. createValue returns null when no factory matches.
 */
package com.calrotec.wsnlibrary.core.values;

import com.calrotec.wsnlibrary.ServiceController;

/**
 * Value Registry working with OSGi Services.
 */
public class PluginsValueRegistry implements ValueRegistry {

    @Override
    public Value createValue(String valueName) {
    	ValueFactory factory = getValueFactory(valueName);
    	return (factory != null) ? factory.createValue() : null;
    }


	@Override
	public ValueFactory getValueFactory(String valueName) {
    	// Builds a filter such as (ValueType=uint8) from the requested name.
    	return ServiceController.getService(Activator.context, ValueFactory.class, "(" + "ValueType" + "=" + valueName + ")");
	}
}
