/*
 * Turns the rows of NotificationDao.fetchAll into a JSONArray on a background thread, one object
 * per row via the inherited cursorToJSONObject. The array is delivered to a CallbackTransactions
 * on the UI thread. The DAO is opened only when its database is absent or closed.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.dao.NotificationDao;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncGetNotifications extends AsyncsTansactions {

	private final Context mContext;
	private final AsyncGetTransactions.CallbackTransactions mCallback;

	public AsyncGetNotifications(Context context, AsyncGetTransactions.CallbackTransactions callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected JSONArray doInBackground(String... selection) {

		NotificationDao dao = new NotificationDao(mContext);
		if (dao.getmDb() == null || !dao.getmDb().isOpen())
			dao.open();

		final Cursor transacao = dao.fetchAll();
		JSONArray datas = new JSONArray();

		if (transacao != null) {
			try {
				// An empty cursor gives an empty array. A conversion error stops the walk, but the
				// objects already added are kept.
				if (transacao.moveToFirst()) 
					datas.put(cursorToJSONObject(transacao));


				while (transacao.moveToNext()) 
					datas.put(cursorToJSONObject(transacao));

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		
		transacao.close();
		dao.close();

		return datas;	
	}

	@Override
	protected void onPostExecute(JSONArray data) {
		mCallback.onFinish(data);
	}
}
