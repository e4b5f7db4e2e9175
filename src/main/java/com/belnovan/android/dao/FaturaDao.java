package com.belnovan.android.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.activity.FinancasPessoaisProvider;

import java.util.Calendar;

/**
 * Invoice (fatura) access through the content provider; the account lookup in calcFatFechamento
 * also uses the connection set by setConnDb.
 */
public class FaturaDao {
	private final Context context;
	private SQLiteDatabase conn;

	/**
	 * Construct the FaturaDao with context
	 * 
	 * @param context
	 *            - context to use
	 */
	public FaturaDao(Context context) {
		this.context = context;
        
	}

	public void setConnDb(SQLiteDatabase conn) {
		this.conn = conn;
	}
	
	/**
	 * Month is zero-based as in Calendar (0 = January). Returns invoices of the card whose due
	 * date falls in that month, both ends inclusive.
	 */
	public Cursor fetch(Integer month, Integer year, Long idAccount) {
		Calendar ini = Calendar.getInstance();
		ini.set(Calendar.MONTH, month);
		ini.set(Calendar.YEAR, year);
		// Minimums give day 1 at 00:00:00.000; AM_PM is forced to AM because HOUR alone is the
		// 12-hour field.
		ini.set(Calendar.DAY_OF_MONTH,ini.getMinimum(Calendar.DAY_OF_MONTH) ) ;
		ini.set(Calendar.HOUR,ini.getMinimum(Calendar.HOUR) ) ;
		ini.set(Calendar.MINUTE,ini.getMinimum(Calendar.MINUTE) ) ;
		ini.set( Calendar.SECOND, ini.getMinimum(Calendar.SECOND) );
		ini.set( Calendar.MILLISECOND, ini.getMinimum(Calendar.MILLISECOND) );
		ini.set( Calendar.AM_PM, Calendar.AM );
		
		Calendar end = Calendar.getInstance();
		end.set(Calendar.MONTH, month);
		end.set(Calendar.YEAR, year);
		// The month's last day, read from ini (day 1 of the same month), so a 30-day month ends on
		// the 30th and does not roll into the next month's first day.
		end.set(Calendar.DAY_OF_MONTH,ini.getActualMaximum(Calendar.DAY_OF_MONTH) ) ;
		// HOUR maximum 11 with PM yields 23:59:59.999.
		end.set(Calendar.HOUR,end.getMaximum(Calendar.HOUR) ) ;
		end.set(Calendar.MINUTE,end.getMaximum(Calendar.MINUTE) ) ;
		end.set( Calendar.SECOND, end.getMaximum(Calendar.SECOND) );
		end.set( Calendar.MILLISECOND, end.getMaximum(Calendar.MILLISECOND) );
		end.set( Calendar.AM_PM, Calendar.PM );

		String[] projection = FinancasPessoaisProvider.PROJECTION_FAT;
		String selection = "dt_vencimento >= ? AND dt_vencimento <= ? AND id_card = ?";
		String[] selectionArgs = { String.valueOf(ini.getTimeInMillis()), String.valueOf(end.getTimeInMillis()), idAccount.toString() };

		// Make an SQL query using the Android ContentResolver and the
		// generated query
		return context.getContentResolver().query(FinancasPessoaisContract.Fatura.CONTENT_URI, projection, selection, selectionArgs, null);
	}


	public Cursor fetch(Long idFat) {
		String[] projection = FinancasPessoaisProvider.PROJECTION_FAT;
		String selection = "_id = ?";
		String[] selectionArgs = { idFat.toString() };

		// Make an SQL query using the Android ContentResolver and the
		// generated query
		return context.getContentResolver().query(FinancasPessoaisContract.Fatura.CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	
	/**
	 * Finds the invoice whose due date lies in the same month and year as dtFatFechamento,
	 * creating it with that date when none exists, so repeated calls for one month reuse a single
	 * row.
	 */
	public long getFatId(long idAccount, Calendar dtFatFechamento) {
		long idFatura = 0L;

		Cursor c = this.fetch(dtFatFechamento.get(Calendar.MONTH), dtFatFechamento.get(Calendar.YEAR), idAccount);

		
		// Only the first match is used if several invoices share the month.
		if (c != null && c.moveToFirst()) { 
			idFatura = c.getLong(c.getColumnIndex("_id"));
		} else {
			ContentValues faturaValues = new ContentValues();
			faturaValues.put("dt_vencimento", dtFatFechamento.getTimeInMillis());
			faturaValues.put("id_card", idAccount);

			Uri fatura = context.getContentResolver().insert(FinancasPessoaisContract.Fatura.CONTENT_URI, faturaValues);
			
			// parseId reads the new row id from the last path segment of the returned Uri.
			idFatura = ContentUris.parseId(fatura);
		}
		
		if (c != null) {
			c.close();
		}
		
		return idFatura;
	}
	
	
	/**
	 * Computes the invoice due date for a transaction made on dtTransaction on a card with closing
	 * day dt_fat and due day dt_fat_venc.
	 */
	public Calendar calcFatFechamento(long idAccount, long dtTransaction){
		AccountDao accountDao = new AccountDao(this.context);
		accountDao.setmDb(this.conn);
		
		// BUSCA A CONTA
		Cursor c = accountDao.fetch(idAccount);  

		// DATA FECHAMENTO E VENCIMENTO DA FATURA
		int dtFatFec = c.getInt(c.getColumnIndex("dt_fat"));
		int dtFatVenc = c.getInt(c.getColumnIndex("dt_fat_venc"));
		
		
		// DATA DE FECHAMENTO
		Calendar cFatFechamento = (Calendar) Calendar.getInstance().clone();
		cFatFechamento.setTimeInMillis(dtTransaction);
		int diaTransacao = cFatFechamento.get(Calendar.DAY_OF_MONTH);
		// A due day earlier than the closing day means the due date falls in the month after
		// closing. Example: closing 25, due 5, purchase on March 10 gives April 5.
		if(dtFatVenc < dtFatFec){
			cFatFechamento.add(Calendar.MONTH, 1);
		}
		// Purchases after the closing day go to the next invoice. Example: closing 25, due 5,
		// purchase March 28 moves twice and gives May 5. The purchase's own day is compared, as the
		// month added above may have clamped it (31 January becomes 28 February).
		if(diaTransacao > dtFatFec){
			cFatFechamento.add(Calendar.MONTH, 1);
		}
		// Setting the day after adding months keeps the month chosen above, a due day past its end
		// falling on its last day; the time is cleared to midnight so equal dates compare equal.
		cFatFechamento.set(Calendar.DAY_OF_MONTH,Math.min(dtFatVenc, cFatFechamento.getActualMaximum(Calendar.DAY_OF_MONTH)));
		cFatFechamento.set(Calendar.MILLISECOND, 0);
		cFatFechamento.set(Calendar.SECOND, 0);
		cFatFechamento.set(Calendar.MINUTE, 0);
		cFatFechamento.set(Calendar.HOUR_OF_DAY, 0);		
		
		c.close();
		
		return cFatFechamento;
	}

}
