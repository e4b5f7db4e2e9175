/*
 * Stores wishes, each a date, value, instalment count, instalment value and description, in the
 * table named by getDatabaseTableIwish. Wishes are created, fetched, updated and deleted through
 * the inherited mDb. Two further methods read confirmed rows of the transaction table. One gives
 * the current month's balance, and the other the difference between average income and average
 * expense up to the end of the current month.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.adapter.DbAdapter;

import java.util.Calendar;

public class IWishDao extends DbAdapter {
	
	/**
	 * Construct the IWishDao with context
	 * 
	 * @param ctx
	 *            - context to use
	 */
	public IWishDao(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Return a Cursor pointing to all wishes
	 * 
	 * @return Cursor over all wishes
	 */
	public Cursor fetchAll() {
		// No order is given, so rows come back in whatever order SQLite returns them.
		return mDb.query(getDatabaseTableIwish(), new String[] {
				getDatabaseTableIwish()+"._id AS _id",
				getDatabaseTableIwish()+".date AS date",
				getDatabaseTableIwish()+".value AS value",
				getDatabaseTableIwish()+".qtd_installments AS qtd_installments",
				getDatabaseTableIwish()+".value_installments AS value_installments",
				getDatabaseTableIwish()+".desc AS desc" }, 
				null, null, null, null, null);
	}
	
	public double getSaldoMes(Long dtParcela) {
		// This is the start of the current month: day 1 at 00:00:00.000. HOUR_OF_DAY is used, so
		// the hour becomes midnight whatever the current AM/PM.
		Calendar dtInTruncado = (Calendar) Calendar.getInstance().clone();
		dtInTruncado.set(Calendar.DAY_OF_MONTH,dtInTruncado.getMinimum(Calendar.DAY_OF_MONTH) ) ;
		dtInTruncado.set(Calendar.HOUR_OF_DAY,dtInTruncado.getMinimum(Calendar.HOUR_OF_DAY) ) ;
		dtInTruncado.set(Calendar.MINUTE,dtInTruncado.getMinimum(Calendar.MINUTE) ) ;
		dtInTruncado.set( Calendar.SECOND, dtInTruncado.getMinimum(Calendar.SECOND) );
		dtInTruncado.set( Calendar.MILLISECOND, dtInTruncado.getMinimum(Calendar.MILLISECOND) );
		
		Calendar dtFimTruncado = (Calendar) Calendar.getInstance().clone();
		// This is the end of the current month. getActualMaximum gives the real last day (30 in
		// June, 28 or 29 in February), and the time becomes 23:59:59.999, so the whole final day
		// is inside the range.
		dtFimTruncado.set(Calendar.DAY_OF_MONTH,dtFimTruncado.getActualMaximum(Calendar.DAY_OF_MONTH) ) ;
		dtFimTruncado.set(Calendar.HOUR_OF_DAY,dtFimTruncado.getMaximum(Calendar.HOUR_OF_DAY) ) ;
		dtFimTruncado.set(Calendar.MINUTE,dtFimTruncado.getMaximum(Calendar.MINUTE) ) ;
		dtFimTruncado.set( Calendar.SECOND, dtFimTruncado.getMaximum(Calendar.SECOND) );
		dtFimTruncado.set( Calendar.MILLISECOND, dtFimTruncado.getMaximum(Calendar.MILLISECOND) );
		
		double saldoMes = 0;
		
		// The bounds are epoch milliseconds joined into the SQL text. The string starts with AND
		// so it can follow each cost condition below.
		String where = " AND confirm = 1 AND date >= " + dtInTruncado.getTimeInMillis() + " AND date <= " + dtFimTruncado.getTimeInMillis();
		
		Cursor cIncome = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 0"+where, null, null, null,
				null, null);
		// Column 1 holds the SUM. The single aggregate row exists even when no transaction
		// matches.
		if (cIncome != null && cIncome.moveToFirst()) {
			saldoMes = cIncome.getDouble(1);
		}
		cIncome.close();
		
		Cursor cExpense = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " SUM (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 1"+where, null, null, null,
				null, null);
		if (cExpense != null && cExpense.moveToFirst()) {
			// Expenses are subtracted from income. For example, 1000 received and 400 paid in the
			// month give 600.
			saldoMes = saldoMes - cExpense.getDouble(1);
		}
		cExpense.close();
		
		return saldoMes;
	}
	
	public double getSaldoMedio(Long dtParcela) {
		Calendar dtFimTruncado = (Calendar) Calendar.getInstance().clone();
		dtFimTruncado.set(Calendar.DAY_OF_MONTH,dtFimTruncado.getActualMaximum(Calendar.DAY_OF_MONTH) ) ;
		dtFimTruncado.set(Calendar.HOUR_OF_DAY,dtFimTruncado.getMaximum(Calendar.HOUR_OF_DAY) ) ;
		dtFimTruncado.set(Calendar.MINUTE,dtFimTruncado.getMaximum(Calendar.MINUTE) ) ;
		dtFimTruncado.set( Calendar.SECOND, dtFimTruncado.getMaximum(Calendar.SECOND) );
		dtFimTruncado.set( Calendar.MILLISECOND, dtFimTruncado.getMaximum(Calendar.MILLISECOND) );
		
		double saldoMes = 0;
		
		// There is no lower bound, so every confirmed transaction up to the end of the current
		// month is included.
		String where = " AND confirm = 1 AND date <= " + dtFimTruncado.getTimeInMillis();
		
		// AVG averages individual transaction values, not monthly totals.
		Cursor cIncome = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " AVG (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 0"+where, null, null, null,
				null, null);
		
		if (cIncome != null && cIncome.moveToFirst()) {
			saldoMes = cIncome.getDouble(1);
		}
		cIncome.close();
		
		Cursor cExpense = mDb.query(true, getDatabaseTableTransaction(), new String[] {
				"_id", " AVG (" + getDatabaseTableTransaction()+".value) AS total" },
				"cost = 1"+where, null, null, null,
				null, null);
		
		if (cExpense != null && cExpense.moveToFirst()) {
			// Example: incomes of 100 and 300 average 200, and a single expense of 50 averages 50,
			// giving 150.
			saldoMes = saldoMes - cExpense.getDouble(1);
		}
		cExpense.close();
		
		return saldoMes;
	}
	
	/**
	 * Return a Cursor pointing to the wish that matches the rowId
	 * 
	 * @param mRowId
	 *            - id of wish to retrieve
	 * @return Cursor pointing to the wish
	 */
	public Cursor fetch(Long mRowId) {
		// The id is passed as a bound argument. The cursor is returned unpositioned, so callers
		// must move it before reading.
		return mDb.query(getDatabaseTableIwish(), new String[] {
			getDatabaseTableIwish()+"._id AS _id",
			getDatabaseTableIwish()+".date AS date",
			getDatabaseTableIwish()+".value AS value",
			getDatabaseTableIwish()+".qtd_installments AS qtd_installments",
			getDatabaseTableIwish()+".value_installments AS value_installments",
			getDatabaseTableIwish()+".desc AS desc" }, "_id = ?",
				new String[] { mRowId.toString() }, null, null, null);
	}
	
	/**
	 * Create a new wish. If the creation is successful then return the new
	 * rowId, otherwise throw an exception.
	 * 
	 * @return rowId
	 * @throws Exception 
	 */
	public long create(Long date, Double value, Integer qtdInstallMents, Double valueInstallment, String desc) throws Exception {
		ContentValues initialValues = new ContentValues();
		
		// Each boxed argument is unboxed here, so a null argument throws NullPointerException
		// before anything is inserted.
		initialValues.put("date", date.longValue());
		initialValues.put("value", value.doubleValue());
		initialValues.put("qtd_installments", qtdInstallMents.intValue());
		initialValues.put("value_installments", valueInstallment.doubleValue());
		initialValues.put("desc", desc.toString());
		
		Long rowId;
		try {
			// insertOrThrow throws SQLException when the insert fails. It is rethrown as a plain
			// Exception carrying only the message.
			rowId = mDb.insertOrThrow(getDatabaseTableIwish(), null, initialValues);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		return rowId;
	}

	/**
	 * Update the wish using the details provided. The wish to be updated is
	 * specified using the rowId.
	 * 
	 * @return true if successfully updated, false otherwise
	 */
	public boolean update(Long mRowId, Long date, Double value, Integer qtdInstallMents, Double valueInstallment, String desc) {
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("date", date.longValue());
		initialValues.put("value", value.doubleValue());
		initialValues.put("qtd_installments", qtdInstallMents.intValue());
		initialValues.put("value_installments", valueInstallment.doubleValue());
		initialValues.put("desc", desc.toString());

		// Every column is overwritten, so callers must pass all current values. The result is true
		// when at least one row with that _id changed.
		return mDb.update(getDatabaseTableIwish(), initialValues, "_id=" + mRowId, null) > 0;
	}
	
	/**
	 * Delete the wish
	 * 
	 * @param rowId
	 *            - id of wish to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(long rowId) {

		// True only if a row with that id existed and was removed.
		return mDb.delete(getDatabaseTableIwish(), "_id=" + rowId, null) > 0;
	}
	
}
