/*
 * Runs the database import in the background and reports the outcome through a callback on the UI
 * thread, as a time in milliseconds. The ContentValues arguments are not read.
 */
package com.belnovan.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.adapter.DbAdapter;

import java.util.Calendar;

public class AsyncImportDb extends AsyncTask<ContentValues, Void, Long> {

	public interface CallbackImportDb {
		/**
		 * date is the completion time when the import succeeds, and 0 when importDb returned
		 * false.
		 */
		void onFinish(Long date);
	}

	private final CallbackImportDb mCallback;
	private final Context mContext;

	public AsyncImportDb(Context c, CallbackImportDb callback) {
		super();
		this.mContext = c;
		this.mCallback = callback;
	}

	@Override
	protected Long doInBackground(ContentValues... urls) {
		Long time = 0L;
		// import the DB; on success return the current time
		if (DbAdapter.importDb(mContext)) {
			Calendar cal = Calendar.getInstance();
			time = cal.getTimeInMillis();
		}
		return time;
	}

	@Override
	protected void onPostExecute(Long date) {
		mCallback.onFinish(date);
	}
}
