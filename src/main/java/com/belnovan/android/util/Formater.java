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
	 * Reads a plain number first, then the locale's money text (as written by currency(double)),
	 * then the locale's number text (such as "1.234,50" in pt_BR). Text that is none of these,
	 * including empty text, throws ParseException.
	 */
	public static double currency(String value) throws ParseException {
		String text = value == null ? "" : value.trim();

		if (text.matches(PLAIN_NUMBER)) {
			return Double.parseDouble(text);
		}

		Number number = parseWhole(NumberFormat.getCurrencyInstance(), text);
		if (number == null) {
			number = parseWhole(NumberFormat.getInstance(), text);
		}
		if (number == null) {
			throw new ParseException("Not a number: \"" + value + "\"", 0);
		}
		return number.doubleValue();
	}

	/**
	 * Returns null unless the format reads the whole text as a finite number (the formats also
	 * read the NaN and infinity symbols).
	 */
	private static Number parseWhole(NumberFormat format, String text) {
		ParsePosition position = new ParsePosition(0);
		Number number = format.parse(text, position);
		if (number == null || position.getIndex() != text.length()
				|| Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue())) {
			return null;
		}
		return number;
	}
}
