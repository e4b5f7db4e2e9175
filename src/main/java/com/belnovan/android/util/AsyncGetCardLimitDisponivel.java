/*
 * Fetches TransactionDao.getTotalCardDisponivel for the first Long argument on a background thread
 * and delivers the Double to a Callbacks listener on the UI thread. The DAO is opened only if its
 * database is absent or closed.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;

public class AsyncGetCardLimitDisponivel extends AsyncTask<Long, Void, Double> {
	
	private final Context mContext;
	private final Callbacks mCallback;
	
	public AsyncGetCardLimitDisponivel(Context context, Callbacks callback) {
	    mContext = context;
	    mCallback = callback;
	  }
	
	@Override
	protected Double doInBackground(Long... params) {
		TransactionDao dao = new TransactionDao(mContext);
		if (dao.getmDb() == null || !dao.getmDb().isOpen())
			 dao.open();

		// Only params[0] is read, so execute needs at least one argument.
		Double total = dao.getTotalCardDisponivel(params[0]);
		
		dao.close();
		return total;
	}

	@Override
    protected void onPostExecute(Double total) {
        
        mCallback.onFinish(total);
    }
	
	public interface Callbacks{
		public void onFinish(Double total);
	}
}
