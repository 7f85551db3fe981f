/*
 * Contract for an expression tree node: evaluating its value, plus a child list and a parent link
 * that are updated separately.
 */
package com.calrotec.wsnlibrary.mathparser;

import java.util.List;

public interface MathTreeNode {

	public float getValue();

	public List<MathTreeNode> getChilds();

	public void removeChild(MathTreeNode node);

	public void addChild(MathTreeNode node);

	public MathTreeNode getParent();

	public void setParent(MathTreeNode node);

}
