/*
 * Evaluates a binary operator node by computing its two children recursively, left operand at
 * index 0 and right at index 1, and combining them according to its MathAction.
 */
package com.calrotec.wsnlibrary.mathparser;

public class ActionMathTreeNode extends AbstractMathTreeNode {

	private MathAction action;

	/**
	 * The symbol is resolved with MathAction.getAction, so a symbol that matches no action leaves
	 * action null.
	 */
	public ActionMathTreeNode(String action) {
		this(MathAction.getAction(action));
	}

	public ActionMathTreeNode(MathAction action) {
		this.action = action;
	}

	@Override
	public float getValue() {
		// Any other number of children throws MathParserException. Float division by zero gives
		// infinity or NaN, not an exception.
		if (getChilds().size() == 2) {
			switch (action) {
			case ADD:
				return getChilds().get(0).getValue()
						+ getChilds().get(1).getValue();
			case SUB:
				return getChilds().get(0).getValue()
						- getChilds().get(1).getValue();
			case MUL:
				return getChilds().get(0).getValue()
						* getChilds().get(1).getValue();
			case DIV:
				return getChilds().get(0).getValue()
						/ getChilds().get(1).getValue();
			case POW:
				// Math.pow works in double, so the result is cast back to float.
				return (float) Math.pow(getChilds().get(0).getValue(),
						getChilds().get(1).getValue());
			default:
				throw new MathParserException(
						"There is no suitable handler for the action " + action);
			}
		}
		throw new MathParserException("Exactly two child required");
	}

	@Override
	public String toString() {
		return action.toString();
	}

	public MathAction getAction() {
		return action;
	}

}
