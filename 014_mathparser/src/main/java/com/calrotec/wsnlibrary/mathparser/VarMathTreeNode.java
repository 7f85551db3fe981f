/*
 * Leaf for a named variable that looks up its value in the shared storage on every getValue call,
 * so values set after parsing take effect.
 */
package com.calrotec.wsnlibrary.mathparser;

public class VarMathTreeNode extends AbstractMathTreeNode {

	private String value;
	private MathVarStorage varStorage;

	public VarMathTreeNode(MathVarStorage varStorage, String value) {
		this.value = value;
		this.varStorage = varStorage;
	}

	@Override
	public float getValue() {
		return varStorage.getVarValue(value);
	}

	@Override
	public String toString() {
		return value;
	}

}
