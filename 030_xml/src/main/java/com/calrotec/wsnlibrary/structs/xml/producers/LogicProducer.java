/*
 * Produces condition elements; getElement builds a LogicElement against the active block.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.LogicElement;

public interface LogicProducer extends ElementProducer {

    public LogicElement getElement(Block activeBlock);

}
