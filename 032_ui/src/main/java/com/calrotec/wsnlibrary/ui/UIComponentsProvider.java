package com.calrotec.wsnlibrary.ui;

/**
 * This interface is to be implemented by classes which provide UI components.
 * 
 * 
 */
public interface UIComponentsProvider {

	/**
	 * Initializes the provided UI components in the given workspace.
	 * 
	 * @param workspace the workspace
	 */
	public void initUIComponents(Workspace workspace);
}
