package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;

/**
 * The node view selected in a net container; the old view is unselected and the new one selected.
 */
public class NodeViewSelection {

	private NodeView selectedNode = null;

	public NodeView getSelectedNode() {
		return selectedNode;
	}

	/**
	 * A null node clears the selection.
	 */
	public void setSelectedNode(NodeView node) {
		// The old view is unselected before the new one is stored, so at most one view is marked.
		// Setting the same node again unselects it and then selects it again.
		if (selectedNode != null)
			selectedNode.setSelected(false);
		selectedNode = node;
		if (selectedNode != null)
			selectedNode.setSelected(true);
	}
}
