/*
 * A parenthesised group whose value is simply the value of its first child.
 */
package com.calrotec.wsnlibrary.mathparser;

public class BracketsMathTreeNode extends ActionMathTreeNode {

	public BracketsMathTreeNode() {
		super(MathAction.BRACKETS);
	}

	@Override
	public float getValue() {
		return getChilds().get(0).getValue();
	}

}
