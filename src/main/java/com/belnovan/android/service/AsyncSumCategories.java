/*
 * Counts the rows that GroupDao.fetchAll returns on a background thread and hands the count to a
 * CallbackSum on the UI thread. doInBackground opens the DAO only when its database is absent or
 * closed, and closes it afterwards. Any exception while querying is printed, and the result stays
 * 0.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.GroupDao;

public class AsyncSumCategories extends AsyncTask<String, Void, Integer> {
		
	  private final Context mContext;
	  private final CallbackSum mCallback;
	  
	  public AsyncSumCategories(Context context, CallbackSum callback) {
		    mContext = context;
		    mCallback = callback;
		  }

	  @Override
	  protected Integer doInBackground(String... selection) {
		  int sum = 0;
		  GroupDao dao = new GroupDao(mContext);
		  if (dao.getmDb() == null || !dao.getmDb().isOpen())
				 dao.open();
		  
		  try {
			  Cursor c = dao.fetchAll();
			  // Only the row count is used; no row is read.
			  sum = c.getCount();
			  c.close();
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
