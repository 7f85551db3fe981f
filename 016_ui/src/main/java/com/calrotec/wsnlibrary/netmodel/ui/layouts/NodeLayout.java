package com.calrotec.wsnlibrary.netmodel.ui.layouts;

import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.NetContainer;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;

import java.awt.Dimension;

public interface NodeLayout
{
	/**
	 * Place node to optimal place
	 * 
	 * @param node Node for place
	 * @param display Container which contain this node
	 */
	void placeNode(NodeView node, NetContainer display);

	/**
	 * Redistribute positions for all nodes
	 */
	void refresh();

	/**
	 * Create specific for this layout NodeView
	 */
	NodeView createNode(Node node);

	/**
	 * @return True if nodes redistribution needed
	 */
	boolean isNeedRefresh();

	/**
	 * Set base NodeView class
	 */
	void setBaseNodeView(Class<?> nodeClass);

	/**
	 * EnergyLayout ignores both ints and returns the size from its last resize.
	 */
	Dimension calculatePreferredSize(NetContainer container, int nodeDistance, int rootDistance);

	/**
	 * Moves each node one time step; callers repeat until isNeedRefresh() returns false.
	 */
	void layout(NetContainer container);
}
