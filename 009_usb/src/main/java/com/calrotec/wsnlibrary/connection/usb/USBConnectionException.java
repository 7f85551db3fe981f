/*
 * Unchecked exception for USB connection failures, offering the four usual RuntimeException
 * constructor forms.
 */
package com.calrotec.wsnlibrary.connection.usb;

public class USBConnectionException extends RuntimeException {
	public USBConnectionException()
	{
	}
	public USBConnectionException(String msg)
	{
		super(msg);
	}
	public USBConnectionException(Throwable cause)
	{
		super(cause);
	}
	public USBConnectionException(String msg,Throwable cause)
	{
		super(msg,cause);
	}
}
