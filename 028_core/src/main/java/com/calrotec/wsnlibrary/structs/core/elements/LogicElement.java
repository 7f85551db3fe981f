/*
 * Condition element evaluated through isEnabled, with a link to its enclosing logic block.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

public interface LogicElement extends Element{

    boolean isEnabled();

    public void printDebug(SysLogger logger);

	public void setLogicParent(LogicBlock block);

	public LogicBlock getLogicParent();

}
