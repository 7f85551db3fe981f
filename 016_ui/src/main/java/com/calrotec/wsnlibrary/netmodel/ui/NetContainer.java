/*
 * Minimal view of a container that layouts work with: its node views, its bounds and a way to swap
 * its layout.
 */
package com.calrotec.wsnlibrary.netmodel.ui;

import com.calrotec.wsnlibrary.netmodel.ui.layouts.NodeLayout;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;

import java.awt.Rectangle;
import java.util.List;

public interface NetContainer {

	public List<NodeView> getNodesViews();
	
	public Rectangle getBounds();

	public void setNodeLayout(NodeLayout nodeLayout);
}
