/*
 * Stores and reads account rows, including credit-card accounts, and computes balances from the
 * transaction table. Every method runs a query on the inherited mDb handle against the account or
 * transaction table named by DbAdapter. The public create and update variants only fill
 * ContentValues and hand them to one private insert or update helper. Deleting or merging accounts
 * also rewrites or removes the linked transaction rows. The static addWhereAccountIn builds the
 * account filter that CalendarDao and ExportDao append to their own queries.
 */
package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

import java.util.ArrayList;

public class AccountDao extends DbAdapter {

	public AccountDao(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Inserts a plain account with only name and color set; returns the new row id from the
	 * private create.
	 */
	public long create(String name, String color) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("color", color);

		return create(initialValues);
	}
	
	/**
	 * Card accounts always get is_card = 1. The idDebConta value is stored in the db_conta_from
	 * column.
	 */
	public long createCard(String name, String color, String dtFat, int isDebConta, String dtFatPg, String dtFatVenc, double cardLimit, long idDebConta) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("color", color);
		initialValues.put("is_card", 1);
		initialValues.put("is_deb_conta", isDebConta);
		initialValues.put("dt_fat", dtFat);
		initialValues.put("dt_fat_pg", dtFatPg);
		initialValues.put("card_limit", cardLimit);
		initialValues.put("db_conta_from", idDebConta);
		initialValues.put("dt_fat_venc", dtFatVenc);

		return create(initialValues);
	}
	
	/**
	 * insertOrThrow throws on a failed insert. The error is rethrown as a plain Exception carrying
	 * only the message, so callers cannot catch SQLException here. The -1 start value is never
	 * returned, because failure leaves by the throw.
	 */
	private long create(ContentValues initialValues) throws Exception {		
		Long id = -1L;
		
		try
		{
			id = mDb.insertOrThrow(this.getDatabaseTableAccount(), null, initialValues);
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
		
		return id;
	}
	
	/**
	 * Returns true only if at least one row with this _id was changed.
	 */
	public boolean update(long rowId, String name, String color) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("color", color);
		return update(rowId, args);
	}
	
	/**
	 * Rewrites every card column at once and forces is_card back to 1, so callers must pass all
	 * current values, not only the changed ones.
	 */
	public boolean updateCard(long rowId, String name, String color, String dateFat, int isDebConta, String dateFatPg, String dtFatVenc, double value, long idDebConta) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("color", color);
		args.put("db_conta_from", idDebConta);
		args.put("is_card", 1);
		args.put("is_deb_conta", isDebConta);
		args.put("dt_fat", dateFat);
		args.put("dt_fat_pg", dateFatPg);
		args.put("card_limit", value);
		args.put("dt_fat_venc", dtFatVenc);
		return update(rowId, args);
	}
	
	/**
	 * rowId is joined into the where text, so the match is on one _id; the count of changed rows
	 * becomes the boolean.
	 */
	private boolean update(long rowId, ContentValues values) {
		return mDb.update(this.getDatabaseTableAccount(), values, "_id="
				+ rowId, null) > 0;
	}
	
	/**
	 * Distinct lookup by exact name, bound as a parameter. moveToFirst returns false on no match,
	 * leaving an empty cursor, so callers must check getCount or the moveToFirst result before
	 * reading.
	 */
	public Cursor fetch(String name) {
		Cursor mCursor = mDb.query(true, this.getDatabaseTableAccount(),
				new String[] { "_id", "name", "color"}, "name = ?", new String[] { name }, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Returns the full card column set for one id, positioned on its row when it exists.
	 */
	public Cursor fetch(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, this.getDatabaseTableAccount(),
				new String[] { "_id", "name", "color", "transaction__id", "is_card", "db_conta_from",  "dt_fat", "dt_fat_pg", "is_deb_conta", "dt_fat_venc", "card_limit"}, "_id="
						+ rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * With hasCard false, card accounts are left out. A row whose is_card is NULL also fails
	 * "is_card != 1", because that comparison yields NULL. An empty selection string applies no
	 * filter. Rows are ordered by name.
	 */
	public Cursor fetchAll(boolean hasCard) throws Exception {
		String withoutCard = "";
		if (!hasCard)
			withoutCard = "is_card != 1";
		
		try
		{
			return mDb.query(this.getDatabaseTableAccount(), new String[] { "_id", "name", "color", "transaction__id", "is_card", "card_limit", "is_deb_conta", "db_conta_from", "dt_fat", "dt_fat_pg", "dt_fat_venc" }, withoutCard, null, null, null, "name");
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Transactions of the account are deleted before the account itself. The result only reports
	 * whether the account row was removed.
	 */
	public boolean delete(long rowId) {
		mDb.delete(this.getDatabaseTableTransaction(), "account__id=" + rowId, null);
		return mDb.delete(this.getDatabaseTableAccount(), "_id=" + rowId, null) > 0;
	}

	/**
	 * Creates a new account with this name and no color. Each checked account's transactions are
	 * pointed at it, then the old account is deleted. The update must run before delete(rowID),
	 * because delete also removes every transaction still carrying that account id. Errors are
	 * printed and not rethrown.
	 */
	public void mergue(ArrayList<Long> accountsChecked, String name) {
		try {
			Long id = create(name, null);
			ContentValues args = new ContentValues();
			args.put("account__id", id);

			for (Long rowID : accountsChecked) {
				mDb.update(this.getDatabaseTableTransaction(), args, "account__id"
						+ " = ?", new String[] { rowID.toString() });
				delete(rowID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends an OR list of account ids in parentheses. Example: [3, 7] with "confirm = 1" gives
	 * "confirm = 1 AND (account__id = 3 OR account__id = 7)". A null or empty list returns where
	 * unchanged.
	 */
	public static String addWhereAccountIn(ArrayList<Long> accounts, String where) {
		if (accounts != null && !accounts.isEmpty()) {
			where += " AND (";
			String whereAccounts = "";

			for (Long rowID : accounts) {
				if (whereAccounts.equals("")) {
					whereAccounts += "account__id = "
							+ rowID;
				} else {
					whereAccounts += " OR account__id"
							+ " = " + rowID;
				}
			}

			where += whereAccounts + ")";
		}
		return where;
	}
	
	/**
	 * Returns income minus expense over the period. isConfirmed is unboxed, so it must not be
	 * null.
	 */
	public double getTotal(Long searchDateStart, Long searchDateEnd, Boolean isConfirmed) {

		double total = 0;
		
		try {			
			String aux = this.getWhere(new Long(0), new Long(0), searchDateStart, searchDateEnd);
			if (isConfirmed) {
				if (aux!=null && aux.length()>0)
					aux += " AND confirm = 1";
				else
					aux += "confirm = 1";
			}
			
			// Prefixed with " AND " so it can follow the fixed "cost = 0" or "cost = 1" test
			// below.
			if (aux != null && aux.length() > 0) {
				aux = " AND " + aux;
			}			

			// The selection fixes cost, so grouping by cost yields at most one row. With no
			// matching rows, total stays 0.
			Cursor cIncome = mDb.query(
					this.getDatabaseTableTransaction(),
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" },
					"cost = 0" + aux,
					null, "cost", null, null, null);

			if (cIncome != null && cIncome.moveToFirst()) {
				total = cIncome.getDouble(0);
			}
			cIncome.close();

			Cursor cExpense = mDb.query(
					this.getDatabaseTableTransaction(),
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" },
					"cost = 1" + aux,
					null, "cost", null, null, null);

			if (cExpense != null && cExpense.moveToFirst()) {
				total -= cExpense.getDouble(0);
			}
			cExpense.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * A null where clause deletes every account row. Transactions are not touched.
	 */
	public boolean truncate() {
		return mDb.delete(this.getDatabaseTableAccount(), null, null) > 0;
	}
	
	/**
	 * Lists every other account by name. The card filter begins with " AND " because it follows
	 * the _id test.
	 */
	public Cursor fetchAllElse(Long idOriginal, boolean withCard) throws Exception {
		String withoutCard = "";
		if (!withCard)
			withoutCard = " AND is_card != 1";
		
		try
		{
			return mDb.query(this.getDatabaseTableAccount(), new String[] { "_id", "name", "color" }, "_id != " + idOriginal + withoutCard, null, null, null, "name");
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Stores idNew in the account's transaction__id column and returns true if that account row
	 * exists.
	 */
	public boolean update(Long id, long idNew) {
		ContentValues args = new ContentValues();
		args.put("transaction__id", idNew);
		return mDb.update(this.getDatabaseTableAccount(), args, "_id="+ id, null) > 0;
	}
	
}
