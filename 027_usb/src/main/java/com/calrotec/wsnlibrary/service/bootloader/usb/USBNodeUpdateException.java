/*
 * Unchecked exception that USBNode's update run throws to abort. Each constructor passes its
 * arguments to RuntimeException.
 */
package com.calrotec.wsnlibrary.service.bootloader.usb;

public class USBNodeUpdateException extends RuntimeException {

	private static final long serialVersionUID = 6072241609593047621L;

	public USBNodeUpdateException() {
		super();
	}

	public USBNodeUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public USBNodeUpdateException(String message) {
		super(message);
	}

	public USBNodeUpdateException(Throwable cause) {
		super(cause);
	}

}
