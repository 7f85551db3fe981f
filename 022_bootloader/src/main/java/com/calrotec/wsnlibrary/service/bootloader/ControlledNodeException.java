/*
 * Checked exception for failures of a controlled node's power and restart operations; each
 * constructor passes its message and cause straight to Exception.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public class ControlledNodeException extends Exception {

	/**
	 * Same value as BootloaderException's serialVersionUID; the two classes are still distinct
	 * types.
	 */
	private static final long serialVersionUID = -4284718116989861849L;

	public ControlledNodeException() {

	}

	public ControlledNodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ControlledNodeException(String message) {
		super(message);
	}

	public ControlledNodeException(Throwable cause) {
		super(cause);
	}

}
