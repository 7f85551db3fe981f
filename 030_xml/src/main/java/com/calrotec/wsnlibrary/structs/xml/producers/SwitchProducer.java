/*
 * Builds switch blocks from XML: startElement keeps the field attribute of the top-level element,
 * and getElement resolves it to an element path, stores that as the block's field path and
 * initialises its children. The path is resolved once and cached, so the attribute must be read
 * before the first getPath or getFieldValue call.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.SwitchBlock;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class SwitchProducer extends AbstractBlockProducer<SwitchBlock> {
    public static final String TYPE = "switch";

    private String field;
    private ElementPath path = null;

    public SwitchProducer(final ValueRegistry valueRegistry, final FactoryRegistry elementRegistry,
            Map<String, Object> properties) {
        super(valueRegistry, elementRegistry, properties);
    }

    @Override
    public SwitchBlock getElement(final Block parent) {
        final SwitchBlock result = super.getElement(parent);
        result.setFieldPath(getPath());
        initChilds(result);
        return result;
    }

    protected ElementPath getPath() {
        // Resolved on first use only; later changes to field no longer affect the cached path.
        if (this.path == null) {
            this.path = ElementProducerUtils.generateElementPath(this, this.field);
        }
        return this.path;
    }

    @Override
    public void startElement(final String uri, final Attributes attributes) {
        super.startElement(uri, attributes);
        // Only the level-1 element's field attribute is kept; deeper nested elements leave it
        // unchanged.
        if (getLevel() == 1) {
            this.field = attributes.getValue("field");
        }
    }

    public Value getFieldValue(final String path) {
        final ElementProducer fieldProducer = ElementProducerUtils.getElementProducer(getParent(), getPath());
        // Looks up the producer at the switch's path, starting from the parent; null is returned
        // when that producer is not a FieldProducer, which includes when none is found.
        if (fieldProducer instanceof FieldProducer) {
            return ((FieldProducer) fieldProducer).getValue(path);
        }
        return null;
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected SwitchBlock constructElement() {
        return new SwitchBlock();
    }

}
