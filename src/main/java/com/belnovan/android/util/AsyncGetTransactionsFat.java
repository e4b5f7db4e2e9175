/*
 * Fetches the transactions of one statement in the background, turns each row into JSON through
 * the shared base conversion, and passes the array to a callback on the UI thread. arg[0] is given
 * to fetchByFatura as the statement key.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.dao.TransactionDao;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncGetTransactionsFat extends AsyncsTansactions {

	public interface CallbackTransactions{
		public void onFinish(JSONArray data);
	}
	
	private final CallbackTransactions mCallback;
	private final Context mContext;
	public AsyncGetTransactionsFat(Context c, CallbackTransactions callback) {
		super();
		this.mContext = c;
		this.mCallback = callback;
	}
	
	@Override
	protected JSONArray doInBackground(String... arg) {
		TransactionDao dao = new TransactionDao(this.mContext);
		if(dao.getmDb() == null || !dao.getmDb().isOpen()){
			dao.open();
		}
		Cursor transacao = dao.fetchByFatura(arg[0]);
		JSONArray datas = new JSONArray();
		
		// A null cursor yields an empty array. A conversion error stops the loop and returns the
		// rows already collected.
		if (transacao != null) {            
            try {
				if (transacao.moveToFirst()) {
					datas.put(cursorToJSONObject(transacao));	            
		        }
				
		        while(transacao.moveToNext()){
		        	datas.put(cursorToJSONObject(transacao));
		        }
		        
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			transacao.close();
        }
		dao.close();
		return datas;
	}	
	
	@Override
    protected void onPostExecute(JSONArray data) {
    	mCallback.onFinish(data);
    }
	

}
