/*
 * Unchecked exception the XML loaders throw, after logging, when a struct definition cannot be
 * parsed.
 */
package com.calrotec.wsnlibrary.structs.xml;

public class StructProducerException extends RuntimeException {

	private static final long serialVersionUID = -8179019618741628635L;

	public StructProducerException(){
		super();
	}
	
	public StructProducerException(String message) {
		super(message);
	}
	
	public StructProducerException(Throwable cause) {
		super(cause);
	}
	
	public StructProducerException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
