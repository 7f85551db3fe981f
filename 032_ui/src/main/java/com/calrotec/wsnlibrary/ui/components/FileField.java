package com.calrotec.wsnlibrary.ui.components;

import javax.swing.JComponent;

public interface FileField {

	/** Gets the selected file. */
	public abstract String getFile();
	
	/** Sets the file in the field. */
	public abstract void setFile(String path);
	
	/** Gets the GUI component. */
	public abstract JComponent getFieldComponent();
	
	/** Registers the file container. */
	public abstract void setFileContainer(FileContainer container);

	/**
	 * Returns the container that receives the path when the field changes.
	 */
	public abstract FileContainer getFileContainer();

	/**
	 * Enables or disables the field for user input.
	 */
	public abstract void setEnabled(boolean b);

}
