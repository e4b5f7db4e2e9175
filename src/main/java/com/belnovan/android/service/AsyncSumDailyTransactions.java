/*
 * Runs TransactionDao.countDaily on a background thread and delivers the number to a CallbackSum
 * on the UI thread. The DAO is opened only if its database is absent or closed, and it is closed
 * after the query. If countDaily throws, the exception is printed and the result stays 0.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;

public class AsyncSumDailyTransactions extends AsyncTask<String, Void, Integer> {
		
	  private final Context mContext;
	  private final CallbackSum mCallback;
	  
	  public AsyncSumDailyTransactions(Context context, CallbackSum callback) {
		    mContext = context;
		    mCallback = callback;
		  }

	  @Override
	  protected Integer doInBackground(String... selection) {
		  int sum = 0;
		  TransactionDao dao = new TransactionDao(mContext);
		  if (dao.getmDb() == null || !dao.getmDb().isOpen())
				 dao.open();
		  
		  try {
			  sum = dao.countDaily();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  dao.close();
		  
		  return sum;
	  }

	  @Override
	  protected void onPostExecute(Integer soma) {
		  mCallback.onFinish(soma);
	  }
	  
	  public interface CallbackSum{
			public void onFinish(int soma);
		}
}
