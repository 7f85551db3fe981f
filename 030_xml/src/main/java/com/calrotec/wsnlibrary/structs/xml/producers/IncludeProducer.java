/*
 * Inlines a block that ModuleLoader loads from another file, as a plain BasicBlock, and can rename
 * elements inside it. The start tag supplies the file and block name, and nested rename tags fill
 * a from-to map. On end tags that leave the level at 1, each collected rename is applied to the
 * loaded children, which triggers loading. getChilds exposes the loaded block's children, and
 * building reparents each of them to this producer before creating its element.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.BasicBlock;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;
import com.calrotec.wsnlibrary.structs.xml.ModuleLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class IncludeProducer extends AbstractElementProducer<BasicBlock> implements BlockProducer {
    public static final String TYPE = "include";
    /**
     * Keyed by old name; a repeated from attribute replaces the earlier target.
     */
    private HashMap<String, String> renameMap;
    private ModuleLoader moduleLoader;
    private String name;
    private String fileName;
    /**
     * Loaded on first use and then reused by getChilds, getElement and the renames.
     */
    private BlockProducer blockProducer = null;

    public IncludeProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties, ModuleLoader moduleLoader) {
        super(registry, factory, properties);
        this.moduleLoader = moduleLoader;
        this.renameMap = new HashMap<String, String>();
    }

    protected BlockProducer getBlockProducer() {
        if (blockProducer == null) {
            // Relies on fileName and name having been read from the start tag.
            blockProducer = moduleLoader.getBlockProducer(fileName, name);
        }
        return blockProducer;
    }

    @Override
    public List<ElementProducer> getChilds() {
        return getBlockProducer().getChilds();
    }

    @Override
    public BasicBlock getElement(Block parent) {
        BasicBlock block = super.getElement(parent);
        // Without a module loader the block is returned with no elements.
        if (moduleLoader != null) {
            List<ElementProducer> childProducers = this.getBlockProducer().getChilds();
            for (ElementProducer prod : childProducers) {
                // Reparenting makes this include the parent that the loaded producers' path
                // lookups start from.
                prod.setParent(this);
                block.addElement(prod.getElement(block));
            }
        }
        return block;
    }

    /**
     * Text content of the include tag is ignored.
     */
    @Override
    public void setValue(String value) {
    }

    @Override
    public void startElement(String name, Attributes attributes) {
        super.startElement(name, attributes);
        if (getLevel() == 1) {
            this.name = attributes.getValue("name");
            this.fileName = attributes.getValue("file");
            this.name = attributes.getValue("name");
        } else if (getLevel() == 2) {
            if ("rename".equals(name)) {
                this.renameMap.put(attributes.getValue("from"), attributes.getValue("to"));
            }
        }
    }

    @Override
    public void endElement(String name) {
        super.endElement(name);
        // getChilds loads the module here if it has not been loaded yet.
        if (getLevel() == 1) {
            //rename elements
            for (String key : renameMap.keySet()) {
                this.renameBlock(this, key, renameMap.get(key));
            }
        }
    }

    /**
     * Recursive rename by getName: the first matching named child on each level gets newName and
     * its own children are not searched; equals conditions under if producers whose field is
     * exactly oldName are retargeted; every other block child is searched in turn. Dotted or
     * dashed field references do not match.
     */
    private void renameBlock(BlockProducer block, String oldName, String newName) {
        boolean renamed = false;
        for (ElementProducer elem : block.getChilds()) {
            if (elem instanceof NamedElementProducer) {
                if (!renamed && oldName.equals(((NamedElementProducer) elem).getName())) {
                    ((NamedElementProducer) elem).setName(newName);
                    // Only the first match at a given level is renamed; the remaining siblings
                    // are still visited so their conditions are updated.
                    renamed = true;
                    continue;
                }
            } else if (elem instanceof IfProducer) {
                for (LogicProducer logicElement : ((IfProducer) elem).getLogicProducers()) {
                    if (logicElement instanceof LogicBlockProducer) {
                        renameLogicElement((LogicBlockProducer) logicElement, oldName, newName);
                    }
                    // Equals conditions placed directly in the if are handled here; nested ones
                    // through renameLogicElement.
                    if (logicElement instanceof EqualsProducer && oldName.equals(((EqualsProducer) logicElement).getField())) {
                        ((EqualsProducer) logicElement).setField(newName);
                    }
                }
            }
            if (elem instanceof BlockProducer) {
                this.renameBlock(((BlockProducer) elem), oldName, newName);
            }
        }
    }

    /**
     * Walks nested logic blocks to any depth and retargets equals conditions whose field is
     * exactly oldName.
     */
    private void renameLogicElement(LogicBlockProducer element, String oldName, String newName) {
        for (LogicProducer logicElement : element.getLogicProducers()) {
            if(logicElement instanceof LogicBlockProducer){
                renameLogicElement((LogicBlockProducer) logicElement, oldName, newName);
            }else if (logicElement instanceof EqualsProducer && oldName.equals(((EqualsProducer) logicElement).getField())) {
                ((EqualsProducer) logicElement).setField(newName);
            }
        }
    }


    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected BasicBlock constructElement() {
        return new BasicBlock();
    }
}
