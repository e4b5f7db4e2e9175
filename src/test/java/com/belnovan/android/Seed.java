package com.belnovan.android;

import android.database.Cursor;
import android.graphics.Color;

import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.Calendar;

/**
 * Test data written through the app's DAOs as its screens write it, and midnight dates relative
 * to the current month (the app stores transactions at midnight).
 */
final class Seed {

	private Seed() {
	}

	static long account(String name) throws Exception {
		AccountDao dao = new AccountDao(AppHost.app());
		dao.open();
		try {
			return dao.create(name, String.valueOf(Color.BLUE));
		} finally {
			dao.close();
		}
	}

	/** A card closing on the 25th, due on the 5th, as CardEditActivity saves it. */
	static long card(String name) throws Exception {
		AccountDao dao = new AccountDao(AppHost.app());
		dao.open();
		try {
			return dao.createCard(name, String.valueOf(Color.RED), "25", 0, "", "5", 1000, 0);
		} finally {
			dao.close();
		}
	}

	/** One of the categories the first start seeds (R.array.categories_array). */
	static long group(String name) {
		GroupDao dao = new GroupDao(AppHost.app());
		dao.open();
		Cursor c = dao.fetch(name);
		long id = c.getLong(0);
		c.close();
		dao.close();
		return id;
	}

	/** A transaction as TabTransaction saves it; a card's is linked to its bill as AsyncTransaction does. */
	static long tx(long account, String desc, String group, long date, boolean cost, double value, boolean confirm)
			throws Exception {
		TransactionDao dao = new TransactionDao(AppHost.app());
		dao.open();
		try {
			long id = dao.create(desc, String.valueOf(group(group)), date, cost ? 1 : 0, value, String.valueOf(account),
					confirm ? 1 : 0, date, null, 0);
			AccountDao accounts = new AccountDao(AppHost.app());
			accounts.setmDb(dao.getmDb());
			Cursor acc = accounts.fetch(account);
			boolean isCard = acc.getInt(acc.getColumnIndex("is_card")) == 1;
			acc.close();
			if (isCard) {
				FaturaDao fat = new FaturaDao(AppHost.app());
				fat.setConnDb(dao.getmDb());
				dao.updateFat(id, fat.getFatId(account, fat.calcFatFechamento(account, date)));
			}
			return id;
		} finally {
			dao.close();
		}
	}

	/** Midnight, days from today. */
	static long today(int days) {
		Calendar c = midnight();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/** Midnight of a day of the month months from this one; day 0 is the month's last day. */
	static long month(int months, int day) {
		Calendar c = midnight();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, day == 0 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
		return c.getTimeInMillis();
	}

	private static Calendar midnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Noon on the 15th of this month plus the given months: the same month in any time zone. */
	static long midMonth(int months) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		day.add(Calendar.MONTH, months);
		day.set(Calendar.HOUR_OF_DAY, 12);
		return day.getTimeInMillis();
	}
}
