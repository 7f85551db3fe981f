package com.calrotec.wsnlibrary.service.bootloader.otau.ui;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Formatter for hex fields of an upgrade image header: the text is a number of at most the given
 * count of hex digits, shown as "0x" followed by exactly that many digits, e.g. "0x1014".
 */
public class OTAUHexFormatter extends JFormattedTextField.AbstractFormatter {

	private int digits;

	/**
	 * @param digits number of hex digits, e.g. "2" for a byte and "4" for a short
	 */
	public OTAUHexFormatter(String digits) {
		// A non-numeric string throws NumberFormatException here.
		this.digits = Integer.parseInt(digits);
	}

	/**
	 * Takes any text Integer.decode reads ("0x0A", "10") and gives the number as an Integer.
	 */
	@Override
	public Object stringToValue(String text) throws ParseException {
		try {
			int value = Integer.decode(text.trim());
			// A long shift keeps 8 digits from overflowing. For example, 2 digits gives a bound of
			// 1 << 8 = 256, so 0..255 pass.
			if (value >= 0 && value < (1L << (4 * digits))) {
				return value;
			}
		} catch (NumberFormatException e) {
		}
		throw new ParseException("Not a " + digits + "-digit hex value: " + text, 0);
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		if (value == null) {
			return "";
		}
		// Re-parsing the decimal toString rejects out-of-range values with a ParseException.
		return String.format("0x%0" + digits + "X", stringToValue(value.toString()));
	}
}
