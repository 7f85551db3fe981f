/*
 * Node that keeps its parameters in a name-keyed map and holds one parent link; parameters are
 * supplied from outside through putParameter.
 */
package com.calrotec.wsnlibrary.netmodel;

import java.util.Collection;
import java.util.LinkedHashMap;

/*
 * Basic network node implementation
 */
public class BasicNode implements Node {

	/**
	 * Insertion-ordered, so getParameters lists names in the order first put; putting an existing
	 * name again replaces the parameter but keeps its place.
	 */
	protected LinkedHashMap<String,NodeParameter> parameterMap = null;
	private Node parentNode = null;

	public BasicNode() {
		parameterMap = new LinkedHashMap<String,NodeParameter>();
	}
	
	@Override
	public NodeParameter getParameter(String name) {
		return parameterMap.get(name);
	}

	@Override
	public void putParameter(String name, NodeParameter parameter) {
		parameterMap.put(name, parameter);
	}

	@Override
	public Node getParent() {
		return parentNode;
	}

	@Override
	public Collection<String> getParameters() {
		return parameterMap.keySet();
	}

	@Override
	public void setParent(Node parentNode) {
		this.parentNode = parentNode;
	}
}
