package com.calrotec.wsnlibrary.ui.components;

/**
 * Entity containing real file path.
 * 
 */
public interface FileContainer {
	
	/**
	 * Returns real file path.
	 */
	public abstract String getFile();
	
	/**
	 * Sets real file path.
	 */
	public abstract void setFile(String file);

}
