/*
 * Stand-in for the Parse SDK's SaveCallback: told, on the main thread, how a save ended
 * (e is null on success).
 */
package com.parse;

public interface SaveCallback {
	void done(ParseException e);
}
