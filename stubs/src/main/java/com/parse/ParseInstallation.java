/*
 * Stand-in for the Parse SDK's ParseInstallation: the one installation record of this application,
 * kept in the application's in-memory store (ParseStore); its createdAt is set when it is first made.
 */
package com.parse;

public class ParseInstallation extends ParseObject {

	ParseInstallation() {
		super("_Installation");
	}

	public static ParseInstallation getCurrentInstallation() {
		return Parse.store().getInstallation();
	}
}
