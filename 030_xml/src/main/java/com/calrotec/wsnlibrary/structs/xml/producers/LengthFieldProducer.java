/*
 * Builds a length field whose Value type is named by the type attribute of the start tag. The type
 * is read at level 1; building applies the inherited order setting and asks the registry for a
 * Value of that type.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.LengthField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class LengthFieldProducer extends AbstractSerializableElementProducer<LengthField> {

    public static final String TYPE = "length";
    private String type;

    public LengthFieldProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    public LengthField getElement(Block parent) {
        LengthField field = super.getElement(parent);
        field.order(getOrder());
        field.setValue(getRegistry().createValue(type));
        return field;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            // Stays null if the attribute is missing and is then passed to createValue as null.
            this.type = attributes.getValue("type");
        }
    }

    @Override
    protected LengthField constructElement() {
        // The element is constructed with this producer's type string.
        return new LengthField(TYPE);
    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementType() {
        return TYPE;
    }
}
