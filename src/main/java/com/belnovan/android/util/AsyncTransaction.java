/*
 * Creates one or more transactions in the background from a list of ContentValues, and reports the
 * last row id to a callback on the UI thread. If setIsFat(true) was called, each row is linked to
 * the card statement covering its date. Otherwise each row gets a notification alarm. If any row
 * is a cost, month-summary and budget flags are set in preferences afterwards.
 */
package com.belnovan.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.ArrayList;
import java.util.Calendar;

public class AsyncTransaction extends
		AsyncTask<ArrayList<ContentValues>, Void, Long> {

	public interface CallbackAsyncTransac {
		void onFinish(Long rowID);
	}

	private final CallbackAsyncTransac mCallback;
	private final Context mContext;

	public AsyncTransaction(Context c, CallbackAsyncTransac callback) {
		super();
		this.mContext = c;
		this.mCallback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Long doInBackground(ArrayList<ContentValues>... contents) {
		// Holds the id of the last row created, and stays 0 if nothing was created.
		Long rowID = 0L;
		TransactionDao dao = new TransactionDao(mContext);
		try {

			boolean isCost = false;
			int x = 0;
			for (ContentValues contentValues : contents[0]) {
				// Tipo custo
				if (contentValues.getAsString("cost").equals("1")) {
					isCost = true;
				}
				try {
					// Every row after the first is stored unconfirmed, so only the first keeps its
					// own confirm value.
					if (x > 0) {
						contentValues.put("confirm", 0);
					}
					x++;
					// The connection is reopened for each row, because both branches below close
					// it.
					dao.open();
					rowID = dao.create(contentValues.getAsString("desc"),
							contentValues.getAsString("group__id"),
							contentValues.getAsLong("date"),
							contentValues.getAsInteger("cost"),
							contentValues.getAsDouble("value"),
							contentValues.getAsString("account__id"),
							contentValues.getAsInteger("confirm"),
							contentValues.getAsLong("date_created"),
							contentValues.getAsLong("lote__id"),
							contentValues.getAsInteger("is_notify"));
					if (isFat) {
						FaturaDao daoFat = new FaturaDao(mContext);
						daoFat.setConnDb(dao.getmDb());
						Calendar fatFechamento = daoFat.calcFatFechamento(
								contentValues.getAsLong("account__id"),
								contentValues.getAsLong("date"));
						dao.close();
						long fatId = daoFat.getFatId(
								contentValues.getAsLong("account__id"),
								fatFechamento);
						// When no statement matches, the row is left unlinked.
						if (fatId > 0) {
							dao.open();
							dao.updateFat(rowID, fatId);
							dao.close();
						}
					} else {
						dao.close();
						AlarmUtil.setAlarmNotify(mContext,
								contentValues.getAsLong("date"), rowID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (isCost) {
				Preferences.setShowMonthAbout(mContext);
				Preferences.setShowBudget(mContext);
			}

		} catch (Exception e) {
			Log.e("Erro Transaction", e.getMessage());
		}
		return rowID;
	}

	@Override
	protected void onPostExecute(Long rowID) {
		mCallback.onFinish(rowID);
	}

	private boolean isFat = false;

	public void setIsFat(boolean isFat) {
		this.isFat = isFat;
	}
}
