/*
 * Computes balance figures for a calendar view from the transaction table joined with groups and
 * accounts. Each total method builds a where string in layers: getWhereTransf's optional transfer
 * filter, fixed cost and confirm tests, AccountDao.addWhereAccountIn's account list, and an
 * inherited date clause. It then sums value for income (cost = 0) and expense (cost = 1). The
 * projected, current and safe-to-spend figures are sums or differences of the four paid, unpaid,
 * received and not-received queries. A failing query prints its SQLException and leaves that part
 * at 0.
 */
package com.belnovan.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belnovan.android.adapter.DbAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarDao extends DbAdapter {

	/**
	 * Static, so the table-name getters it calls must be static too. LEFT OUTER JOIN keeps
	 * transactions that have no group or account.
	 */
	public static final String TRANSACTION_LEFT_OUTER_JOINS = 
		getDatabaseTableTransaction()+" LEFT OUTER JOIN " +getDatabaseTableGroup() +" ON ("+ getDatabaseTableTransaction()+".group__id = "+ getDatabaseTableGroup()+"._id) " +
		"LEFT OUTER JOIN "+getDatabaseTableAccount()+" ON ("+ getDatabaseTableTransaction()+".account__id = "+ getDatabaseTableAccount()+"._id)";
	
	public CalendarDao(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Income minus expense for every transaction up to dateEnd. getWhereTransf ends in " AND " or
	 * is empty, so the date clause can follow it directly.
	 */
	public double getTotalProjetadoAcumulado(ArrayList<Long> accounts, Long dateEnd, Boolean isTransf)
	{
		String aux = getWhereTransf(isTransf);
		
		aux += getWhereDateWithFatEnd(dateEnd);
		
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		
		double total = 0;
		try{
			// The selection fixes cost, so grouping by cost yields one row at most; an empty
			// result leaves total at 0.
			Cursor cIncome = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS,
				new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, "cost = 0 AND " + aux,
					null, "cost", null, null, null);

		if (cIncome != null && cIncome.moveToFirst()) {
			total = cIncome.getDouble(0);
		}
		cIncome.close();

		Cursor cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS,
				new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, "cost = 1 AND " + aux,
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
	 * Same as the projected running total but restricted to confirm = 1 rows; the confirm test
	 * ends in " AND " so the date clause can follow.
	 */
	public double getTotalConfirmadoAcumulado(ArrayList<Long> accounts, Long dateEnd, Boolean isTranf)
	{		
		String aux = getWhereTransf(isTranf);
		
		aux += "confirm = 1 AND ";
		
		aux += getWhereDateWithFatEnd(dateEnd);
		
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		
		double total = 0;
		try {
		Cursor cIncome = mDb.query(true,
				
				
				TRANSACTION_LEFT_OUTER_JOINS,
				
				
				new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, "cost = 0 AND " + aux,
					null, "cost", null, null, null);

		if (cIncome != null && cIncome.moveToFirst()) {
			total = cIncome.getDouble(0);
		}
		cIncome.close();

		Cursor cExpense = mDb.query(true,
				
				
				TRANSACTION_LEFT_OUTER_JOINS,
				
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, 
					"cost = 1 AND " + aux,	null, "cost", null, null, null);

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
	 * All expenses in the period, confirmed or not.
	 */
	public double getTotalPagoProjetado(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTranf) {
		double totalPago = getTotalPago(accounts, dateStart, dateEnd, isTranf);
		double totalNaoPago = getTotalNaoPago(accounts, dateStart, dateEnd, isTranf);

		return totalPago + totalNaoPago;
	}

	private double getTotalNaoPago(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTranf) {
		// The account filter is appended before the date clause, so addWhereAccountIn always
		// receives a non-empty string here.
		String aux = getWhereTransf(isTranf)+ "cost = 1 AND confirm = 0";
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		aux = aux + " AND " + getWhereDateWithFat(dateStart, dateEnd);
		double total = 0;
		
		try {
				Cursor cExpense = mDb.query(true, TRANSACTION_LEFT_OUTER_JOINS,
						new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, aux,
						null, "cost", null, null, null);
	
				if (cExpense != null && cExpense.moveToFirst()) {
					total = cExpense.getDouble(0);
				}
				cExpense.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * Confirmed expenses in the period; same where layout as getTotalNaoPago with confirm = 1.
	 */
	public double getTotalPago(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTranf) {
		
		String aux = getWhereTransf(isTranf) + "cost = 1 AND confirm = 1";
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		aux = aux + " AND " + getWhereDateWithFat(dateStart, dateEnd);
		
		double total = 0;

		try {
			
			Cursor cExpense = mDb.query(
					true,
					
					TRANSACTION_LEFT_OUTER_JOINS,
					
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, aux,
					null, "cost", null, null, null);

			if (cExpense != null && cExpense.moveToFirst()) {
				total = cExpense.getDouble(0);
			}
			cExpense.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return total;
	}

	/**
	 * All income in the period, confirmed or not.
	 */
	public double getTotalRecebidoProjetado(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTransf) {
		double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd, isTransf);
		double totalNaoRecebido = getTotalNaoRecebido(accounts, dateStart, dateEnd, isTransf);

		return totalRecebido + totalNaoRecebido;
	}

	private double getTotalNaoRecebido(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTransf) {
		String aux = getWhereTransf(isTransf) + "cost = 0 AND confirm = 0";
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		aux = aux + " AND " + getWhereDateWithFat(dateStart, dateEnd);
		double total = 0;
		try {
			
			
			Cursor cIncome = mDb.query(true,
					
					
					TRANSACTION_LEFT_OUTER_JOINS,
					
					
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, aux,
					null, "cost", null, null, null);

			if (cIncome != null && cIncome.moveToFirst()) {
				total = cIncome.getDouble(0);
			}
			cIncome.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return total;
	}

	/**
	 * Confirmed income in the period.
	 */
	public double getTotalRecebido(ArrayList<Long> accounts, Long dateStart, Long dateEnd, Boolean isTransf) {
		String aux = getWhereTransf(isTransf) + "cost = 0 AND confirm = 1";
		aux = AccountDao.addWhereAccountIn(accounts, aux);
		aux = aux + " AND " + getWhereDateWithFat(dateStart, dateEnd);
		double total = 0;

		try {
			
			Cursor cIncome = mDb.query(
					true,
					
					
					TRANSACTION_LEFT_OUTER_JOINS,	
					
					
					new String[] { " SUM ("+this.getDatabaseTableTransaction()+".value) AS total" }, aux,
					null, "cost", null, null, null);		

			if (cIncome != null && cIncome.moveToFirst()) {
				total = cIncome.getDouble(0);
			}
			cIncome.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * Runs four separate queries: (received + not received) − (paid + not paid). Example: 500 +
	 * 200 − (300 + 100) = 300.
	 */
	public double getTotalProjetado(ArrayList<Long> accounts,
			Long dateStart, Long dateEnd, Boolean isTransf) {
		double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd, isTransf);
		double totalNaoRecebido = getTotalNaoRecebido(accounts, dateStart, dateEnd, isTransf);
		double totalPago = getTotalPago(accounts, dateStart, dateEnd, isTransf);
		double totalNaoPago = getTotalNaoPago(accounts, dateStart, dateEnd, isTransf);

		return (totalRecebido + totalNaoRecebido) - (totalPago + totalNaoPago);
	}

	/**
	 * Only confirmed rows count: received minus paid.
	 */
	public double getTotalAtual(ArrayList<Long> accounts, Long dateStart,
			Long dateEnd, Boolean isTransf) {
		double totalRecebido = getTotalRecebido(accounts, dateStart, dateEnd, isTransf);		
		double totalPago = getTotalPago(accounts, dateStart, dateEnd, isTransf);
	
		return totalRecebido - totalPago;
	}
		
    /**
     * With isTranf true nothing is filtered and "" is returned. Otherwise a row is dropped only
     * when is_transf = 1 and lote__id is set and non-zero. The trailing " AND " requires callers
     * to append another condition. A null argument throws on unboxing.
     */
    public static String getWhereTransf(Boolean isTranf)
    {    	
    	String aux = "";
    	if (!isTranf)
    	{
    		aux = "((is_transf != 1 OR is_transf IS NULL) OR (lote__id = 0 OR lote__id IS NULL)) AND ";
    	}
    	
    	return aux;
    }
    
    /**
     * Confirmed income up to the end of today, minus all expenses, paid or not, up to the end of
     * this month. accounts is null, so no account filter applies; start 0 takes everything before.
     */
    public double getSafeToSpent()
    {
    	Calendar today = (Calendar) Calendar.getInstance().clone();    	
    			
		// HOUR max is 11; with AM_PM set to PM below, the instant becomes 23:59:59.999 of today.
		today.set(Calendar.HOUR, today.getActualMaximum(Calendar.HOUR));
		today.set(Calendar.MINUTE, today.getActualMaximum(Calendar.MINUTE));
		today.set(Calendar.SECOND, today.getActualMaximum(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, today.getActualMaximum(Calendar.MILLISECOND));
		today.set(Calendar.AM_PM, Calendar.PM);
		
    	Calendar end = (Calendar) today.clone();
    	// Same time of day on the last day of the current month, e.g. day 30 in a 30-day month.
    	end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
    	
		double totalRecebido = getTotalRecebido(null, new Long(0), today.getTimeInMillis(), false);		
		double totalPago = getTotalPago(null, new Long(0), end.getTimeInMillis(), false);
		double totalNaoPago = getTotalNaoPago(null, new Long(0), end.getTimeInMillis(), false);
	
		return totalRecebido - (totalNaoPago+totalPago);
    }
}
