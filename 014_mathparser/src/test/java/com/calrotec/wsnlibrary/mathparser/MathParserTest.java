package com.calrotec.wsnlibrary.mathparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Expressions as a user writes them, evaluated through the tree the parser builds.
 */
public class MathParserTest {

	static float evaluate(String expression) {
		BasicMathVarStorage vars = new BasicMathVarStorage();
		vars.setVarValue("x", 4);
		MathParser parser = new MathParser(vars);
		parser.parseString(expression);
		return parser.getRoot().getValue();
	}

	@Test
	public void spacesAndDecimalPointsAreRead() {
		assertEquals(3.25f, evaluate("1.5 * 2 + 0.25"), 0);
		assertEquals(10f, evaluate("x * 2.5"), 0);
		assertEquals(512f, evaluate("2 ^ 3 ^ 2"), 0);
	}
}
