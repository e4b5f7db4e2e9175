/*
 * Checks whether a given Calendar lies strictly before the current moment. An equal or later time
 * returns false.
 */
package com.belnovan.android.util;

import java.util.Calendar;

public class CommunicationUtil {

	public static boolean checkIsDate(Calendar halfDate) {
		boolean isValid = false;
		Calendar mCalCurrent = Calendar.getInstance();
		if (halfDate.before(mCalCurrent)) {
			isValid = true;
		}
		return isValid;
	}
}
