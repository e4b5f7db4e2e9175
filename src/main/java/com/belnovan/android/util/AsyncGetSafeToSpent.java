/*
 * Reads CalendarDao.getSafeToSpent on a background thread and reports it to a CallbackTotal on the
 * UI thread. The DAO is opened only when its database is absent or closed, and it is closed after
 * the read.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.CalendarDao;

public class AsyncGetSafeToSpent extends AsyncTask<String, Void, Double> {
		
	private final Context mContext;
	private final CallbackTotal mCallback;
	  
	public AsyncGetSafeToSpent(Context context, CallbackTotal callback) {
	    mContext = context;
	    mCallback = callback;
	}

	@Override
	protected Double doInBackground(String... selection) {
		// The strings passed to execute are not used.
		CalendarDao dao = new CalendarDao(mContext);
		
		if (dao.getmDb() == null || !dao.getmDb().isOpen())
			dao.open();
	
		double total = dao.getSafeToSpent();
		dao.close();
		
			
		return total;
	}

	@Override
    protected void onPostExecute(Double total) {
        mCallback.onFinish(total);
	}
	  
	public interface CallbackTotal{
		public void onFinish(Double total);
	}
}
