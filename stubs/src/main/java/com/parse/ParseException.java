/*
 * Stand-in for the Parse SDK's ParseException: an error from the in-memory Parse store.
 */
package com.parse;

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
