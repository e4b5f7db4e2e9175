/*
 * Reads the transactions flagged as favorite (favorite = 1) through the inherited handle mDb and
 * the table names supplied by DbAdapter. Two queries return cursors for display: one of distinct
 * dates, and one of full rows joined with their group and account. Four queries sum the favorite
 * values split by the cost flag (0 income, 1 expense) and the confirm flag. The two balance
 * methods combine those four sums.
 */
package com.belnovan.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

public class FavoriteDao extends DbAdapter{

	public FavoriteDao(Context ctx) {
		super(ctx);
		
	}
	
	
	/**
	 * Returns the distinct favorite dates, newest first. If the query throws, the exception is
	 * printed and null is returned, so callers must check for null.
	 */
	public Cursor fetchAllHeader() {
		Cursor mCursor = null;
		
		String where = "favorite=1";
		
		try {
			mCursor = mDb.query(true, getDatabaseTableTransaction(),
					new String[] {
							 getDatabaseTableTransaction()+".date AS date"
							}, where, null, null, null,
					getDatabaseTableTransaction() + ".date DESC", null);
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mCursor;
	}
	
	public Cursor fetchAll() {
		// The left outer joins keep favorites that have no group or account; their name and color
		// are then null. For a row with both fat__id and lote__id set, the computed date is the
		// earliest date in its lote. dt_fat_venc is the linked invoice's dt_vencimento. Both fall
		// back to the row's own date. The sort uses the table's own date column ascending, not the
		// computed alias, with _id descending as the tie-break.
		Cursor cursor = mDb.query(getDatabaseTableTransaction()+ " LEFT OUTER JOIN " + getDatabaseTableGroup()+ " ON (" + getDatabaseTableTransaction()+".group__id = " + getDatabaseTableGroup()+"._id)" +
				" LEFT OUTER JOIN "+ getDatabaseTableAccount() +" ON ("+ getDatabaseTableTransaction() +".account__id = "+getDatabaseTableAccount()+"._id)", new String[] {
						getDatabaseTableTransaction()+"._id AS _id", getDatabaseTableGroup()+".name AS name",
						getDatabaseTableTransaction()+".lote__id AS lote__id", getDatabaseTableTransaction()+".value AS value",
						getDatabaseTableTransaction()+".desc AS desc", getDatabaseTableTransaction()+".is_transf AS is_transf",
						getDatabaseTableTransaction()+".is_notify AS is_notify", getDatabaseTableTransaction()+".is_fat_pay AS is_fat_pay",
						"(CASE WHEN ((fat__id IS NOT NULL) AND (lote__id IS NOT NULL)) THEN (SELECT first.date FROM " + getDatabaseTableTransaction()+ " first WHERE first.lote__id = " + getDatabaseTableTransaction() + ".lote__id ORDER BY date ASC LIMIT 1) ELSE date END) " +
						"AS date",
						"(CASE WHEN (fat__id IS NOT NULL) THEN (SELECT dt_vencimento FROM fatura WHERE fatura._id = fat__id) ELSE date END) " + "AS " + "dt_fat_venc",
						getDatabaseTableTransaction()+".confirm AS confirm", getDatabaseTableTransaction()+".favorite AS favorite",
						getDatabaseTableTransaction()+".cost AS cost", getDatabaseTableAccount()+".color AS color",
						getDatabaseTableTransaction()+".account__id AS account__id"}, "favorite=1", null, null, null,
				getDatabaseTableTransaction()+".date, "+getDatabaseTableTransaction()+"._id DESC");
		
		return cursor;
	}
	
	/**
	 * Return the projected total of the favorite transactions: all income
	 * minus all expense, confirmed or not
	 * 
	 * @return The projected total
	 * @throws SQLException
	 */
	public double getTotalProjetado() throws SQLException {
		// Every favorite counts here, confirmed or not. For example, received 100, not received
		// 50, paid 30 and not paid 20 give 150 - 50 = 100.
		double total = getTotalRecebido() + getTotalNaoRecebido();
		return total - (getTotalPago() + getTotalNaoPago());
	}
	
	public double getTotalAtual() throws SQLException {
		// Only confirmed rows count here, so the same example gives 100 - 30 = 70.
		return  getTotalRecebido() - getTotalPago();
	}
	
	/**
	 * Return the total amount of favorite income which is marked as confirmed
	 * 
	 * @return The total income
	 */
	public double getTotalRecebido() {
		double income = 0;
		// An aggregate without GROUP BY yields one row even when nothing matches. Column 1 holds
		// the SUM and column 0 the _id that comes with it.
		Cursor cIncome = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 0 AND favorite = 1 AND confirm = 1", null, null, null,
				null, null);
		if (cIncome != null && cIncome.moveToFirst()) {
			income = cIncome.getDouble(1);
		}

		cIncome.close();
		return income;
	}

	/**
	 * Return the total amount of favorite expense which is marked as confirmed
	 * 
	 * @return The total expense
	 */
	public double getTotalPago() {
		double expense = 0;
		// Mirrors getTotalRecebido except for cost = 1. The sum is again read from column 1.
		Cursor cExpense = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 1 AND favorite = 1 AND confirm = 1", null, null, null,
				null, null);
		if (cExpense != null && cExpense.moveToFirst()) {
			expense = cExpense.getDouble(1);
		}

		cExpense.close();
		return expense;
	}
	
	/**
	 * Return the total amount of favorite income which is not marked as confirmed
	 * 
	 * @return The total income
	 */
	public double getTotalNaoRecebido() {
		double income = 0;
		// Differs from getTotalRecebido only in confirm = 0. These pending amounts enter the
		// projected total but not the current one.
		Cursor cIncome = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 0 AND favorite = 1 AND confirm = 0", null, null, null,
				null, null);
		if (cIncome != null && cIncome.moveToFirst()) {
			income = cIncome.getDouble(1);
		}

		cIncome.close();
		return income;
	}

	/**
	 * Return the total amount of favorite expense which is not marked as confirmed
	 * 
	 * @return The total expense
	 */
	public double getTotalNaoPago() {
		double expense = 0;
		// Pending expenses, like getTotalNaoRecebido, lower only the projected total.
		Cursor cExpense = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 1 AND favorite = 1 AND confirm = 0", null, null, null,
				null, null);
		if (cExpense != null && cExpense.moveToFirst()) {
			expense = cExpense.getDouble(1);
		}

		cExpense.close();
		return expense;
	}
	
}
