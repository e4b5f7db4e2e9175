/*
 * Stand-in for the Parse SDK's ParseAnalytics: the hosted analytics are gone, so an app-open
 * event is accepted and goes nowhere.
 */
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
	}
}
