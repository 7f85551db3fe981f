/*
 * Immutable carrier of a selected network node and the object that reported it; the selection
 * manager uses that source to avoid echoing.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.netmodel.Node;

public class NodeSelectionEvent {

	private Node selectedNode = null;
	private Object source = null;
	
	public NodeSelectionEvent(Node selectedNode, Object source)
	{
		this.selectedNode = selectedNode;
		this.source = source;
	}
	
	public Object getSource() {
		return source;
	}

	public Node getSelectedNode() {
		return selectedNode;
	}
	
}
