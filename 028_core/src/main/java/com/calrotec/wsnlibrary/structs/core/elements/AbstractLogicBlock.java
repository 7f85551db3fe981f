/*
 * Logic-tree node whose children are linked through logicParent rather than the block parent.
 * Adding a child clears its block parent and points its logicParent here; a later setParent on
 * this node pushes the block parent down to every child, and setProperty is forwarded to each
 * child as well. The copy constructor clones each child but not logicParent.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractLogicBlock extends AbstractElement implements LogicBlock, LogicElement {
	
	protected List<LogicElement> logicElements = new LinkedList<LogicElement>();
	protected LogicBlock logicParent;

	
	public AbstractLogicBlock() {
	}
	
	public AbstractLogicBlock(AbstractLogicBlock other) {
		super(other);
		for (LogicElement logicElement : other.logicElements) {
			addLogicElement((LogicElement) logicElement.clone());
		}
	}

	@Override
	public Collection<LogicElement> getLogicElements() {
		return logicElements;
	}

	@Override
	public void addLogicElement(LogicElement element) {
		logicElements.add(element);		
		// The block parent stays cleared until setParent is next called on this node.
		element.setParent(null);		
		element.setLogicParent(this);
	}
	
	
	@Override
	public void setParent(Block parent) {
		super.setParent(parent);
		for (LogicElement logicElement : logicElements) {
			logicElement.setParent(parent);
		}
	}
	
	@Override
	public void setLogicParent(LogicBlock block) {
		logicParent = block;
	}

	@Override
	public LogicBlock getLogicParent() {
		return logicParent;
	}
	

	@Override
	public void setProperty(String propertyName, Object value) {
		super.setProperty(propertyName, value);
		for (LogicElement element : logicElements) {
			element.setProperty(propertyName, value);
		}
	}


}
