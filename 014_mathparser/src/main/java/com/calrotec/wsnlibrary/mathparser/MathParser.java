/*
 * Turns an infix expression string into a tree of MathTreeNode objects in one left-to-right pass,
 * and each parenthesised group is read by a recursive parse call. getCharType classifies every
 * character, and that type together with the previous significant type decides whether to extend
 * the pending token, emit a number or variable leaf, or insert an operator node. To place an
 * operator, the code compares MathAction levels: a tighter operator goes below the current node,
 * and a looser one is lifted by placeNode and swapNode. The pending token text, its type and the
 * read position are fields shared by every recursive call, and getTreeNode consumes and clears the
 * token. Call parseString before getRoot.
 */
package com.calrotec.wsnlibrary.mathparser;

public class MathParser {

	/**
	 * VOID is only the state before the first character; getCharType never returns it.
	 */
	enum CharType {
		VOID, OPEN, CLOSE, ACTION, SYMBOL, OTHER, NUMBER
	}

	enum ValueType {
		NUMBER, FUNC, VAR, ACTION, BRACKETS
	}

	/**
	 * Text of the token being read, built one character at a time and cleared by getTreeNode.
	 */
	private String value;
	private ValueType valueType = null;
	private MathTreeNode rootNode = null;
	/**
	 * Index into the array being parsed. Because recursive parse calls share it, the caller
	 * carries on after the inner group's closing bracket.
	 */
	private int position = 0;
	private MathVarStorage varStorage;

	public MathParser(MathVarStorage varStorage) {
		value = new String();
		this.varStorage = varStorage;
	}

	/**
	 * Builds a node from the pending token and then resets value and valueType, so the next token
	 * starts empty. FUNC yields null, which addNode then ignores.
	 */
	protected MathTreeNode getTreeNode() {
		AbstractMathTreeNode node = null;

		switch (valueType) {
		case ACTION:
			node = new ActionMathTreeNode(value);
			break;
		case NUMBER:
			node = new ValueMathTreeNode(value);
			break;
		case VAR:
			node = new VarMathTreeNode(varStorage, value);
			break;
		case BRACKETS:
			node = new BracketsMathTreeNode();
			break;
		default:
			break;
		}

		value = new String();
		valueType = null;

		return node;
	}

	/**
	 * Digits and the decimal point are tested before operators. Spaces and other characters fall to
	 * OTHER, and the parser skips them.
	 */
	protected CharType getCharType(char sym) {
		CharType type = CharType.OTHER;

		if (sym == '(')
			type = CharType.OPEN;
		else if (sym == ')')
			type = CharType.CLOSE;
		else if (((sym >= '0') && (sym <= '9')) || (sym == '.'))
			type = CharType.NUMBER;
		else if (MathAction.getAction(String.valueOf(sym)) != null)
			type = CharType.ACTION;
		else if (((sym >= 'a') && (sym <= 'z'))
				|| ((sym >= 'A') && (sym <= 'Z')) || (sym == '_'))
			type = CharType.SYMBOL;

		return type;
	}

	/**
	 * Links the nodes in both directions and returns the child. When either argument is null
	 * nothing is linked, which lets parse start a tree with root = addNode(node, null).
	 */
	public MathTreeNode addNode(MathTreeNode child, MathTreeNode parent) {
		if ((child != null) && (parent != null)) {
			child.setParent(parent);
			parent.addChild(child);
		}

		return child;
	}

	/**
	 * Puts parent where child was: parent takes child's parent and is appended to that node's
	 * children, then child is appended under parent. In placeNode the new operator has no children
	 * yet, so the old subtree becomes its left operand.
	 */
	public void swapNode(MathTreeNode child, MathTreeNode parent) {
		if ((child != null) && (parent != null)) {
			parent.setParent(child.getParent());
			if (child.getParent() != null) {
				child.getParent().removeChild(child);
				parent.getParent().addChild(parent);
			}
			child.setParent(parent);
			if (child.getParent() != null) {
				child.removeChild(parent);
				parent.addChild(child);
			}
		}
	}

	/**
	 * Climbs while the ancestors bind at least as tightly, then moves the operator above the highest
	 * of them, so equal levels group left to right (^ groups right to left).
	 */
	public void placeNode(MathTreeNode child, MathTreeNode parent) {
		// For 1+2*3-4, SUB (0) climbs past MUL (1) and ADD (0) and then takes ADD as its left
		// operand, giving (1+2*3)-4. If child binds tighter than parent, the tree is left
		// unchanged.
		if ((parent != null) && (child != null)
				&& (parent instanceof ActionMathTreeNode)
				&& (child instanceof ActionMathTreeNode)) {
			ActionMathTreeNode action = (ActionMathTreeNode) parent;
			if (((ActionMathTreeNode) child).getAction().getLevel() <= action
					.getAction().getLevel()) {
				if ((parent.getParent() instanceof ActionMathTreeNode)
						&& (((ActionMathTreeNode) child).getAction().getLevel() <= ((ActionMathTreeNode) parent
								.getParent()).getAction().getLevel())
						&& !((((ActionMathTreeNode) child).getAction() == MathAction.POW)
								&& (((ActionMathTreeNode) parent.getParent()).getAction() == MathAction.POW)))
					placeNode(child, parent.getParent());
				else
					swapNode(parent, child);
			}
		}
	}

	/**
	 * Resets the shared position first, so one parser can be reused. The input must hold at least
	 * one character, because parse reads chars[0] before it checks the length.
	 */
	public void parseString(String str) {
		position = 0;
		rootNode = parse(str.toCharArray());
	}

	/**
	 * Prints depth first, each node before its children, indenting four spaces per level.
	 */
	public static void printTree(MathTreeNode root, String prefix) {
		System.out.println(prefix + root.toString() + " -> ");

		for (int i = 0, ii = root.getChilds().size(); i < ii; i++)
			printTree(root.getChilds().get(i), prefix + "    ");
	}

	/**
	 * Reads from position until a closing bracket or the end of chars and returns the top of the
	 * tree it built. oldState keeps the last type that is not OTHER, so spaces between tokens
	 * leave the state unchanged.
	 */
	protected MathTreeNode parse(char[] chars) {
		CharType oldState = CharType.VOID;
		MathTreeNode root = null;

		do {
			CharType newState = getCharType(chars[position]);
			switch (newState) {
			case OPEN:
				// A bracket only opens a group at the start or after an operator. The recursive
				// loop stops one past ')', so the decrement cancels the increment at the loop end
				// and reading resumes just after ')', with oldState left as OPEN.
				if ((oldState == CharType.ACTION) || (oldState == CharType.VOID)) {
					valueType = ValueType.BRACKETS;
					position++;
					root = addNode(getTreeNode(), root);
					addNode(parse(chars), root);
					position--;
				}
				break;
			case CLOSE:
				// Flushes the pending token into the current operator, and getParent() keeps root
				// on that operator. For a group holding a single value, as in (5), root becomes
				// the leaf itself. The CLOSE state also ends the loop.
				if ((oldState == CharType.SYMBOL) || (oldState == CharType.OPEN)) {
					valueType = ValueType.VAR;
					root = (root == null) ? getTreeNode() : addNode(getTreeNode(), root).getParent();
				} else if (oldState == CharType.NUMBER) {
					// A token that began with a letter, such as x1, ends in NUMBER state but stays
					// a variable.
					if (valueType != ValueType.NUMBER)
						valueType = ValueType.VAR;
					root = (root == null) ? getTreeNode() : addNode(getTreeNode(), root).getParent();
				}
				break;
			case ACTION:
				if (oldState == CharType.SYMBOL) {
					valueType = ValueType.VAR;
					MathTreeNode child = getTreeNode();
					value = String.valueOf(chars[position]);
					valueType = ValueType.ACTION;
					ActionMathTreeNode parent = (ActionMathTreeNode) getTreeNode();
					// For "2+3*4", root ADD (0) < MUL (1), so MUL is added under ADD and takes 3,
					// giving 2+(3*4).
					if (root != null) {
						if (root instanceof ActionMathTreeNode)
							if ((((ActionMathTreeNode) root).getAction()
									.getLevel() < parent.getAction()
									.getLevel())
									|| ((parent.getAction() == MathAction.POW)
											&& (((ActionMathTreeNode) root).getAction() == MathAction.POW))) {
								addNode(child, parent);
								addNode(parent, root);
							} else {
								// Otherwise the operand completes root and the new operator is
								// lifted. For 2*3+4, 3 goes under MUL, then ADD replaces MUL,
								// giving ADD(MUL(2,3), 4).
								addNode(child, root);
								placeNode(parent, root);
							}
					} else {
						// For the first operator, the pending operand becomes its left child.
						addNode(child, parent);
					}
					// The new operator becomes root, so the next operand is added to it as the
					// right child.
					root = parent;
				} else if (oldState == CharType.NUMBER) {
					if (valueType != ValueType.NUMBER)
						valueType = ValueType.VAR;
					MathTreeNode child = getTreeNode();
					value = String.valueOf(chars[position]);
					valueType = ValueType.ACTION;
					ActionMathTreeNode parent = (ActionMathTreeNode) getTreeNode();
					if (root != null) {
						if (root instanceof ActionMathTreeNode)
							if ((((ActionMathTreeNode) root).getAction()
									.getLevel() < parent.getAction()
									.getLevel())
									|| ((parent.getAction() == MathAction.POW)
											&& (((ActionMathTreeNode) root).getAction() == MathAction.POW))) {
								addNode(child, parent);
								addNode(parent, root);
							} else {
								addNode(child, root);
								placeNode(parent, root);
							}
					} else {
						addNode(child, parent);
					}
					root = parent;
				} else if (oldState == CharType.OPEN) {
					value = String.valueOf(chars[position]);
					valueType = ValueType.ACTION;
					ActionMathTreeNode parent = (ActionMathTreeNode) getTreeNode();
					if ((root != null) && (root instanceof ActionMathTreeNode)) {
						if (((ActionMathTreeNode) root).getAction().getLevel() <= parent
								.getAction().getLevel()) {
							addNode(parent, root);
						} else {
							placeNode(parent, root);
						}
					}
					root = parent;
				}
				break;
			case SYMBOL:
				// A letter directly after a digit is ignored.
				if ((oldState == CharType.SYMBOL)
						|| (oldState == CharType.ACTION)
						|| (oldState == CharType.OPEN)
						|| (oldState == CharType.VOID)) {
					value += chars[position];
					valueType = ValueType.VAR;
				}
				break;
			case NUMBER:
				// Digits after a letter keep the token a variable; in other cases NUMBER is set
				// only when no type is pending.
				if ((oldState == CharType.SYMBOL)
						|| (oldState == CharType.NUMBER)) {
					value += chars[position];
				} else if ((oldState == CharType.ACTION)
						|| (oldState == CharType.OPEN)
						|| (oldState == CharType.VOID)) {
					value += chars[position];
					if (valueType == null)
						valueType = ValueType.NUMBER;
				}
				break;
			default:
				break;
			}

			if (newState != CharType.OTHER)
				oldState = newState;
			position++;
		} while ((oldState != CharType.CLOSE) && (position < chars.length));

		// A number or name at the end of the input has no operator or ')' after it, so it is
		// flushed here under the last operator.
		if ((oldState == CharType.NUMBER) || (oldState == CharType.SYMBOL))
			root = addNode(getTreeNode(), root);

		// root is left at the last operator placed, not at the top, so the loop climbs to the top.
		while (root.getParent() != null)
			root = root.getParent();

		return root;
	}

	public MathTreeNode getRoot() {
		return rootNode;
	}

}
