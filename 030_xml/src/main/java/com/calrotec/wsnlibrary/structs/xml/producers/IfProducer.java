/*
 * Builds an if block whose parsed children are split into conditions and body as they are added.
 * addElementProducer reparents each child to this producer, then routes LogicProducer instances to
 * the logic list and all others to the body list. Building first lets the superclass create the
 * body elements, then adds one logic element per condition in parse order.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.IfBlock;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IfProducer extends AbstractBlockProducer<IfBlock> {

    public static final String TYPE = "if";
    private List<LogicProducer> logic;

    public IfProducer(ValueRegistry registry, FactoryRegistry factory, Map<String, Object> properties) {
        super(registry, factory, properties);
        logic = new LinkedList<LogicProducer>();
    }

    @Override
    protected void addElementProducer() {
        // Conditions also get this producer as parent, which is where EqualsProducer starts its
        // field lookup.
        producer.setParent(this);
        if (producer instanceof LogicProducer) {
            logic.add((LogicProducer) producer);
        } else {
            complete.add(producer);
        }
    }

    public List<LogicProducer> getLogicProducers() {
        return this.logic;
    }

    @Override
    protected void initChilds(IfBlock block) {
        super.initChilds(block);
        for (LogicProducer prod : logic) {
            block.addLogicElement(prod.getElement(block));
        }
    }

    @Override
    public IfBlock getElement(Block parent) {
        IfBlock block = super.getElement(parent);
        // Children are attached only here, after the superclass has created the block.
        this.initChilds(block);
        return block;
    }

    @Override
    public String getElementType() {
        return TYPE;
    }

    @Override
    protected IfBlock constructElement() {
        return new IfBlock();
    }
}
