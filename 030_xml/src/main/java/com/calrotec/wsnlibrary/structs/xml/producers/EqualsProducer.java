/*
 * Builds an equals condition that compares a referenced field with a literal. The field name comes
 * from the start tag's value attribute and the literal from the text passed to setValue. When the
 * element is built, the name is resolved to a path relative to this producer's parent, and the
 * referenced FieldProducer converts the literal into a Value. getField and setField let the
 * reference be rewritten before building.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.EqualsElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class EqualsProducer extends AbstractElementProducer<EqualsElement> implements LogicProducer {

    public static final String TYPE = "equals";
    private String fieldName;
    private String value;

    public EqualsProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    public String getField() {
        return this.fieldName;
    }

    public void setField(String field) {
        this.fieldName = field;
    }

    @Override
    public EqualsElement getElement(Block parent) {
        EqualsElement element = super.getElement(parent);
        // Uses the onTopOnly search, so each block is scanned only up to this producer.
        ElementPath path = ElementProducerUtils.generateElementPath(this, fieldName);
        ElementProducer fieldProducer = ElementProducerUtils.getElementProducer(this.getParent(), path);
        // If no path was found or the target is not a FieldProducer, the element is returned
        // without parameters.
        if(fieldProducer instanceof FieldProducer){
            element.setParameters(path, ((FieldProducer)fieldProducer).getValue(value));
        }
        return element;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            fieldName = attributes.getValue("value");
        }
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected EqualsElement constructElement() {
        return new EqualsElement();
    }
}
