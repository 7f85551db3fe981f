/*
 * Receives complete unescaped frame payloads or text error reports.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

public interface FrameListener {

	public void frameFormed(byte[] frame);
	public void processError(String message);
	
}
