/*
 * Block whose contents exist only while all of its conditions hold. isEnabled ANDs every
 * LogicElement. When the result is false, getElements returns null, size is 0, reading consumes
 * nothing and returns 0, and writing emits nothing, so the block drops out of the binary layout.
 * addLogicElement makes this block each condition's parent, so EqualsElement paths resolve from
 * here.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.structs.core.ParseController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class IfBlock extends BasicBlock implements LogicBlock {
	private List<LogicElement> logicElements; 
	protected int id=-1;
	private boolean calculation = false;
	
	protected LogicBlock logicParent;

	public IfBlock(){
		logicElements = new LinkedList<LogicElement>();
	}
	
	public IfBlock(IfBlock element){
		super(element);
		logicElements = new LinkedList<LogicElement>();
		// Each condition is cloned and re-added so that the copy's conditions point at the new
		// block rather than the original.
		for (LogicElement logic : element.logicElements){
			this.addLogicElement((LogicElement) logic.clone());
		}
	}

	@Override
	public Collection<LogicElement> getLogicElements() {
		return logicElements;
	}

    @Override
    public Object clone() {
        return new IfBlock(this);
    }

	@Override
	public void addLogicElement(LogicElement element) {
		logicElements.add(element);
		element.setParent(this);
		element.setLogicParent(this);
	}
	
    @Override
    public List<Element> getElements() {
        if (isEnabled()) {
        	return super.getElements();
        } else {
        	return null;
        }
    }

	protected boolean isEnabled() {
		// Conditions may look through this block while they are being evaluated. Nested calls made
		// during evaluation return true, so they see the contents instead of recursing without
		// end.
		if (calculation){
			return true;
		}
		boolean result = true;
		calculation = true;
		// &= evaluates every condition without short-circuiting. With no conditions the result is
		// true.
		for (LogicElement element : logicElements) {
			result &= element.isEnabled();
		}
		calculation = false;
		return result;
	}
    
    @Override
	public int size() {
	    if (isEnabled()) {
	    	return super.size();
	    } else {
	    	return 0;
	    }
	}

	@Override
	public int readFromByteBuffer(ByteBuffer byteBuffer, ParseController controller) {
        if (isEnabled()) {
            return super.readFromByteBuffer(byteBuffer, controller);
        } else {
            return 0;
        }
	}

	@Override
	public void writeToByteBuffer(ByteBuffer byteBuffer) {
        if (isEnabled()) {
            super.writeToByteBuffer(byteBuffer);
        }
	}
	
	public void printDebug(SysLogger logger){
		logger.trace("if");
		logger.incPrefix();
		for (LogicElement elem:getLogicElements()){
			elem.printDebug(logger);
		}
		logger.decPrefix();
		logger.trace("if res = "+isEnabled());
	}
}
