/*
 * Stand-in for the Parse SDK's RequestPasswordResetCallback: told, on the main thread, how a password reset request ended
 * (e is null on success).
 */
package com.parse;

public interface RequestPasswordResetCallback {
	void done(ParseException e);
}
