/*
 * Holds the child list and parent link shared by the tree nodes, leaving getValue to subclasses.
 * Children keep insertion order, which operator nodes read as left operand, then right.
 */
package com.calrotec.wsnlibrary.mathparser;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractMathTreeNode implements MathTreeNode {

	private LinkedList<MathTreeNode> childs = new LinkedList<MathTreeNode>();
	private MathTreeNode parent;

	@Override
	public List<MathTreeNode> getChilds() {
		return childs;
	}

	@Override
	public void addChild(MathTreeNode node) {
		childs.add(node);
	}

	@Override
	public void removeChild(MathTreeNode node) {
		childs.remove(node);
	}

	@Override
	public MathTreeNode getParent() {
		return parent;
	}

	@Override
	public void setParent(MathTreeNode node) {
		parent = node;
	}

}
