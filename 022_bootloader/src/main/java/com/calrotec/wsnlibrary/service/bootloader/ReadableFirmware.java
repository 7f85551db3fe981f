package com.calrotec.wsnlibrary.service.bootloader;

import java.io.InputStream;

/**
 * Firmware that can be read as a stream and read again from the start.
 */
public interface ReadableFirmware extends Firmware {
	/**
	 * Returns result stream
	 * @return
	 */
	public InputStream getInputStream();

	/**
	 * Reset the firmware (move the reader to the beginning)
	 */
	public void reset();
	
}
