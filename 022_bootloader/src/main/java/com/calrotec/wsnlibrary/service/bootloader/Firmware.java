package com.calrotec.wsnlibrary.service.bootloader;

/**
 * Common metadata and lifecycle for firmware images.
 */
public interface Firmware {
	/**
	 * Returns firmware name
	 * @return
	 */
	public String getName();

	/**
	 * Returns size of data in result stream
	 * @return
	 */
	public long getSize();

	/**
	 * Closes stream if such
	 * @return result of io close operation
	 */
	public boolean close();
	
	/**
	 * Returns true in case of already closed stream
	 * @return
	 */
	public boolean isClosed();
}
