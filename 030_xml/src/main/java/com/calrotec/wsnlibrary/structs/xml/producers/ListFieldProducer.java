/*
 * Handles the plain list field type; parsing and building come from AbstractListFieldProducer, and
 * this class only supplies the type name and a new ListField.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.ListField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

public class ListFieldProducer extends AbstractListFieldProducer<ListField> {

    public static final String TYPE = "list";

    public ListFieldProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected ListField constructElement() {
        return new ListField();
    }
}
