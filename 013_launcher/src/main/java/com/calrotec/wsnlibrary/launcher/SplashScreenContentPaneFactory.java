/*
 * Supplies the content pane for the launcher's startup splash frame.
 */
package com.calrotec.wsnlibrary.launcher;

import javax.swing.JComponent;

public interface SplashScreenContentPaneFactory {
	public JComponent create();
}
