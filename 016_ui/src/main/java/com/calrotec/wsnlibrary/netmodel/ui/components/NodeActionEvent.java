/*
 * Carries a node together with the action requested on it, for NodeActionListener callbacks;
 * SEND_COMMAND is the only action defined, and getSource returns the node.
 */
package com.calrotec.wsnlibrary.netmodel.ui.components;

import com.calrotec.wsnlibrary.netmodel.Node;

public class NodeActionEvent {
	private Node selected;
	private NodeAction action;

	public static enum NodeAction {
		SEND_COMMAND
	};

	public NodeActionEvent(Node selected, NodeAction action) {
		super();
		this.selected = selected;
		this.action = action;
	}

	public Node getSource() {
		return selected;
	}

	public NodeAction getAction() {
		return action;
	}
}
