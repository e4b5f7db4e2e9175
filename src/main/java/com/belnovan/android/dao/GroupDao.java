package com.belnovan.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

import java.util.ArrayList;

/**
 * Access to transaction groups (categories) and per-group totals.
 */
public class GroupDao extends DbAdapter {

	public GroupDao(Context ctx) {
		super(ctx);
	}
	
	public static final String KEY_TOTAL_CONFIRM = "total_confirm";
	
	/**
	 * Removes every group; true only if at least one row was deleted.
	 */
	public boolean truncate() {
		return mDb.delete(getDatabaseTableGroup(), null, null) > 0;
	}
	
	/**
	 * Create a new group. If the creation is successful then return the new
	 * rowId, otherwise throw an exception.
	 * 
	 * @param name
	 *            - name of the group
	 * @return rowId
	 * @throws Exception 
	 */
	public long create(String name) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		Long rowId;
		// Any insert failure is rethrown as a plain Exception keeping only the message.
		try {
			rowId = mDb.insertOrThrow(getDatabaseTableGroup(), null, initialValues);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return rowId;
	}

	/**
	 * Fetch all groups that have the same name
	 * 
	 * @param name
	 *            - name to test for
	 * @return Cursor pointing to the groups with the name
	 * 
	 * @throws SQLException
	 *             - if group could not be found/retrieved
	 */
	public Cursor fetch(String name) throws SQLException {
		// The string "1" is passed in the orderBy position, so it orders by the first column
		// rather than limiting rows.
		Cursor mCursor =

		mDb.query(getDatabaseTableGroup(), new String[] { "_id",
				"name" }, "name = ? ",
				new String[] { name }, null, null, "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}


	/**
	 * Update the group using the details provided. The group to be updated is
	 * specified using the rowId.
	 * 
	 * @param rowId
	 *            - id of group to update
	 * @param name
	 *            - name of group
	 * @return true if successfully updated, false otherwise
	 */
	public boolean update(long rowId, String name) {
		ContentValues args = new ContentValues();

		args.put("name", name);

		return mDb.update(getDatabaseTableGroup(), args, "_id=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor pointing to the group that matches the rowId
	 * 
	 * @param rowId
	 *            - id of group to retrieve
	 * @return Cursor pointing to the group
	 * @throws SQLException
	 *             - if group could not be found/retrieved
	 */
	public Cursor fetch(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, getDatabaseTableGroup(), new String[] { "_id",
				"name" }, "_id=" + rowId, null, null,
				null, null, null);
		// The cursor is left on the first row, or past the end when nothing matched; callers must
		// check.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor pointing to all groups, ordered by name
	 * 
	 * @return Cursor over all groups
	 * @throws Exception 
	 */
	public Cursor fetchAll() throws Exception {
		try {
			return mDb.query(getDatabaseTableGroup(), new String[] { "_id", "name" }, 
					 null, null, null, null,
					"name");
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Delete the group
	 * 
	 * @param rowId
	 *            - id of group to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(long rowId) {

		return mDb.delete(getDatabaseTableGroup(), "_id=" + rowId, null) > 0;
	}
	
    /**
     * Per-group sums of transactions of one cost kind (0 income, 1 expense) in the date range.
     * total_confirm always sums confirmed values only; total does too unless isTotalProjetado is
     * true.
     */
    public Cursor fetchChartGroup(Long searchDataStart,
			Long searchDataEnd, int cost, Boolean isTotalProjetado, ArrayList<Long> accounts, String sort)
			throws SQLException {
		String preferences = "";
		// A null isTotalProjetado throws on unboxing.
		if (isTotalProjetado) {
			preferences = "";
		} else {
			preferences = " AND "+getDatabaseTableTransaction()+".confirm = 1";
		}		
		String where = getWhere(null, null, searchDataStart, searchDataEnd);
		if (where.length() > 0) {
			where += " AND "+getDatabaseTableTransaction()+".cost = " + cost;
		} else {
			where = getDatabaseTableTransaction()+".cost = " + cost;
		}		
		
		where += " AND " + getDatabaseTableGroup()+".name IS NOT NULL ";
		
		// ACCOUNTS IN 
		where = AccountDao.addWhereAccountIn(accounts, where);
		
		Cursor mCursor = mDb.query(true, getDatabaseTableTransaction()+ " LEFT OUTER JOIN " + getDatabaseTableGroup()+ " ON (" + getDatabaseTableTransaction()+".group__id = " + getDatabaseTableGroup()+"._id)",
					new String[] { " SUM (" + getDatabaseTableTransaction()+ ".value) AS total", 
					" SUM (CASE WHEN confirm = 1 THEN "+getDatabaseTableTransaction()+ ".value ELSE 0 END) AS total_confirm", 
	                getDatabaseTableGroup()+".name AS name", 
					getDatabaseTableGroup()+"._id AS _id",
					cost+" AS cost"}, where + preferences, null,
					"group__id", null, sort, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
    
    /**
     * Per-group sum for one cost kind between dateStart and dateEnd inclusive, largest first;
     * confirmed and unconfirmed both count.
     */
    public Cursor getCategoryToday(Long dateStart, Long dateEnd, int cost) throws SQLException {
    	
		String where = "(date >= " + dateStart + " and date <= " + dateEnd + ")";
		where += " AND "+getDatabaseTableTransaction()+".cost = " + cost;
		where += " AND " + getDatabaseTableGroup()+".name IS NOT NULL";
		
		Cursor mCursor = mDb.query(false, getDatabaseTableTransaction()+ " LEFT OUTER JOIN " + getDatabaseTableGroup()+ " ON (" + getDatabaseTableTransaction()+".group__id = " + getDatabaseTableGroup()+"._id)",
					new String[] { " SUM (" + getDatabaseTableTransaction()+ ".value) AS total", 
	                getDatabaseTableGroup()+".name AS name", 
					getDatabaseTableGroup()+"._id AS _id"}, where, null,
					getDatabaseTableGroup()+".name", null, "total DESC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
    /**
     * Single total matching fetchChartGroup's filters, so the chart parts add up to it. Returns 0
     * when nothing matches.
     */
    public double getChartTotal(long searchDateStart, long searchDateEnd, int cost, Boolean isTotalProjetado, ArrayList<Long> accounts) {
    	double total = 0;
    	
    	String preferences = "";
		if (isTotalProjetado) {
			preferences = "";
		} else {
			preferences = " AND confirm = 1";
		}
		
		String where = getWhere(new Long(0), new Long(0), searchDateStart, searchDateEnd);
		if (where.length() > 0) {
			where += " AND cost = " + cost;
		} else {
			where = "cost = " + cost;
		}
		
		where += " AND " + getDatabaseTableGroup()+".name IS NOT NULL ";
		
		// ACCOUNTS IN
		where = AccountDao.addWhereAccountIn(accounts, where);
		
		Cursor cExpense = mDb.query(true, getDatabaseTableTransaction()+ " LEFT OUTER JOIN " + getDatabaseTableGroup()+ " ON (" + getDatabaseTableTransaction()+".group__id = " + getDatabaseTableGroup()+"._id)",
				new String[] { getDatabaseTableTransaction()+"._id",
						" SUM (" + getDatabaseTableTransaction()+ ".value) AS total" }, where + preferences, null,
				null, null, null, null);
		
		if (cExpense != null && cExpense.moveToFirst()) {
			total = cExpense.getDouble(1);
		}
		
		cExpense.close();
    	
		return total;
    }
}
