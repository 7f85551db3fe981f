package com.calrotec.wsnlibrary.protocol;

/**
 * Unchecked, so stream methods pass connection failures on without a throws clause.
 */
public class ProtocolException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the underlying failure as its cause.
	 */
	public ProtocolException(Throwable cause) {
		super(cause);
	}

}
