/*
 * Exports the local database through DbAdapter.exportDB on a background thread. It passes in the
 * first UserDump Parse object linked to the current user. It then reports the export time in
 * milliseconds to a CallbackExportDb, or 0 when the export reports failure.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovan.android.adapter.DbAdapter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.List;

public class AsyncExportDb extends AsyncTask<String, Void, Long> {
	
	private final Context mContext;
	private final CallbackExportDb mCallback;
	
	public AsyncExportDb(Context context, CallbackExportDb callback) {
	    mContext = context;
	    mCallback = callback;
	  }

	@Override
	protected Long doInBackground(String... value) {
		long time = 0;
    	ParseQuery<ParseObject> query = ParseQuery.getQuery("UserDump");
        query.whereEqualTo("User", ParseUser.getCurrentUser());
        // Stays null when the query finds nothing or throws, and exportDB is then called with
        // null.
        ParseObject dump = null;
        try {
			List<ParseObject> finds = query.find();
			if (finds != null && finds.size() > 0)
				dump = finds.get(0);
			
		} catch (ParseException e) {
			Log.e("DUMP QUERY", e.getMessage());
		}
		
		
		// time is set only when exportDB returns true.
		if (DbAdapter.exportDB(dump, mContext))
			time = Calendar.getInstance().getTimeInMillis(); 
		
		return time;
	}

	  @Override
	  protected void onPostExecute(Long date) {
		  mCallback.onFinish(date);
	  }
	  
	  public interface CallbackExportDb{
			public void onFinish(Long date);
		}
	
	
}
