/*
 * Stand-in for the hosted Parse service: the in-memory "server" of one application. It holds the
 * saved objects of each class, the users' passwords, the current user, the installation and the
 * config values. Objects are kept as copies taken when saved; queries get fresh copies.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ParseStore {

	static final String USER_CLASS = "_User";

	private final Map<String, Map<String, ParseObject>> mClasses = new HashMap<String, Map<String, ParseObject>>();
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Object> mConfig = new HashMap<String, Object>();
	private ParseUser mCurrentUser;
	private ParseInstallation mInstallation;
	private long mNextId = 1;

	private Map<String, ParseObject> table(String className) {
		Map<String, ParseObject> table = mClasses.get(className);
		if (table == null) {
			table = new LinkedHashMap<String, ParseObject>();
			mClasses.put(className, table);
		}
		return table;
	}

	synchronized void save(ParseObject object) {
		if (object.objectId == null) {
			object.objectId = String.format("%010d", mNextId++);
			if (object.createdAt == null) {
				object.createdAt = new Date();
			}
		}
		table(object.className).put(object.objectId, object.copy());
	}

	synchronized List<ParseObject> all(String className) {
		List<ParseObject> result = new ArrayList<ParseObject>();
		for (ParseObject object : table(className).values()) {
			result.add(object.copy());
		}
		return result;
	}

	/** Saves a user, refusing a username that another user already has. */
	synchronized void saveUser(ParseUser user) throws ParseException {
		String username = user.getUsername();
		for (ParseObject other : table(USER_CLASS).values()) {
			if (username != null && username.equals(other.getString("username"))
					&& !other.objectId.equals(user.objectId)) {
				throw new ParseException("username " + username + " already taken");
			}
		}
		save(user);
		if (user.password != null) {
			mPasswords.put(user.objectId, user.password);
			user.password = null;
		}
	}

	synchronized void signUp(ParseUser user) throws ParseException {
		if (user.getUsername() == null || user.getUsername().length() == 0) {
			throw new ParseException("username is missing");
		}
		if (user.password == null || user.password.length() == 0) {
			throw new ParseException("password is missing");
		}
		saveUser(user);
		mCurrentUser = user;
	}

	synchronized ParseUser logIn(String username, String password) throws ParseException {
		for (ParseObject user : table(USER_CLASS).values()) {
			if (username != null && username.equals(user.getString("username"))
					&& password != null && password.equals(mPasswords.get(user.objectId))) {
				mCurrentUser = (ParseUser) user.copy();
				return mCurrentUser;
			}
		}
		throw new ParseException("invalid login parameters");
	}

	synchronized void requestPasswordReset(String email) throws ParseException {
		for (ParseObject user : table(USER_CLASS).values()) {
			if (email != null && email.equals(user.getString("email"))) {
				return;
			}
		}
		throw new ParseException("no user found with email " + email);
	}

	synchronized ParseUser getCurrentUser() {
		return mCurrentUser;
	}

	synchronized void logOut() {
		mCurrentUser = null;
	}

	synchronized ParseInstallation getInstallation() {
		if (mInstallation == null) {
			mInstallation = new ParseInstallation();
			mInstallation.createdAt = new Date();
		}
		return mInstallation;
	}

	synchronized Map<String, Object> config() {
		return new HashMap<String, Object>(mConfig);
	}

	/** Sets a config value, as an admin does on the server; only server-side set-up calls it. */
	synchronized void putConfig(String key, Object value) {
		mConfig.put(key, value);
	}
}
