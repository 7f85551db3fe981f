/*
 * Callback contract that receives a ScaleChangeEvent through its single scaleChanged method.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

public interface ScaleChangeListener {
	public void scaleChanged(ScaleChangeEvent e);
}
