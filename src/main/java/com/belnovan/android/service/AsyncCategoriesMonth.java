/*
 * Sums categories in the background for the calendar month containing the given time.
 * doInBackground widens the instant in contents[0] to that month's first and last millisecond.
 * fillData then queries GroupDao for cost or non-cost totals over that span and turns each row
 * into a TodayCategoriesModel. The list and the isCost flag go back through Callbacks, so one
 * listener can tell two tasks apart.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.model.TodayCategoriesModel;

import java.util.ArrayList;
import java.util.Calendar;

public class AsyncCategoriesMonth extends
		AsyncTask<Long, Void, ArrayList<TodayCategoriesModel>> {
	
	/**
	 * Fixed at construction; chooses the query's cost argument and is echoed to the callback.
	 */
	private final boolean isCost;
	private final Context mContext;
	private final Callbacks mCallback;	
	
	public AsyncCategoriesMonth(Context context,
			Callbacks callback, boolean cost) {
		mContext = context;
		mCallback = callback;
		isCost = cost;
	}
	
	@Override
	protected ArrayList<TodayCategoriesModel> doInBackground(Long... contents) {		

		Calendar cStart = Calendar.getInstance();
		cStart.setTimeInMillis(contents[0]);

		// The start is the 1st at 00:00:00.000; the end is the last day at 23:59:59.999.
		cStart.set(Calendar.DAY_OF_MONTH,
				cStart.getActualMinimum(Calendar.DAY_OF_MONTH));
		cStart.set(Calendar.HOUR_OF_DAY, 0);
		cStart.set(Calendar.MINUTE, 0);
		cStart.set(Calendar.SECOND, 0);
		cStart.set(Calendar.MILLISECOND, 0);

		Calendar cEnd = Calendar.getInstance();
		cEnd.setTimeInMillis(contents[0]);

		// For an input in a 30-day month, the span runs from day 1 00:00:00.000 to day 30
		// 23:59:59.999 in the device time zone.
		cEnd.set(Calendar.DAY_OF_MONTH,
				cEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
		cEnd.set(Calendar.HOUR_OF_DAY, 23);
		cEnd.set(Calendar.MINUTE, 59);
		cEnd.set(Calendar.SECOND, 59);
		cEnd.set(Calendar.MILLISECOND, 999);
		
		return fillData(isCost, cStart, cEnd);
	}

	@Override
	protected void onPostExecute(ArrayList<TodayCategoriesModel> model) {
		mCallback.onGetCategoriasTotais(model, isCost);
	}
	

	private ArrayList<TodayCategoriesModel> fillData(boolean cost,
			Calendar searchDateStart, Calendar searchDateEnd) {			

		ArrayList<TodayCategoriesModel> totaisCategorias = new ArrayList<TodayCategoriesModel>();

		GroupDao dao = new GroupDao(mContext);
		dao.open();
		try {
			Cursor c;
			// The cost flag is passed to getCategoryToday as 1 or 0.
			if (cost) {
				c = dao.getCategoryToday(searchDateStart.getTimeInMillis(),
						searchDateEnd.getTimeInMillis(), 1);
			} else {
				c = dao.getCategoryToday(searchDateStart.getTimeInMillis(),
						searchDateEnd.getTimeInMillis(), 0);
			}

			if (c != null) {
				// Only a cursor already on its first row is read here; from the usual position
				// before the first row, moveToNext below reaches every row.
				if (c.isFirst()) {
					TodayCategoriesModel category = new TodayCategoriesModel();
					category.name = c.getString(c.getColumnIndex("name"));
					category.value = c.getDouble(c
							.getColumnIndex("total"));
					category.id = c.getLong(c
							.getColumnIndex("_id"));

					totaisCategorias.add(category);
				} 

				while (c.moveToNext()) {
					TodayCategoriesModel category = new TodayCategoriesModel();					
					category.name = c.getString(c.getColumnIndex("name"));
					category.value = c.getDouble(c
							.getColumnIndex("total"));
					category.id = c.getLong(c
							.getColumnIndex("_id"));

					totaisCategorias.add(category);
				}

				c.close();
			}
		} catch (Exception e) {
			// Rows collected before a failure are still returned, and finally closes the
			// connection either way.
			e.printStackTrace();
		} finally {
			dao.close();
		}

		return totaisCategorias;
	}	

	public interface Callbacks {
		void onGetCategoriasTotais(ArrayList<TodayCategoriesModel> catTotais, boolean isGastos);
	}
}
