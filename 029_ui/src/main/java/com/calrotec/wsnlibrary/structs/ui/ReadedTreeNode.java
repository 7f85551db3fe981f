/*
 * Rebuilds this tree node's children from a NamedBlock: each named element inside it becomes an
 * ElementTreeNode child, numbered by position when the block is an Array.
 */
package com.calrotec.wsnlibrary.structs.ui;

import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;

import java.util.Collection;

public class ReadedTreeNode extends ElementTreeNode {

	/**
	 * Set element and rebuild child nodes
	 * 
	 * @param element New element
	 */
	
	@Override
	public void setElement(NamedElement element, boolean onlyValues) {	
		synchronized (children) {
			children.clear();
		}

		this.element = element;
		
		// A non-null element must be a NamedBlock, or the cast throws ClassCastException.
		if (null != element) 
			addElements(((NamedBlock)element).getElements());
	}
	
	/*
	 * Add a child node for each named element
	 */
	private void addElements(Collection<? extends Element> elements) {
		
		if (null != elements) {
			
			int arrayIndex = 0;
			boolean elementIsArray = false;
			// Here element is still the field, checked before the loop variable shadows it.
			if (element instanceof Array) {
				elementIsArray = true;
			}
	
			for(Element element :  elements) {
	
				if (element instanceof NamedElement) {
					
					ElementTreeNode node = new ElementTreeNode();
					
					node.setElement((NamedElement)element);
					
					if (elementIsArray) {
						node.setArrayIndex(arrayIndex);
					}
					node.setParent(this);
					synchronized (children) {
						children.add(node);
						// Counts only named children, so with elements A, unnamed, B the indices
						// are 0 and 1.
						arrayIndex++;
					}
				}
			}
		}
	}
}
