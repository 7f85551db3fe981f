/*
 * Callback receiving a NodeActionEvent that describes a node and the action requested on it.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

public interface NodeActionListener {
	public void nodeAction(NodeActionEvent event);
}
