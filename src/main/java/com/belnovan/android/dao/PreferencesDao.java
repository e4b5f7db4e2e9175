/*
 * Keeps display preferences in a preferences table that is read as a single row. update rewrites
 * all four columns on every row, and fetch returns a cursor already placed on the first row. Each
 * getter reads one column from that cursor and closes it. The default filter comes from the
 * Preferences helper rather than from the table column that update writes.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.util.Preferences;

public class PreferencesDao extends DbAdapter {

	public static enum FilterAcumulado {
		TODAY,
		END_OF_MONTH;
	}

	public PreferencesDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns true when at least one row was changed; with an empty table nothing is stored and
	 * the result is false.
	 */
	public boolean update(Boolean calendar_total_projetado,
			Boolean chart_total_projetado, int filter_default, int filter_acumulado) {
		ContentValues args = new ContentValues();
		args.put("calendar_total_projetado", calendar_total_projetado);
		args.put("chart_total_projetado", chart_total_projetado);
		args.put("filter_default", filter_default);
		args.put("filter_acumulado", filter_acumulado);
		return mDb.update(getDatabaseTablePreferences(), 
				args, null, null) > 0;
	}

	public Cursor fetch() {
		Cursor cursor = mDb.query(getDatabaseTablePreferences(), 
				new String[] { "calendar_total_projetado", "chart_total_projetado", "filter_default", "filter_acumulado" }, 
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

	/**
	 * Only a stored value of exactly 1 counts as true; expects the table to hold a row.
	 */
	public Boolean isCalendarTotalProjetado() {
		Cursor c = fetch();
		int calendar_projetado = c.getInt(c.getColumnIndex("calendar_total_projetado"));
		c.close();
		return calendar_projetado == 1;
	}

	public Boolean isChartTotalProjetado() {
		Cursor c = fetch();
		int chart_projetado = c.getInt(c.getColumnIndex("chart_total_projetado"));
		c.close();
		return chart_projetado == 1;
	}

	public int getFilterDefault() {
		return Preferences.getLastFilterTime(mCtx);
	}

	/**
	 * Returns the raw stored integer with no mapping onto FilterAcumulado.
	 */
	public int getFilterAcumulado() {
		Cursor c = fetch();
		int filterAcumulado = c.getInt(c.getColumnIndex("filter_acumulado"));
		c.close();
		return filterAcumulado;
	}
}
