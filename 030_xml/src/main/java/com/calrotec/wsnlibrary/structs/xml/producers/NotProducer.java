/*
 * Supplies the not condition type: it names the element type and creates a NotElement, leaving
 * parsing and building to AbstractLogicProducer.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.NotElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

public class NotProducer extends AbstractLogicProducer<NotElement> {

    public static final String TYPE = "not";

    public NotProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }



    @Override
    protected NotElement constructElement() {
        return new NotElement();
    }

    @Override
    public String getElementType() {
        return TYPE;
    }
}
