/*
 * Computes an invoice closing date on a background thread. A FaturaDao borrows the database opened
 * by a TransactionDao, runs calcFatFechamento on it, and the resulting Calendar goes to a Callback
 * on the UI thread.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.Calendar;

public class AsyncGetFatDate extends AsyncTask<String, Void, Calendar> {
	
	private final Context mContext;
	private final Callback mCallback;
	
	public AsyncGetFatDate(Context context, Callback callback) {
	    mContext = context;
	    mCallback = callback;
	  }
	
	@Override
	protected Calendar doInBackground(String... params) {
		FaturaDao dao = new FaturaDao(mContext);
		TransactionDao transactionDao = new TransactionDao(mContext);
		dao.setConnDb(transactionDao.open().getmDb());

		// params[0] is the account id and params[1] the date in milliseconds, both as decimal
		// strings; a non-numeric string throws NumberFormatException.
		Calendar cal = dao.calcFatFechamento(Long.valueOf(params[0]), 
				Long.valueOf(params[1]));
		
		transactionDao.close();
		return cal;
	}

	@Override
    protected void onPostExecute(Calendar date) {
        mCallback.onFinish(date);
    }
	
	public interface Callback{
		public void onFinish(Calendar date);
	}
}
