package com.calrotec.wsnlibrary.ui;

import javax.swing.JComponent;

/**
 * All toolbars must implement this interface.
 * 
 */
public interface ToolbarBlock {

	/**
	 * The returned component is what gets placed in the toolbar area.
	 */
	public JComponent getComponent();
}
