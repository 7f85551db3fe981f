package com.calrotec.wsnlibrary.structs.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Typing into the field in its overwrite mode.
 */
public class OverwriteFormattedTextFieldTest {

	@Test
	public void typingReplacesTheCharactersAtTheCaret() {
		OverwriteFormattedTextField field = new OverwriteFormattedTextField();
		field.setText("1234");
		field.setCaretPosition(1);
		field.replaceSelection("ab");
		assertEquals("1ab4", field.getText());
		// past the end of the text the rest is appended
		field.setCaretPosition(3);
		field.replaceSelection("xyz");
		assertEquals("1abxyz", field.getText());
	}
}
