/*
 * Builds a sizeof field from three start-tag attributes: type selects the Value the registry
 * creates, value names a referenced element, and hidden sets the hidden flag. The reference is
 * resolved when the field is built. The search covers whole enclosing blocks, so it may point to
 * an element placed after this one.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.SizeOfField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class SizeOfProducer extends AbstractNamedElementProducer<SizeOfField> {

    public static final String TYPE = "sizeof";
    private String type;
    private String value;
    private boolean hidden = false;

    public SizeOfProducer(ValueRegistry registry, FactoryRegistry factoryRegistry, Map<String, Object> properties) {
        super(registry, factoryRegistry, properties);
    }

    @Override
    public void endElement(String name) {
        super.endElement(name);
    }

    @Override
    public SizeOfField getElement(Block parent) {
        SizeOfField field = super.getElement(parent);
        field.setValue(this.getRegistry().createValue(this.type));
        // The path is null when the name is not found in any block up to the first uniquely named
        // one.
        field.setControlElementPath(ElementProducerUtils.generateElementPath(this, this.value, false));
        field.setHidden(hidden);
        return field;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            this.type = attributes.getValue("type");
            this.value = attributes.getValue("value");
            // Boolean.parseBoolean gives true only for "true" in any case; a missing attribute
            // gives false.
            this.hidden = Boolean.parseBoolean(attributes.getValue("hidden"));
        }
    }


    @Override
    protected SizeOfField constructElement() {
        return new SizeOfField();
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

}
