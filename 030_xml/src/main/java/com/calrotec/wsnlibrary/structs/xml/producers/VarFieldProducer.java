/*
 * Builds VarField elements from a "var" XML element: startElement records the value type from the
 * top-level element, setValue keeps the element's text, and getElement asks the value registry for
 * a value of that type and fills it with the text. Both the type and the text must be set before
 * getElement runs.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.VarField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class VarFieldProducer extends AbstractNamedElementProducer<VarField> {

    public static final String TYPE = "var";
    private String value;
    private String type;

    public VarFieldProducer(final ValueRegistry valueRegistry, final FactoryRegistry elementRegistry,
            Map<String, Object> properties) {
        super(valueRegistry, elementRegistry, properties);
    }

    /**
     * The end of the element needs no handling here, and the inherited endElement is not called.
     */
    @Override
    public void endElement(final String uri) {
    }

    @Override
    public VarField getElement(final Block parent) {
        final VarField result = super.getElement(parent);
        result.setValue(getRegistry().createValue(this.type));
        // When the registry yields no value for the type, the text is dropped and the field's
        // value stays null.
        if (result.getValue() != null) {
            result.getValue().setValue(this.value);
        }
        return result;
    }

    @Override
    public void setValue(final String value) {
        // Stored as raw text; it is only applied when getElement copies it into the created value.
        this.value = value;
    }

    @Override
    public void startElement(final String uri, final Attributes attributes) {
        super.startElement(uri, attributes);
        if (getLevel() == 1) {
            // without a type attribute the field defaults to uint8
            if (attributes.getValue("type") != null) {
                this.type = attributes.getValue("type");
            } else {
                this.type = "uint8";
            }
        }
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected VarField constructElement() {
        return new VarField();
    }

}
