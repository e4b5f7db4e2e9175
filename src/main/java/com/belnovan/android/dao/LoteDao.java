/*
 * Groups transactions into lote rows, each holding an _id and a creation time, and reads the
 * transactions linked to one lote through their lote__id. create inserts a lote row, and its id is
 * what the fetch and total methods filter on. The fetch methods return cursors over the shared
 * transaction join, and the two total methods net cost = 0 sums against cost = 1 sums. All queries
 * run on the mDb handle set up by DbAdapter.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

public class LoteDao extends DbAdapter {

	public LoteDao(Context ctx) {
		super(ctx);
	}

	/**
	 * The null where clause removes every lote row; the result is true only when at least one row
	 * was deleted, so an already empty table gives false.
	 */
	public boolean truncate() {
		return mDb.delete(getDatabaseTableLote(), null, null) > 0;
	}

	public long create(Long date) throws Exception {
		ContentValues initialValues = new ContentValues();
		// A null date throws NullPointerException here, before the try, so it escapes unwrapped.
		initialValues.put("date_created", date.longValue());
		Long rowId = null;
		try {
			rowId = mDb.insertOrThrow(getDatabaseTableLote(), null, initialValues);
		} catch (Exception e) {
			// insertOrThrow raises on failure instead of returning -1; the rethrow keeps only the
			// message, dropping the original exception type and stack trace.
			throw new Exception(e.getMessage());
		}
		return rowId;
	}

	/**
	 * Each distinct transaction date in the lote appears once, newest first; the lote__id != 0
	 * term means an id of 0 yields no rows.
	 */
	public Cursor fetchAllHeader(Long idLote) {
		return mDb.query(
				true,
				TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
				new String[] { getDatabaseTableTransaction() + ".date AS date" },
				"lote__id = " + idLote + " AND lote__id != 0", null, null,
				null, getDatabaseTableTransaction() + ".date DESC", null);
	}

	public Cursor fetchAll() throws Exception {
		try {
			return mDb.query(getDatabaseTableLote(), new String[] {
					"_id", "date_created" }, null, null, null,
					null, null);
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * Returns every transaction of the lote with group name and account color from the shared
	 * joins. The date column is replaced by the earliest date among rows of the same lote, so rows
	 * dated 5, 10 and 20 all report 5, while ordering uses each row's own date (20, 10, 5).
	 * dt_fat_venc is the fatura dt_vencimento when fat__id is set, otherwise the row date.
	 */
	public Cursor fetchAll(Long idLote) {
		return mDb.query(
				TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
				new String[] {
						getDatabaseTableTransaction() + "._id AS _id",
						getDatabaseTableGroup() + ".name AS name",
						getDatabaseTableTransaction() + ".value AS value",
						getDatabaseTableTransaction() + ".lote__id AS lote__id",
						getDatabaseTableTransaction() + ".desc AS desc",
						"(CASE WHEN (lote__id IS NOT NULL) THEN (SELECT MIN(first.date) FROM "
								+ getDatabaseTableTransaction()
								+ " first WHERE first.lote__id = "
								+ getDatabaseTableTransaction()
								+ ".lote__id) ELSE date END) AS date",
						"(CASE WHEN (fat__id IS NOT NULL) THEN (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) ELSE date END) AS dt_fat_venc",
						getDatabaseTableTransaction() + ".confirm AS confirm",
						getDatabaseTableTransaction() + ".is_transf AS is_transf",
						getDatabaseTableTransaction() + ".is_fat_pay AS is_fat_pay",
						getDatabaseTableTransaction() + ".is_notify AS is_notify",
						getDatabaseTableTransaction() + ".favorite AS favorite",
						getDatabaseTableTransaction() + ".cost AS cost",
						getDatabaseTableAccount() + ".color AS color",
						getDatabaseTableTransaction() + ".account__id AS account__id" },
				"lote__id = " + idLote + " AND lote__id != 0", null, null,
				null, getDatabaseTableTransaction() + ".date DESC");
	}

	/**
	 * Sum of values with cost = 0 minus the sum with cost = 1 for the lote, whether confirmed or
	 * not. Grouping by cost gives at most one row per query, and a side with no matching rows adds
	 * nothing. Example: cost 0 values 100 and 50 with a cost 1 value of 30 give 120.
	 */
	public double getTotalProjected(Long idLote) {
		double total = 0;
		try {
			Cursor cIncome = mDb.query(
					true,
					TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
					new String[] { " SUM (" + getDatabaseTableTransaction()
							+ ".value) AS total" },
					"cost = 0 AND lote__id = " + idLote, null,
					"cost", null, null, null);

			if (cIncome != null) {
				if (cIncome.moveToFirst()) {
					total = cIncome.getDouble(0);
				}
				cIncome.close();
			}

			Cursor cExpense = mDb.query(
					true,
					TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
					new String[] { " SUM (" + getDatabaseTableTransaction()
							+ ".value) AS total" },
					"cost = 1 AND lote__id = " + idLote, null,
					"cost", null, null, null);

			if (cExpense != null) {
				if (cExpense.moveToFirst()) {
					total -= cExpense.getDouble(0);
				}
				cExpense.close();
			}
		} catch (SQLException e) {
			// On a SQL error the total built so far is returned, for example the cost = 0 sum
			// alone if the second query fails.
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * Same netting as getTotalProjected, but only rows with confirm = 1 are counted.
	 */
	public double getTotalConfirm(Long idLote) {
		double total = 0;
		try {
			Cursor cIncome = mDb.query(
					true,
					TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
					new String[] { " SUM (" + getDatabaseTableTransaction()
							+ ".value) AS total" },
					"cost = 0 AND confirm = 1 AND lote__id = " + idLote, null,
					"cost", null, null, null);

			if (cIncome != null) {
				if (cIncome.moveToFirst()) {
					total = cIncome.getDouble(0);
				}
				cIncome.close();
			}

			Cursor cExpense = mDb.query(
					true,
					TransactionDao.TRANSACTION_LEFT_OUTER_JOINS,
					new String[] { " SUM (" + getDatabaseTableTransaction()
							+ ".value) AS total" },
					"cost = 1 AND confirm = 1 AND lote__id = " + idLote, null,
					"cost", null, null, null);

			if (cExpense != null) {
				if (cExpense.moveToFirst()) {
					total -= cExpense.getDouble(0);
				}
				cExpense.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return total;
	}
}
