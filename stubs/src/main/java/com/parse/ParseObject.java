/*
 * Stand-in for the Parse SDK's ParseObject: a keyed record of a class, saved to the application's
 * in-memory store (ParseStore) instead of the hosted Parse service.
 */
package com.parse;

import org.json.JSONArray;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParseObject {

	final String className;
	String objectId;
	Date createdAt;
	final Map<String, Object> data = new HashMap<String, Object>();

	public ParseObject(String className) {
		this.className = className;
	}

	/** A copy of this object with the same class, id, dates and values. */
	ParseObject copy() {
		ParseObject copy;
		if (this instanceof ParseUser) {
			copy = new ParseUser();
		} else if (this instanceof ParseInstallation) {
			copy = new ParseInstallation();
		} else {
			copy = new ParseObject(className);
		}
		copy.objectId = objectId;
		copy.createdAt = createdAt;
		copy.data.putAll(data);
		return copy;
	}

	/**
	 * A null value removes the key; the SDK's put throws IllegalArgumentException instead.
	 */
	public void put(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object value = data.get(key);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
	}

	public Date getDate(String key) {
		Object value = data.get(key);
		return value instanceof Date ? (Date) value : null;
	}

	public JSONArray getJSONArray(String key) {
		Object value = data.get(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public ParseFile getParseFile(String key) {
		Object value = data.get(key);
		return value instanceof ParseFile ? (ParseFile) value : null;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void save() throws ParseException {
		Parse.store().save(this);
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/**
	 * Saves at once on the calling thread and posts only the callback; the SDK saves on a
	 * background thread.
	 */
	public void saveInBackground(final SaveCallback callback) {
		ParseException error = null;
		try {
			save();
		} catch (ParseException e) {
			error = e;
		}
		if (callback != null) {
			final ParseException result = error;
			Parse.post(new Runnable() {
				@Override
				public void run() {
					callback.done(result);
				}
			});
		}
	}

	/**
	 * Saves at once rather than queueing for later as the SDK does.
	 */
	public void saveEventually() {
		saveInBackground(null);
	}

	/** Two values are the same when they are equal or are the same saved object. */
	static boolean same(Object a, Object b) {
		if (a instanceof ParseObject && b instanceof ParseObject) {
			ParseObject pa = (ParseObject) a;
			ParseObject pb = (ParseObject) b;
			return a == b || (pa.objectId != null && pa.objectId.equals(pb.objectId)
					&& pa.className.equals(pb.className));
		}
		return a == null ? b == null : a.equals(b);
	}
}
