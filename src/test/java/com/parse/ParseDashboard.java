package com.parse;

/** Test-side set-up of the Parse stand-in's server: what an admin sets on the dashboard. */
public final class ParseDashboard {

	private ParseDashboard() {
	}

	public static void setConfig(String key, Object value) {
		Parse.store().putConfig(key, value);
	}
}
