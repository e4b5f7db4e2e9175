/*
 * Stand-in for the Parse SDK's ParseException: an error from the in-memory Parse store, with the
 * Parse error code of its kind.
 */
package com.parse;

public class ParseException extends Exception {

	public static final int OBJECT_NOT_FOUND = 101;
	public static final int USERNAME_MISSING = 200;
	public static final int PASSWORD_MISSING = 201;
	public static final int USERNAME_TAKEN = 202;
	public static final int EMAIL_NOT_FOUND = 205;

	private final int mCode;

	public ParseException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
