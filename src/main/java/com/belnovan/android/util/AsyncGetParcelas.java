/*
 * Lists the rows that LoteDao.fetchAll returns for one lote as a JSONArray on a background thread
 * and passes it to a CallbackTransactions. setIdLote must be called before execute, because
 * doInBackground reads idLote and ignores the strings given to execute.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.dao.LoteDao;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncGetParcelas extends AsyncsTansactions {
	
	private final Context mContext;
	private final AsyncGetTransactions.CallbackTransactions mCallback;
	/**
	 * Null until setIdLote is called.
	 */
	private Long idLote;
	
	public AsyncGetParcelas(Context context, AsyncGetTransactions.CallbackTransactions callback) {
	    mContext = context;
	    mCallback = callback;
	}

	@Override
	protected JSONArray doInBackground(String... selection) {
		LoteDao dao = new LoteDao(mContext);
		if (dao.getmDb() == null || !dao.getmDb().isOpen())
			dao.open();

		final Cursor transacao = dao.fetchAll(idLote);
		JSONArray datas = new JSONArray();
		
		if (transacao != null) {
			try {
				// Each row is converted once, in cursor order. An IllegalArgumentException or
				// JSONException ends the walk, and the rows converted so far are still returned.
				if(transacao.moveToFirst()) 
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
	
	public void setIdLote(Long idLote) {
		this.idLote = idLote;
	}
}
