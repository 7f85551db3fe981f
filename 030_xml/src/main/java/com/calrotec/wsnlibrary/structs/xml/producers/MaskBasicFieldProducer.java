/*
 * Builds a masked basic field whose mask size comes from the size attribute of the start tag. The
 * size is read at level 1 and set on each element built afterwards; all other field handling is
 * inherited.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.MaskedBasicField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class MaskBasicFieldProducer extends AbstractFieldProducer<MaskedBasicField> {

    public static final String TYPE = "maskvalue";
    /**
     * Stays 0 until a level-1 start tag has been read.
     */
    private int size;

    public MaskBasicFieldProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    public MaskedBasicField getElement(Block parent) {
        MaskedBasicField field = super.getElement(parent);
        field.setMaskSize(size);
        return field;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            // Integer.decode accepts decimal, hex and octal, so "16", "0x10" and "020" all give
            // 16.
            this.size = Integer.decode(attributes.getValue("size"));
        }
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected MaskedBasicField constructElement() {
        return new MaskedBasicField();
    }
}
