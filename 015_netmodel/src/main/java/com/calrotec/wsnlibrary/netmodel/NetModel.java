/*
 * Contract for a network model that reports its nodes and notifies registered listeners of
 * changes.
 */
package com.calrotec.wsnlibrary.netmodel;

import java.util.Set;

/**
 * Network model interface
 */
public interface NetModel {
	
	public void addModelChangeListener(NetModelChangeListener listener);
	
	public void removeModelChangeListener(NetModelChangeListener listener);
	
	public int getNodeCount();
	
	public Set<Node> getNodes();

}
