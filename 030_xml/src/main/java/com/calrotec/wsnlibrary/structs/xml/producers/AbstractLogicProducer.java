/*
 * Produces logic blocks by collecting producers for nested logic elements. Child producers are
 * chosen by the factory at depth 2, and events nested inside a child are forwarded to it. A child
 * is stored when depth returns to 1. When the element is built, each stored child yields an
 * element whose logic parent is this logic block. Children share this producer's block-producer
 * parent rather than this producer, so the logic level is skipped for them.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.core.values.ValueRegistry;
import com.calrotec.wsnlibrary.structs.core.elements.AbstractLogicBlock;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.LogicElement;
import com.calrotec.wsnlibrary.structs.xml.FactoryRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class AbstractLogicProducer<T extends AbstractLogicBlock> extends
		AbstractElementProducer<T> implements LogicBlockProducer {

	public static final String TYPE = "and";
	
	private LogicProducer producer;

	private List<LogicProducer> complete = new LinkedList<LogicProducer>();
	
	public AbstractLogicProducer(ValueRegistry registry,
			FactoryRegistry factory, Map<String, Object> properties) {
		super(registry, factory, properties);
	}

	@Override
	public String getElementType() {
		return null;
	}
	
	/**
	 * Pushes the new parent to children already collected, because children stored earlier
	 * received the parent that was set at that time.
	 */
	@Override
	public void setParent(BlockProducer parent) {
		super.setParent(parent);
		for (LogicProducer prod: complete) {
			prod.setParent(parent);
		}
	}

	@Override
	public List<LogicProducer> getLogicProducers() {
		return complete;
	}

	@Override
	public void endElement(String name) {
		super.endElement(name);
		if (getLevel() == 1) {
			if (producer != null) {
				// The child takes the enclosing block producer as its parent, not this logic
				// producer.
				producer.setParent(getParent());
				complete.add(producer);
			}
		} else if (producer != null) {
			producer.endElement(name);
		}
	}

	/**
	 * Child elements are created under the same block as this logic block; any result that is not
	 * a LogicElement is left out.
	 */
	@Override
	public T getElement(Block parent) {
		T logicBlock = super.getElement(parent);		
		for (LogicProducer prod: complete) {
			Element element = prod.getElement(parent);
			if (element instanceof LogicElement) {
				LogicElement logicElement = (LogicElement)element;
				logicElement.setLogicParent(logicBlock);
				logicBlock.addLogicElement(logicElement);
			}
		}
		return logicBlock;
	}

	@Override
	public void setValue(String value) {
		// Text inside a dropped non-logic child is discarded, because producer is null then.
		if (getLevel() > 1 && producer != null) {
			producer.setValue(value);
		}
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		super.startElement(name, attributes);
		if (getLevel() != 1) {
			if (getLevel()==2) {
				ElementProducer prod = getFactory().createElementProducer(name,
						getProperties());
				// If the factory gives a non-logic producer, producer is cleared, so that child
				// and the deeper events that follow are dropped.
				if (prod instanceof LogicProducer) {
					producer = (LogicProducer)prod;
					producer.startElement(name, attributes);	
				} else {
					producer = null;
				}
			} else if (producer != null) {
				producer.startElement(name, attributes);	
			}
			
		}
	}

}
