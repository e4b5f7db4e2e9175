/*
 * Stand-in for the Parse SDK's ParseConfig (not the app's own com.belnovan.android.util.ParseConfig
 * keys): the remote config values, answered from those held in the application's in-memory store
 * (ParseStore), which holds none unless something puts them there.
 */
package com.parse;

import java.util.Map;

public class ParseConfig {

	private final Map<String, Object> mValues;

	private ParseConfig(Map<String, Object> values) {
		mValues = values;
	}

	public static void getInBackground(final ConfigCallback callback) {
		final ParseConfig config = new ParseConfig(Parse.store().config());
		Parse.post(new Runnable() {
			@Override
			public void run() {
				callback.done(config, null);
			}
		});
	}

	public boolean getBoolean(String key) {
		Object value = mValues.get(key);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
	}

	public int getInt(String key) {
		Object value = mValues.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
