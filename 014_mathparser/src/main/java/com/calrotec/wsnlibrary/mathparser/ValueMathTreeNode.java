package com.calrotec.wsnlibrary.mathparser;

/**
 * Leaf that holds a number read from the expression text.
 */
public class ValueMathTreeNode extends AbstractMathTreeNode {

	private float value;

	/**
	 * Text that is no number throws NumberFormatException.
	 */
	public ValueMathTreeNode(String value) {
		this.value = Float.parseFloat(value);
	}

	@Override
	public float getValue() {
		return value;
	}

	@Override
	public String toString() {
		// This prints as a float, so "2" reads "2.0".
		return String.valueOf(value);
	}

}
