/*
 * Callback for objects that react when a node becomes selected.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

public interface NodeSelectionListener {

	public void nodeSelected(NodeSelectionEvent event);
	
}
