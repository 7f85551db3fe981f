/*
 * Condition that holds when the field reached by an ElementPath, resolved from this element's
 * parent block, has a value equal to the stored value. If the path does not resolve, the condition
 * is false.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

public class EqualsElement extends AbstractElement implements LogicElement {
	private ElementPath field;
	private Value value;
	protected LogicBlock logicParent;

	public EqualsElement(){
	}
	
	public EqualsElement (EqualsElement element){
		super(element);
		// The copy shares the same path and value objects. logicParent is not copied; IfBlock's
		// addLogicElement sets it again when the copy is added there.
		this.field = element.field;
		this.value = element.value;
	}

	@Override
	public Object clone() {
		return new EqualsElement(this);
	}
	
	public void setParameters(ElementPath field, Value value) {
		this.field = field;
		this.value = value;
	}

	public void setField(ElementPath field) {
		this.field = field;
	}

	public ElementPath getField() {
		return field;
	}

	@Override
	public boolean isEnabled() {
		Element fieldObj = ElementUtils.getElement(getParent(), field);
		
		if (fieldObj != null) {
			return value.equals(((Field)fieldObj).getValue());
		}
		else {
			return false;
		}
	}
	
	public void printDebug(SysLogger logger){
		if (logger != null) {
			logger.trace("compare ("+field+" == "+value+") = "+isEnabled());
		}
	}

	@Override
	public String toString() {
		return "equals " + field + " " + value;
	}

	@Override
	public LogicBlock getLogicParent() {
		return logicParent;
	}

	@Override
	public void setLogicParent(LogicBlock block) {
		logicParent = block;
		
	}

}
