/*
 * Stand-in for the Parse SDK's FindCallback: told, on the main thread, the objects a query found
 * (e is null on success).
 */
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {
	void done(List<T> objects, ParseException e);
}
