/*
 * Condition that negates the AND of its child conditions, so it is true when any child is false.
 * Every child is evaluated. With no children the result is false.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

public class NotElement extends AbstractLogicBlock {
	public NotElement (){
		
	}

	public NotElement (NotElement element){
		super(element);
	}

	@Override
	public Object clone() {
		return new NotElement(this);
	}
	
	@Override
	public void printDebug(SysLogger logger){
		if (logger != null) {
			logger.trace("not");
			logger.incPrefix();
			for (LogicElement elem:getLogicElements()){
				elem.printDebug(logger);
			}
			logger.decPrefix();
			logger.trace("not res = "+isEnabled());
		}
	}
	@Override
	public boolean isEnabled() {
		boolean res = true;
		for (LogicElement elem:getLogicElements()){
			res &= elem.isEnabled();
		}
		return !res;
	}

	

}
