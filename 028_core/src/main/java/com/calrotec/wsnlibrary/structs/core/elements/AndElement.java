/*
 * Logic node that is enabled only when every child is enabled, with a trace dump that indents the
 * children.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.syslogger.SysLogger;

public class AndElement extends AbstractLogicBlock {

	public AndElement() {
	}
	
	public AndElement(AndElement other) {
		super(other);
	}
	
	@Override
	public Object clone() {
		return new AndElement(this);
	}

	@Override
	public void printDebug(SysLogger logger) {
		if (logger != null) {
			logger.trace("and");
			logger.incPrefix();
			for (LogicElement element : getLogicElements()) {
				element.printDebug(logger);
			}
			logger.decPrefix();
			logger.trace("and res = " + isEnabled());
		}
	}

	@Override
	public boolean isEnabled() {
		// Starts at true, so a node with no children is enabled; the &= form still asks every
		// child after one returns false.
		boolean result = true;
		for (LogicElement element : getLogicElements()) {
			result &= element.isEnabled();
		}
		return result;
	}

}
