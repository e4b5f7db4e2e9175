/*
 * Queries overdue transactions that are still unconfirmed, meaning date earlier than the current
 * time in milliseconds, confirm = 0, and an account not flagged is_card = 1. The same filter,
 * completed by getWhereNotCard, drives the list of header dates, the detailed rows, the count, and
 * the two sums that getTotal subtracts. Each query reads the clock when it is built, so results
 * can shift between calls as time passes.
 */
package com.belnovan.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

import java.util.Date;

public class NotificationDao extends DbAdapter {

	public NotificationDao(Context ctx) {
		super(ctx);
	}

	/**
	 * Each distinct overdue date appears once, newest first; null is returned instead of a cursor
	 * if the query throws.
	 */
	public Cursor fetchAllHeader() {
		Cursor cursor = null;
		try {
			cursor = mDb.query(
					true,
					getDatabaseTableTransaction(),
					new String[] { getDatabaseTableTransaction() + ".date AS date" },
					"date < " + new Date().getTime()
							+ " AND confirm = 0 AND "
							+ getWhereNotCard(), null, null, null,
					getDatabaseTableTransaction() + ".date DESC",
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Detailed overdue rows with group name and account color; the group join is outer, so a
	 * transaction without a group is kept with a null name. dt_fat_venc is the fatura
	 * dt_vencimento when fat__id is set, otherwise the row date.
	 */
	public Cursor fetchAll() {
		return mDb.query(
				getDatabaseTableTransaction() + " LEFT OUTER JOIN "
						+ getDatabaseTableGroup() + " ON ("
						+ getDatabaseTableTransaction()
						+ ".group__id = "
						+ getDatabaseTableGroup() + "._id) LEFT OUTER JOIN "
						+ getDatabaseTableAccount() + " ON ("
						+ getDatabaseTableTransaction() + ".account__id = "
						+ getDatabaseTableAccount() + "._id)", new String[] {
						getDatabaseTableTransaction() + "._id AS _id",
						getDatabaseTableGroup() + ".name AS name",
						getDatabaseTableTransaction() + ".lote__id AS lote__id",
						getDatabaseTableTransaction() + ".value AS value",
						getDatabaseTableTransaction() + ".desc AS desc",
						getDatabaseTableTransaction() + ".is_fat_pay AS is_fat_pay",
						getDatabaseTableTransaction() + ".is_transf AS is_transf",
						getDatabaseTableTransaction() + ".is_notify AS is_notify",
						// earliest date of the installment group the row belongs to
						"(CASE WHEN ((fat__id IS NOT NULL) AND (lote__id IS NOT NULL)) THEN (SELECT first.date FROM "
								+ getDatabaseTableTransaction() + " first WHERE first.lote__id = "
								+ getDatabaseTableTransaction()
								+ ".lote__id ORDER BY date ASC LIMIT 1) ELSE date END) AS date",
						"(CASE WHEN (fat__id IS NOT NULL) THEN (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) ELSE date END) AS dt_fat_venc",
						getDatabaseTableTransaction() + ".confirm AS confirm",
						getDatabaseTableTransaction() + ".favorite AS favorite",
						getDatabaseTableTransaction() + ".cost AS cost",
						getDatabaseTableAccount() + ".color AS color",
						getDatabaseTableTransaction() + ".account__id AS account__id" },
						"date < " + new Date().getTime()
						+ " AND confirm = 0 AND "
						+ getWhereNotCard(), null, null, null,
						getDatabaseTableTransaction() + ".date DESC");
	}

	/**
	 * Returns an SQL fragment appended to where clauses, not a value. A row whose account__id is
	 * NULL makes NOT IN evaluate to NULL, so that row is filtered out as well.
	 */
	public String getWhereNotCard() {
		return "account__id NOT IN(SELECT _id FROM " + getDatabaseTableAccount()
				+ " WHERE is_card = 1)";
	}

	/**
	 * Positive when overdue cost = 0 rows outweigh cost = 1 rows; for example, 200 not received
	 * minus 80 not paid gives 120. SQL errors from either sum propagate to the caller.
	 */
	public double getTotal() throws SQLException {
		return getTotalNaoRecebido() - getTotalNaoPago();
	}

	/**
	 * Number of overdue, unconfirmed non-card rows, or 0 if the query fails.
	 */
	public int getCount() {
		Cursor cursor;
		int total = 0;
		try {
			cursor = mDb.query(
					getDatabaseTableTransaction(),
					new String[] { " COUNT (_id) AS total" },
					"date < " + new Date().getTime()
							+ " AND confirm = 0 AND "
							+ getWhereNotCard(), null, null, null,
					null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					total = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * With no GROUP BY the aggregate yields one row, and the sum sits at column index 1 because
	 * _id is selected first.
	 */
	public double getTotalNaoRecebido() {
		Cursor cIncome;
		double total = 0;

		cIncome = mDb
				.query(true, getDatabaseTableTransaction(), new String[] { "_id",
						" SUM (value) AS total" }, "date < " + new Date().getTime() 
						+ " AND date < " + new Date().getTime() 
						+ " AND confirm = 0 AND cost = 0 AND "
						+ getWhereNotCard(), null, null, null,
						null, null);

		if (cIncome != null) {
			if (cIncome.moveToFirst()) {
				total = cIncome.getDouble(1);
			}
			cIncome.close();
		}

		return total;
	}

	/**
	 * Mirror of getTotalNaoRecebido for cost = 1 rows.
	 */
	public double getTotalNaoPago() {
		Cursor cExpense;
		double total = 0;

		cExpense = mDb
				.query(true, getDatabaseTableTransaction(), new String[] { "_id",
						" SUM (value) AS total" }, "date < " + new Date().getTime() 
						+ " AND date < " + new Date().getTime() 
						+ " AND confirm = 0 AND cost = 1 AND "
						+ getWhereNotCard(), null, null, null,
						null, null);

		if (cExpense != null) {
			if (cExpense.moveToFirst()) {
				total = cExpense.getDouble(1);
			}
			cExpense.close();
		}

		return total;
	}
}
