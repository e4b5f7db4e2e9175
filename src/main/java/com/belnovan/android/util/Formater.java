package com.belnovan.android.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Money text in the device locale, and back. For example, 1234.5 is shown as "$1,234.50" in en_US
 * and as "R$ 1.234,50" in pt_BR.
 */
public class Formater {

	/**
	 * A plain number as typed in a decimal EditText or stored in the database, with a dot as the
	 * decimal mark: "12", "-12.5", ".5".
	 */
	private static final String PLAIN_NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)";

	public static String currency(double value) {
		return NumberFormat.getCurrencyInstance().format(value);
	}

	/**
	 * Reads a plain number first, then the locale's number text (such as "1.234,50" in pt_BR).
	 * Text that is neither, including empty text, throws ParseException.
	 */
	public static double currency(String value) throws ParseException {
		String text = value == null ? "" : value.trim();

		if (text.matches(PLAIN_NUMBER)) {
			return Double.parseDouble(text);
		}

		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getInstance().parse(text, position);
		if (number == null || position.getIndex() != text.length()) {
			throw new ParseException("Not a number: \"" + value + "\"", 0);
		}
		return number.doubleValue();
	}
}
