/*
 * Element producer that also exposes the producers of its nested child elements.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import java.util.List;

public interface BlockProducer extends ElementProducer {
	
	public List<ElementProducer> getChilds();
	
	
}
