/*
 * Container that holds logic conditions and accepts new ones.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.Collection;

public interface LogicBlock {
	Collection<LogicElement> getLogicElements();
	void addLogicElement(LogicElement element);

}
