/*
 * Builds a named struct block from the name, uname, shortcut and read attributes of its start tag,
 * then builds its children into it. Its unique name falls back to the plain name. A struct with
 * either attribute therefore matches reference lookups by that name and stops upward path
 * searches.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Struct;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.Map;

import org.xml.sax.Attributes;

public class StructProducer extends AbstractBlockProducer<Struct> implements NamedBlockProducer {

    public static final String TYPE = "struct";

    private String name;
    private String uName;
    private String shortcut;
    /**
     * Defaults to true when no read attribute is given.
     */
    private boolean read = true;

    public StructProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // When no uname was given, this also changes getUName, so include renames affect lookups
        // too.
        this.name = name;
    }

    @Override
    public Struct getElement(Block parent) {
        Struct struct = super.getElement(parent);
        // The built struct gets the plain name, not uName.
        struct.setName(this.name);
        struct.setShortcut(this.shortcut);
        struct.setReadFromPacket(read);
        // Children are built only after the struct's own properties are set.
        this.initChilds(struct);
        return struct;
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            // Each attribute overwrites only when present, so defaults and earlier values are kept
            // otherwise.
            if (attributes.getValue("name") != null) {
                this.name = attributes.getValue("name");
            }
            if (attributes.getValue("uname") != null) {
                this.uName = attributes.getValue("uname");
            }
            if (attributes.getValue("shortcut") != null) {
                this.shortcut = attributes.getValue("shortcut");
            }
            if (attributes.getValue("read") != null) {
                // Anything other than "true", ignoring case, gives false.
                this.read = Boolean.parseBoolean(attributes.getValue("read"));
            }
        }
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected Struct constructElement() {
        return new Struct();
    }

    @Override
    public String getUName() {
        if (uName != null) {
            return uName;
        }
        return name;
    }
}
