/*
 * Builds a JSON array off the main thread with one entry per account from
 * AccountDao.fetchAll(true): name, color, is_card and a balance in "value". Four DAOs share the
 * single connection opened through AccountDao. Card accounts get the total of the invoice whose
 * closing date is computed for now. Other accounts get a projected or actual total from the start
 * of time up to an end limit set by preferences. onPostExecute hands the array to CallbackAccounts
 * on the main thread.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsynAccountsPreview extends
		AsyncTask<String, Void, JSONArray> {
	private final Context mContext;
	private final CallbackAccounts mCallback;

	public AsynAccountsPreview(Context context,
			CallbackAccounts callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected JSONArray doInBackground(String... params) {

		AccountDao dao = new AccountDao(mContext);

		if (dao.getmDb() == null || !dao.getmDb().isOpen()) {
			dao.open();
		}

		PreferencesDao preferencesDao = new PreferencesDao(mContext);
		preferencesDao.setmDb(dao.getmDb());

		FaturaDao daoFat = new FaturaDao(mContext);
		daoFat.setConnDb(dao.getmDb());

		TransactionDao transactionDao = new TransactionDao(mContext);
		transactionDao.setmDb(dao.getmDb());

		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR, date.getActualMinimum(Calendar.HOUR));
		date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
		date.set(Calendar.AM_PM, Calendar.AM);

		Calendar dateEnd = Calendar.getInstance();
		// With AM_PM then set to PM, hour 11, minute 59 and second 59 make the end 23:59:59 today;
		// milliseconds keep their current value.
		dateEnd.set(Calendar.HOUR, dateEnd.getActualMaximum(Calendar.HOUR));
		dateEnd.set(Calendar.MINUTE, dateEnd.getActualMaximum(Calendar.MINUTE));
		dateEnd.set(Calendar.SECOND, dateEnd.getActualMaximum(Calendar.SECOND));
		dateEnd.set(Calendar.AM_PM, Calendar.PM);
		// balance is always taken from the very beginning
		date.setTimeInMillis(1);

		// With END_OF_MONTH the end moves to the last day of the current month at that same time,
		// e.g. day 31 in a 31-day month; otherwise it stays today.
		if (preferencesDao.getFilterAcumulado() == PreferencesDao.FilterAcumulado.END_OF_MONTH
				.ordinal()) {
			dateEnd.set(Calendar.DAY_OF_MONTH,
					dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		long searchDateStart = date.getTimeInMillis();
		long searchDateEnd = dateEnd.getTimeInMillis();

		JSONArray accounts = new JSONArray();
		JSONObject account;

		try {
			// An exception on any account ends the loop; entries already added are still returned,
			// and the array is empty if none were.
			Cursor c = dao.fetchAll(true);
			if (c.moveToFirst()) {

				do {
					account = getAccountData(transactionDao, daoFat, dao,
							preferencesDao, searchDateStart, searchDateEnd, c);
					accounts.put(account);
				} while (c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Free the db connection
		dao.close();
		return accounts;
	}

	protected JSONObject getAccountData(TransactionDao transactionDao,
			FaturaDao daoFat, AccountDao dao, PreferencesDao preferencesDao,
			long searchDateStart, long searchDateEnd, Cursor c) throws JSONException {
		JSONObject account = new JSONObject();

		account.put("name",
					c.getString(c
							.getColumnIndex("name")));
		account.put("color", c.getInt(c.getColumnIndex("color")));
		account.put("is_card", c.getInt(c.getColumnIndex("is_card")));
		account.put("value", 0.0);
		long rowID = c.getLong(c
				.getColumnIndex("_id"));		

		// Card balances ignore the search range and come from the current invoice found by
		// calcFatFechamento and getFatId.
		if (account.getInt("is_card") == 1) {
			// fatura atual
			Calendar now = Calendar.getInstance();
			Calendar fatFechamento = daoFat.calcFatFechamento(rowID,
					now.getTimeInMillis());
			account.put("value", transactionDao.getTotalFatByID(daoFat.getFatId(rowID, fatFechamento)));
		} else {
			/*
			 * Soma apenas despesas receitas de conta correntes, as faturas
			 * possui um rotina especifica que somente os totais dela
			 */
			ArrayList<Long> accounts = new ArrayList<Long>();
			accounts.add(rowID);

			// The preference picks between the projected and the actual total for this
			// single-account list.
			if (preferencesDao.isCalendarTotalProjetado()) {
				account.put("value", transactionDao.getTotalProjetado(
						accounts, searchDateStart, searchDateEnd));
			} else {
				account.put("value", transactionDao.getTotalAtual(accounts,
						searchDateStart, searchDateEnd));
			}
		}
		return account;
	}

	@Override
	protected void onPostExecute(JSONArray data) {
		mCallback.onFinish(data);
	}	

	public interface CallbackAccounts {
		void onFinish(JSONArray data);
	}
}
