/*
 * Checked exception for bootloader failures; each constructor passes its message and cause
 * straight to Exception.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public class BootloaderException extends Exception {

	private static final long serialVersionUID = -4284718116989861849L;

	public BootloaderException() {

	}

	public BootloaderException(String message, Throwable cause) {
		super(message, cause);
	}

	public BootloaderException(String message) {
		super(message);
	}

	public BootloaderException(Throwable cause) {
		super(cause);
	}

}
