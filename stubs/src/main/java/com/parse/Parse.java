/*
 * Stand-in for the Parse Android SDK entry point (com.parse.Parse), replacing the SDK and the
 * hosted Parse service, which are gone. Each application gets its own in-memory store (ParseStore);
 * initialize may be called any number of times and selects the store of the given context's
 * application. Callbacks are delivered on the main thread after the call returns.
 */
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public final class Parse {

	private static final Map<Context, ParseStore> STORES = new WeakHashMap<Context, ParseStore>();
	private static ParseStore current;

	private Parse() {
	}

	public static synchronized void initialize(Context context, String applicationId, String clientKey) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ParseStore store = STORES.get(app);
		if (store == null) {
			store = new ParseStore();
			STORES.put(app, store);
		}
		current = store;
	}

	static synchronized ParseStore store() {
		if (current == null) {
			throw new IllegalStateException("Parse.initialize(Context, String, String) was not called");
		}
		return current;
	}

	/** Delivers a callback on the main thread, after the calling method has returned. */
	static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
