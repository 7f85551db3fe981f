package com.calrotec.wsnlibrary.connection.network;

/**
 * Unchecked failure of a socket read, write or query in {@link NetworkConnection}.
 */
public class NetworkConnectionException extends RuntimeException {
	/**
	 * Keeps the socket exception as the cause, so its stack trace stays with the failure.
	 */
	public NetworkConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
