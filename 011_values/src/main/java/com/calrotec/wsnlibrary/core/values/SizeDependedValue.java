package com.calrotec.wsnlibrary.core.values;

/**
 * For values whose byte width is not fixed by their type; the caller sets the byte count before
 * reading.
 */
public interface SizeDependedValue {

	/**
	 * Sets the count of bytes to read when the value is read from a buffer.
	 * 
	 * @param size
	 *            count of bytes to read
	 */
	public void setSize(int size);

}
