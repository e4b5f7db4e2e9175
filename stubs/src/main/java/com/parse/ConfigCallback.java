/*
 * Stand-in for the Parse SDK's ConfigCallback: told, on the main thread, how a config fetch ended
 * (e is null on success).
 */
package com.parse;

public interface ConfigCallback {
	void done(ParseConfig config, ParseException e);
}
