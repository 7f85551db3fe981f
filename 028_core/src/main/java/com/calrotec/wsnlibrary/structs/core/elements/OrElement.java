/*
 * Condition that is true when any child condition is true. Every child is evaluated, because |=
 * does not short-circuit. With no children the result is false.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

public class OrElement extends AbstractLogicBlock{

	public OrElement(){
		
	}

	public OrElement(OrElement element){
		super(element);
	}

	@Override
	public Object clone() {
		return new OrElement(this);
	}
	
	@Override
	public void printDebug(SysLogger logger){
		if (logger != null) {
			logger.trace("or");
			logger.incPrefix();
			for (LogicElement elem:getLogicElements()){
				elem.printDebug(logger);
			}
			logger.decPrefix();
			logger.trace("or res = "+isEnabled());
		}
	}
	
	@Override
	public boolean isEnabled() {
		boolean res = false;
		for (LogicElement elem:getLogicElements()){
			res |= elem.isEnabled();
		}
		return res;
	}
}
