/*
 * Immutable notice about a field, carrying its severity and text, for
 * StructProducerMessageListener.
 */
package com.calrotec.wsnlibrary.structs.xml;

import com.calrotec.wsnlibrary.structs.core.elements.Field;

public class StructProducerMessageEvent {
	private StructMessageLevel level;
	private String message;
	private Field source;
	
	/**
	 * Severity levels, listed from most to least serious.
	 */
	public enum StructMessageLevel {
		ERROR, WARNING, INFO
	};
	
	public StructProducerMessageEvent(Field source, StructMessageLevel level, String message) {
		this.source = source;
		this.level = level;
		this.message = message;
	}
	
	
	public StructMessageLevel getLevel() {
		return level;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Field getSource() {
		return source;
	}
	
}
