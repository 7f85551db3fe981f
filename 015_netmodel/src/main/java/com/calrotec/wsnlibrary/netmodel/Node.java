/*
 * Contract for a network node: parameters stored and looked up by name, plus a settable parent
 * node.
 */
package com.calrotec.wsnlibrary.netmodel;

import java.util.Collection;

/**
 * Network node interface
 */
public interface Node {
	
	public NodeParameter getParameter(String name);
	
	public void putParameter(String name, NodeParameter parameter);
	
	public Node getParent();
	
	public void setParent(Node parentNode);
	
	public Collection<String> getParameters();
}
