/*
 * Computes expense and income totals for the calendar day that contains a given millisecond
 * timestamp. doInBackground widens the argument to the first and last millisecond of that day in
 * the default time zone and asks TransactionDao for both totals in that range. It stores them in a
 * TodayTotalsModel, which onPostExecute hands to Callbacks.onGetTodayInfo.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.model.TodayTotalsModel;

import java.util.Calendar;

public class AsyncGetTodayInfo extends AsyncTask<Long, Void, TodayTotalsModel>{

    public interface Callbacks{
        public void onGetTodayInfo(TodayTotalsModel result);
    }

    private final Context mContext;
    private final Callbacks mCallback;

    public AsyncGetTodayInfo(Context c, Callbacks cl){
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected TodayTotalsModel doInBackground(Long... args){
        TodayTotalsModel model = new TodayTotalsModel();

        Calendar cStart = Calendar.getInstance();
        cStart.setTimeInMillis(args[0]);
        // Lowering every clock field to its minimum gives 00:00:00.000 of the same day.
        cStart.set(Calendar.MILLISECOND, cStart.getActualMinimum(Calendar.MILLISECOND));
        cStart.set(Calendar.MINUTE, cStart.getActualMinimum(Calendar.MINUTE));
        cStart.set(Calendar.HOUR_OF_DAY, cStart.getActualMinimum(Calendar.HOUR_OF_DAY));
        cStart.set(Calendar.SECOND, cStart.getActualMinimum(Calendar.SECOND));

        Calendar cEnd = Calendar.getInstance();
        cEnd.setTimeInMillis(args[0]);
        // Raising every clock field to its maximum gives 23:59:59.999. Example: a timestamp at
        // 14:30 yields a range from that day's midnight to the last millisecond before the next
        // midnight, with both bounds on the same day.
        cEnd.set(Calendar.MILLISECOND, cEnd.getActualMaximum(Calendar.MILLISECOND));
        cEnd.set(Calendar.MINUTE, cEnd.getActualMaximum(Calendar.MINUTE));
        cEnd.set(Calendar.HOUR_OF_DAY, cEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
        cEnd.set(Calendar.SECOND, cEnd.getActualMaximum(Calendar.SECOND));

        long start = cStart.getTimeInMillis();
        long end = cEnd.getTimeInMillis();
        TransactionDao dao = new TransactionDao(mContext);
        dao.open();
        // Both queries run on the same open connection, and it is closed only after both totals
        // are read.
        model.setTotalDespesa(dao.getGastoHoje(start, end));
        model.setTotalReceita(dao.getRecebidoHoje(start,end));
        dao.close();

        return model;
    }

    protected void onPostExecute(TodayTotalsModel model){
        mCallback.onGetTodayInfo(model);
    }
}
