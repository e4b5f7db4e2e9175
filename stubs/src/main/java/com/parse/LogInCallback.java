/*
 * Stand-in for the Parse SDK's LogInCallback: told, on the main thread, how a log-in ended
 * (e is null on success).
 */
package com.parse;

public interface LogInCallback {
	void done(ParseUser user, ParseException e);
}
