/*
 * Supplies the or condition type: it names the element type and creates an OrElement, leaving
 * parsing and building to AbstractLogicProducer.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.OrElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

public class OrProducer extends AbstractLogicProducer<OrElement> {

    public static final String TYPE = "or";

    public OrProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    protected OrElement constructElement() {
        return new OrElement();
    }

    @Override
    public String getElementType() {
        return TYPE;
    }
}
