/*
 * Base class for background tasks that return transaction rows as a JSONArray, giving them one
 * shared row-to-JSON conversion. Subclasses supply doInBackground and onPostExecute.
 */
package com.belnovan.android.util;

import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncsTansactions extends AsyncTask<String, Void, JSONArray> {

	/**
	 * Reads the current cursor row into a JSONObject whose keys match the column names.
	 * getColumnIndexOrThrow raises IllegalArgumentException for any missing required column, and
	 * the subclasses catch it. dt_fat_venc is added only when getColumnIndex returns a positive
	 * index.
	 */
	protected JSONObject cursorToJSONObject(Cursor transacao) throws JSONException{
		JSONObject tObject = new JSONObject();
		
		tObject.put("_id", transacao.getLong(transacao.getColumnIndexOrThrow("_id")));
		tObject.put("date", transacao.getLong(transacao.getColumnIndexOrThrow("date")));
		if(transacao.getColumnIndex("dt_fat_venc") > 0){
			tObject.put("dt_fat_venc", transacao.getLong(transacao.getColumnIndexOrThrow("dt_fat_venc")));
		}
		tObject.put("lote__id", transacao.getLong(transacao.getColumnIndexOrThrow("lote__id")));
		tObject.put("account__id", transacao.getLong(transacao.getColumnIndexOrThrow("account__id")));
		tObject.put("name", transacao.getString(transacao.getColumnIndexOrThrow("name")));
		tObject.put("value", transacao.getDouble(transacao.getColumnIndexOrThrow("value")));
		tObject.put("cost", transacao.getInt(transacao.getColumnIndexOrThrow("cost")));
		tObject.put("confirm", transacao.getInt(transacao.getColumnIndexOrThrow("confirm")));
		tObject.put("is_transf", transacao.getInt(transacao.getColumnIndexOrThrow("is_transf")));
		tObject.put("is_notify", transacao.getInt(transacao.getColumnIndexOrThrow("is_notify")));
		tObject.put("favorite", transacao.getInt(transacao.getColumnIndexOrThrow("favorite")));
		tObject.put("is_fat_pay", transacao.getInt(transacao.getColumnIndexOrThrow("is_fat_pay")));
		tObject.put("color", transacao.getInt(transacao.getColumnIndexOrThrow("color")));
		tObject.put("desc", transacao.getString(transacao.getColumnIndexOrThrow("desc")));
		return tObject;
	}
	
}
