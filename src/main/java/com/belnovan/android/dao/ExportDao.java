/*
 * Builds the cursors used for export: transactions with their group and account names, the
 * distinct accounts and groups those transactions use, and the transactions of one account and
 * group. Each method starts from the inherited getWhere filter, optionally adds an account list or
 * a group condition, and queries the transaction table joined to group and account with LEFT OUTER
 * JOIN. On SQLException the trace is printed and null is returned, so callers must check the
 * cursor before use.
 */
package com.belnovan.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

import java.util.ArrayList;

public class ExportDao extends DbAdapter {	
	
	public ExportDao(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Passes null for account and group to getWhere and filters by the account list afterwards.
	 */
	public Cursor fetchTransactionsExport(ArrayList<Long> accounts, Long searchDateStart, Long searchDateEnd)
	{
		Cursor mCursor = null;
		try
		{
			String where = this.getWhere(null, null, searchDateStart, searchDateEnd);
			
			where = AccountDao.addWhereAccountIn(accounts, where);
			
			mCursor = mDb.query(this.getDatabaseTableTransaction()+" " +
					"LEFT OUTER JOIN " +this.getDatabaseTableGroup() +" ON ("+ this.getDatabaseTableTransaction()+".group__id = "+ this.getDatabaseTableGroup()+"._id) " +
					"LEFT OUTER JOIN "+this.getDatabaseTableAccount()+" ON ("+ this.getDatabaseTableTransaction()+".account__id = "+ this.getDatabaseTableAccount()+"._id)",	
				new String[] { 				
						this.getDatabaseTableTransaction()+"._id AS _id",
						this.getDatabaseTableGroup()+".name AS name",
						this.getDatabaseTableTransaction()+".lote__id AS lote__id",
						this.getDatabaseTableTransaction()+".value AS value",
						this.getDatabaseTableTransaction()+".desc AS desc",
						this.getDatabaseTableTransaction()+".date AS date",
						this.getDatabaseTableTransaction()+".confirm AS confirm",
						this.getDatabaseTableTransaction()+".cost AS cost",
						this.getDatabaseTableAccount()+".name AS account__id"},
				where, null, null, null, this.getDatabaseTableTransaction()+".date DESC");
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return mCursor;
	}
	
	/**
	 * Distinct account id, name and color for the transactions in range. With the left join, a
	 * transaction whose account row is missing still gives a row, with null name and color.
	 */
	public Cursor fetchAccountsExport(ArrayList<Long> accounts, long searchDateStart, long searchDateEnd)
	{
		Cursor mCursor = null;
		try
		{
			String where = this.getWhere(null, null, searchDateStart, searchDateEnd);
			
			where = AccountDao.addWhereAccountIn(accounts, where);
			
			mCursor = mDb.query(true, this.getDatabaseTableTransaction()+" " +
					" LEFT OUTER JOIN "+this.getDatabaseTableAccount()+" ON ("+ this.getDatabaseTableTransaction()+".account__id = "+ this.getDatabaseTableAccount()+"._id)",	
				new String[] { 				
						this.getDatabaseTableTransaction()+".account__id AS _id",
						this.getDatabaseTableAccount()+".name AS name",
						this.getDatabaseTableAccount()+".color AS color"},
				where, null, null, null, null, null);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return mCursor;
	}

	/**
	 * Distinct group id and name used by one account's transactions. Transactions without a group
	 * give a row whose _id and name are null.
	 */
	public Cursor fetchGroupsExport(Long account, long searchDateStart, long searchDateEnd) {
		Cursor mCursor = null;
		try
		{
			String where = this.getWhere(account, null, searchDateStart, searchDateEnd);
			
			mCursor = mDb.query(true, this.getDatabaseTableTransaction()+" " +
					"LEFT OUTER JOIN " +this.getDatabaseTableGroup() +" ON ("+ this.getDatabaseTableTransaction()+".group__id = "+ this.getDatabaseTableGroup()+"._id) " +
					"LEFT OUTER JOIN "+this.getDatabaseTableAccount()+" ON ("+ this.getDatabaseTableTransaction()+".account__id = "+ this.getDatabaseTableAccount()+"._id)",	
				new String[] { 				
						this.getDatabaseTableTransaction()+".group__id AS _id",
						this.getDatabaseTableGroup()+".name AS name"},
				where, null, null, null, null, null);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return mCursor;
	}

	/**
	 * Transactions of one account and group, newest first.
	 */
	public Cursor fetchTransactionsExport(Long accountID, Long groupID, long searchDateStart, long searchDateEnd) {
		Cursor mCursor = null;
		try
		{
			String where = this.getWhere(accountID, groupID, searchDateStart, searchDateEnd);
			
			// A null or 0 groupID selects transactions whose group__id is NULL, matching the
			// null-group row that fetchGroupsExport can return.
			if (groupID == null || groupID.longValue()==0)
			{
				String aux = this.getDatabaseTableTransaction()+".group__id IS NULL";
						
				// An empty where gets the clause alone, so the text never starts with AND.
				if (where.length()>0)			
					where += " AND "+ aux;
				else
					where = aux;
			}
			
			mCursor = mDb.query(this.getDatabaseTableTransaction()+" " +
					"LEFT OUTER JOIN " +this.getDatabaseTableGroup() +" ON ("+ this.getDatabaseTableTransaction()+".group__id = "+ this.getDatabaseTableGroup()+"._id) " +
					"LEFT OUTER JOIN "+this.getDatabaseTableAccount()+" ON ("+ this.getDatabaseTableTransaction()+".account__id = "+ this.getDatabaseTableAccount()+"._id)",	
				new String[] { 				
						this.getDatabaseTableTransaction()+"._id AS _id",
						this.getDatabaseTableTransaction()+".value AS value",
						this.getDatabaseTableTransaction()+".lote__id AS lote__id",
						this.getDatabaseTableTransaction()+".desc AS desc",
						this.getDatabaseTableTransaction()+".date AS date",
						this.getDatabaseTableTransaction()+".confirm AS confirm",
						this.getDatabaseTableTransaction()+".cost AS cost"},
				where, null, null, null, this.getDatabaseTableTransaction()+".date DESC");
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return mCursor;
	}
}
