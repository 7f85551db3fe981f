/*
 * Unchecked exception thrown when an operator node is evaluated with the wrong number of children
 * or with an action it has no handler for.
 */
package com.calrotec.wsnlibrary.mathparser;

public class MathParserException extends RuntimeException {
	private static final long serialVersionUID = -7182795700064849239L;

	public MathParserException() {
		super();
	}

	public MathParserException(String message) {
		super(message);
	}

	public MathParserException(Throwable cause) {
		super(cause);
	}

	public MathParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
