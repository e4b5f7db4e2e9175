/*
 * Stand-in for the Parse SDK's ParseQuery: answers from the objects saved in the application's
 * in-memory store (ParseStore) instead of querying the hosted Parse service.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ParseQuery<T extends ParseObject> {

	public enum CachePolicy {
		NETWORK_ELSE_CACHE
	}

	private final String mClassName;
	private final List<String> mKeys = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();
	private final List<Boolean> mAtLeast = new ArrayList<Boolean>();
	private String mDescendingKey;

	private ParseQuery(String className) {
		mClassName = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/**
	 * Conditions pile up, so repeating a key requires both values, where the SDK keeps only the
	 * last equality for that key.
	 */
	public ParseQuery<T> whereEqualTo(String key, Object value) {
		return where(key, value, false);
	}

	public ParseQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
		return where(key, value, true);
	}

	private ParseQuery<T> where(String key, Object value, boolean atLeast) {
		mKeys.add(key);
		mValues.add(value);
		mAtLeast.add(atLeast);
		return this;
	}

	public ParseQuery<T> orderByDescending(String key) {
		mDescendingKey = key;
		return this;
	}

	public void setCachePolicy(CachePolicy policy) {
		// The in-memory store is always reachable, so every query reads it.
	}

	@SuppressWarnings("unchecked")
	public List<T> find() throws ParseException {
		// No result limit applies here, unlike the SDK's default of 100 objects.
		List<T> result = new ArrayList<T>();
		for (ParseObject object : Parse.store().all(mClassName)) {
			if (matches(object)) {
				result.add((T) object);
			}
		}
		if (mDescendingKey != null) {
			Collections.sort(result, new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					Object va = a.data.get(mDescendingKey);
					Object vb = b.data.get(mDescendingKey);
					if (va == null || vb == null) {
						return va == null ? (vb == null ? 0 : 1) : -1;
					}
					return -compareValues(va, vb);
				}
			});
		}
		return result;
	}

	/**
	 * Runs the query on the calling thread and posts only the callback; the SDK queries on a
	 * background thread.
	 */
	public void findInBackground(final FindCallback<T> callback) {
		List<T> objects = null;
		ParseException error = null;
		try {
			objects = find();
		} catch (ParseException e) {
			error = e;
		}
		final List<T> resultObjects = objects;
		final ParseException result = error;
		Parse.post(new Runnable() {
			@Override
			public void run() {
				callback.done(resultObjects, result);
			}
		});
	}

	private boolean matches(ParseObject object) {
		for (int i = 0; i < mKeys.size(); i++) {
			Object value = object.data.get(mKeys.get(i));
			Object wanted = mValues.get(i);
			if (mAtLeast.get(i)) {
				if (value == null || wanted == null || compareValues(value, wanted) < 0) {
					return false;
				}
			} else if (!ParseObject.same(value, wanted)) {
				return false;
			}
		}
		return true;
	}

	/** Orders numbers, dates and strings; values of other or mixed kinds count as equal. */
	private static int compareValues(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).compareTo((String) b);
		}
		return 0;
	}
}
