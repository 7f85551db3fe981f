/*
 * Operator kinds, each with its symbol and a binding level, where a higher level binds tighter.
 */
package com.calrotec.wsnlibrary.mathparser;

enum MathAction {
	ADD("+"), SUB("-"), MUL("*"), DIV("/"), POW("^"), BRACKETS("()");

	private String action = "";

	private MathAction(String action) {
		this.action = action;
	}

	/**
	 * Compares the whole string with each symbol and returns null when none matches; getCharType
	 * relies on that null to detect operator characters.
	 */
	public static MathAction getAction(String str) {

		for (MathAction item : MathAction.values())
			if (item.toString().equals(str))
				return item;

		return null;
	}

	public String toString() {
		return action;
	}

	public int getLevel() {
		if (this == ADD || this == SUB)
			return 0;
		else if (this == MUL || this == DIV)
			return 1;
		else if (this == POW)
			return 2;
		else
			return 3;
	}

}
