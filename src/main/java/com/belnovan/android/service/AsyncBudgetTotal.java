/*
 * Loads budget totals for the id passed as the task's parameter and turns each cursor row into a
 * JSON object keyed by TOTAL, DATE and DATE_MILLIS. DATE is the row's date formatted as month and
 * year, and DATE_MILLIS is the same value raw. The DAO opens and closes its own connection, and
 * the array goes to Callback on the main thread.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.DateGMT;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncBudgetTotal extends
		AsyncTask<Long, Void, JSONArray> {
	/**
	 * Key names in each result object; readers of the array should use these constants.
	 */
	public static final String DATE = "date";
	public static final String TOTAL = "total";
	public static final String DATE_MILLIS = "millis";
	
	private final Context mContext;
	private final Callback mCallback;

	public AsyncBudgetTotal(Context context,
			Callback callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected JSONArray doInBackground(Long... params) {		

		TransactionDao transactionDao = new TransactionDao(mContext);

		if (transactionDao.getmDb() == null || !transactionDao.getmDb().isOpen()) {
			transactionDao.open();
		}

		JSONArray totals = new JSONArray();

		try {
			// params[0] must be present; a null cursor or an error yields the objects built so
			// far, possibly none.
			Cursor c = transactionDao.budgetTotals(params[0]);
			if (c != null) {
				if (c.moveToFirst()) {
					JSONObject total = new JSONObject();
					total.put(TOTAL, c.getDouble(c.getColumnIndex("total")));
					total.put(DATE, DateGMT.dateDisplay(c.getLong(c.getColumnIndex("date")), "MMMM yyyy"));
					total.put(DATE_MILLIS, c.getLong(c.getColumnIndex("date")));
					totals.put(total);

					while (c.moveToNext()) {
						total = new JSONObject();
						total.put(TOTAL, c.getDouble(c.getColumnIndex("total")));
						total.put(DATE, DateGMT.dateDisplay(c.getLong(c.getColumnIndex("date")), "MMMM yyyy"));
						total.put(DATE_MILLIS, c.getLong(c.getColumnIndex("date")));
						totals.put(total);
					}
				}
				c.close();
			}

		} catch (Exception e) {
			// Log.e rejects a null message, so an exception without one is logged as "null".
			Log.e("Budget TOTAL", String.valueOf(e.getMessage()));
		}

		// Free the db connection
		transactionDao.close();
		return totals;
	}

	@Override
	protected void onPostExecute(JSONArray data) {
		mCallback.onFinish(data);
	}	

	public interface Callback {
		void onFinish(JSONArray data);
	}
}
