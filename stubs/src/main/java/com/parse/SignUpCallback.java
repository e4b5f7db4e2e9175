/*
 * Stand-in for the Parse SDK's SignUpCallback: told, on the main thread, how a sign-up ended
 * (e is null on success).
 */
package com.parse;

public interface SignUpCallback {
	void done(ParseException e);
}
