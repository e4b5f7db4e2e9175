/*
 * Opens AccountDao and reads fetchAll(true) into a JSONArray on a background thread. When done, it
 * hands the current time in milliseconds to a CallbackAccounts on the UI thread. The DAO is opened
 * only if its database is absent or closed.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.AccountDao;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncGetAccounts extends AsyncTask<String, Void, Long> {
		
	  private final Context mContext;
	  private final CallbackAccounts mCallback;
	  
	  public AsyncGetAccounts(Context context, CallbackAccounts callback) {
		    mContext = context;
		    mCallback = callback;
		  }

	  @Override
	  protected Long doInBackground(String... selection) {
		  AccountDao dao = new AccountDao(mContext);
		  if (dao.getmDb() == null || !dao.getmDb().isOpen())
				 dao.open();
		  
		  JSONArray datas = new JSONArray();
		  try {
			  Cursor c = dao.fetchAll(true);
			  // Only the first row's name is stored, and each further row adds an empty
			  // JSONObject. On an empty cursor, getString throws; the exception is caught, so the
			  // callback still gets the time.
			  c.moveToFirst();
			  
			  JSONObject acc = new JSONObject();
			  acc.put("name", c.getString(c.getColumnIndex("name")));
			  datas.put(acc);

			  while (c.moveToNext()) {
				  JSONObject acc1 = new JSONObject();
				  datas.put(acc1);
			  }
			  c.close();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  dao.close();
		  // The value is the finish time, whether or not the read succeeded.
		  return Calendar.getInstance().getTimeInMillis(); 
	  }

	  @Override
	  protected void onPostExecute(Long date) {
		  mCallback.onFinish(date);
	  }
	  
	  public interface CallbackAccounts{
			public void onFinish(Long date);
		}
}
