/*
 * Builds a masked list field, taking the mask size from the size attribute of its start tag. The
 * size is read at level 1 and applied to each element built afterwards; list handling is inherited
 * from AbstractListFieldProducer.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.MaskedListField;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class MaskListFieldProducer extends AbstractListFieldProducer<MaskedListField> {

    public static final String TYPE = "masklist";
    /**
     * Stays 0 until a level-1 start tag has been read.
     */
    private int size;

    public MaskListFieldProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    public MaskedListField getElement(Block parent) {
        MaskedListField field = super.getElement(parent);
        field.setMaskSize(size);
        return field;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            // Integer.decode also takes hex and octal, e.g. "0x08" and "010" both give 8.
            this.size = Integer.decode(attributes.getValue("size"));
        }
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected MaskedListField constructElement() {
        return new MaskedListField();
    }
}
