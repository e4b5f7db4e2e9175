/*
 * Reads and writes the confirm flag of the news table as if it held one row: setConfirm rewrites
 * every row and isConfirm reads the first.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.adapter.DbAdapter;

public class NewsDao extends DbAdapter {

	public NewsDao(Context ctx) {
		super(ctx);
	}

	public Cursor fetch() {
		Cursor cursor = mDb.query(getDatabaseTableNews(), 
				new String[] { "confirm" }, 
				null, 
				null, 
				null, 
				null, 
				null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public void setConfirm(Boolean confirm) {
		ContentValues args = new ContentValues();
		args.put("confirm", confirm ? "1" : "0");
		mDb.update(getDatabaseTableNews(), 
				args, 
				null, 
				null);
	}

	public Boolean isConfirm() {
		int confirm = 0;
		try {
			Cursor c = fetch();
			confirm =  c.getInt(c.getColumnIndex("confirm"));
			c.close();
		} catch (Exception e) {}
		// Any failure, such as an empty table leaving the cursor off a row, falls through to
		// false.
		return confirm != 0;
	}
}
