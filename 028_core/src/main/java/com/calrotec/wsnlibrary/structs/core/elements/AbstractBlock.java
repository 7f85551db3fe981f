/*
 * Keeps a block's child elements in an ArrayList and makes this block the parent of each child it
 * adds. The copy constructor clones every child and adds the clones, so a copy owns fresh children
 * whose parent is the new block.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Common AbstractBlock functionality:
 * 1. store set of uncloned elements
 * 2. add elements to List
 * 
 *
 */
public abstract class AbstractBlock extends AbstractElement implements ModifiableBlock {

	protected List<Element> elements;
	
	
	public AbstractBlock() {
		elements = new ArrayList<Element>();
	}
	
	public AbstractBlock(AbstractBlock other) {
		super(other);
		elements = new ArrayList<Element>(other.elements.size());
		for (Element element: other.elements) {
			addElement((Element)element.clone());
		}
	}
	
	@Override
	public void addElement(Element element) {
		element.setParent(this);
		elements.add(element);
		
	}

	@Override
	public Element getElement(int index) {
		if (getElements() != null) {
			return getElements().get(index);
		}
		return null; 	}


	/**
	 * Returns the same live list as getAllElements, so callers can modify the block's children
	 * directly.
	 */
	@Override
	public List<Element> getElements() {
		return getAllElements();
	}
	
	@Override
	public List<Element> getAllElements() {
		return elements;
	}
	

	
}
