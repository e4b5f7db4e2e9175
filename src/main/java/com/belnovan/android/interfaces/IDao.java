/*
 * Data access contract; AsyncDelete uses getmDb for its transaction and delete to remove one row
 * by id.
 */
package com.belnovan.android.interfaces;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belnovan.android.adapter.DbAdapter;

public interface IDao {
	public SQLiteDatabase getmDb();
	public DbAdapter open() throws SQLException;
	public void close();	
	public boolean delete(long rowId);
}
