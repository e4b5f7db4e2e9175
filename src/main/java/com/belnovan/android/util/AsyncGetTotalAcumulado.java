/*
 * Computes an accumulated balance up to the end of today, or of the current month, on a background
 * thread and passes it to a CallbackTotal. A PreferencesDao shares the CalendarDao connection. It
 * decides both the cut-off date and whether the projected or the confirmed total is summed.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.CalendarDao;
import com.belnovan.android.dao.PreferencesDao;

import java.util.ArrayList;
import java.util.Calendar;

public class AsyncGetTotalAcumulado extends AsyncTask<String, Void, Double> {
		
	  private final Context mContext;
	  private final CallbackTotal mCallback;
	  
	  public AsyncGetTotalAcumulado(Context context, CallbackTotal callback) {
		    mContext = context;
		    mCallback = callback;
	  }

	  @Override
	  protected Double doInBackground(String... selection) {
		  CalendarDao dao = new CalendarDao(mContext);
		  if (dao.getmDb() == null || !dao.getmDb().isOpen())
				 dao.open();
		  
		  PreferencesDao preferencesDao = new PreferencesDao(mContext);
		  // Reuses the connection opened above, so both DAOs read from the same database and only
		  // dao needs closing.
		  preferencesDao.setmDb(dao.getmDb());
		  
		  Boolean isTotalProjetado = preferencesDao.isCalendarTotalProjetado();
		  double value = 0;
		  
		  // end moves to the last millisecond of today: HOUR set to its maximum of 11 plus AM_PM
		  // set to PM gives 23:59:59.999.
		  Calendar end = Calendar.getInstance();
		  
		  end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
		  end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		  end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		  end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
		  end.set(Calendar.AM_PM, Calendar.PM);
		  
		  // With the END_OF_MONTH filter, the day also moves to the month's last day; for example,
		  // 12 April becomes 30 April at 23:59:59.999. Any other filter keeps today as the
		  // cut-off.
		  if (preferencesDao.getFilterAcumulado() == PreferencesDao.FilterAcumulado.END_OF_MONTH.ordinal())
			  end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		  
	      // Both branches pass an empty id list, the same cut-off and false, so only the choice
	      // between projected and confirmed totals differs.
	      if (isTotalProjetado){

	    	  value = dao.getTotalProjetadoAcumulado(new ArrayList<Long>(),
	    			  end.getTimeInMillis(), false);	    	 
	      } else {
	    	  value = dao.getTotalConfirmadoAcumulado(new ArrayList<Long>(), 
	    			  end.getTimeInMillis(), false);
	      }

		  dao.close();
			
		  return value;
	  }

	  @Override
	  protected void onPostExecute(Double total) {
		  mCallback.onFinish(total);
	  }
	  
	  public interface CallbackTotal{
			public void onFinish(Double total);
	  }
}
