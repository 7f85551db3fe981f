/*
 * Named leaf element holding one Value, which decides how many bytes it reads and writes. A read
 * clones the current value as a template, fills the clone from the buffer and only then installs
 * it through setValue, so the value's type must be set before parsing and a subclass can check the
 * new value there. lastReadedSize keeps the byte count of the latest read.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.ParseController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BasicField extends AbstractElement implements SerializableField {
	
	
	private String name = "";
	private Value value = null;
	
	protected int lastReadedSize = 0;
	private boolean hidden = false;
	private ByteOrder order = null;
	protected int id = -1;
	
	public BasicField() {
		this("");
	}
	
	public BasicField(String name) {
		super();
		this.name = name;
	}
	
	/**
	 * Clones the value; order, id and lastReadedSize are not copied.
	 */
	public BasicField(BasicField other) {
		super(other);
		this.name = other.name;
		this.hidden = other.hidden;
		if (other.value != null) {
			this.value = (Value)other.value.clone();
		}
	}
	
	public void valueReaded() {
		this.lastReadedSize = size();
	}
	
	public Element getElement(String name) {
		if (this.name.equals(name)) {
			return this;
		}
		return null;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Value getValue() {
		return value;
	}

	
	@Override
	public Object clone() {
		return new BasicField( this );
	}
	
	@Override
	public void setValue(Value value) {
		this.value = value;
	}
	
	@Override
	public void setValue(String stringValue) {
		// If the value rejects the string, the previous text is written back; value must not be
		// null.
		String oldValue = value.toString();
		try {
			this.value.setValue(stringValue);
		} catch (Exception ex) {
			this.value.setValue(oldValue);
		}
	}
	
	@Override
	public int size() {
		return value.getSize();
	}
	
	@Override
	public void writeToByteBuffer(ByteBuffer buffer) {
		
		ByteOrder backupOrder = buffer.order();
		if (order != null) {
			buffer.order(order);
		}
		
		Value value = getValue();
		if (value != null) {
			value.writeToByteBuffer( buffer );
		}
		
		if (order != null) {
			buffer.order(backupOrder);
		}
		
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash combines name and value, treating a null as 0.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean isChangeable() {
		return true;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean isParsed(ParseController controller) {
		return controller.isParsed(id, this);
	}
	

	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller, SysLogger logger) {
		
		ByteOrder backupOrder = buffer.order();
		if (order != null) {
			buffer.order(order);
		}
		
		try {
			controller.parsingStarted(this);		
			lastReadedSize = 0;
			Value readValue = value;
			// With a null value nothing is read, 0 is returned and the field keeps null.
			if (value != null) {
				// Reading into a clone leaves the current value untouched if the buffer read
				// throws.
				readValue = (Value) value.clone();
				lastReadedSize = readValue.readFromByteBuffer( buffer );
			}
			// Goes through the overridable setValue, which ConstField uses to reject data that
			// differs from its constant.
			setValue(readValue);
			if (logger != null) {
				logger.trace("readed " + getName() + " = " + getValue().toString());
			}
			// Reached only on success; failures are logged and rethrown without telling the
			// controller the parse ended.
			id = controller.parsingFinished(this);
		} catch (RuntimeException ex) {
			if (logger != null) {
				logger.trace("read failed " + getName());
			}
			throw ex;
		}
		
		if (order != null) {
			buffer.order(backupOrder);
		}
		
		return lastReadedSize;
	}
	
	@Override
	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller) {
		return readFromByteBuffer(buffer, controller, null); 
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public void order(ByteOrder order) {
		this.order = order;		
	}

	@Override
	public ByteOrder order() {
		return order;
	}


	
}
