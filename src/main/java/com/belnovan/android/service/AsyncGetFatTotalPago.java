/*
 * Sums the "value" column of the rows TransactionDao.getFatPagamentos returns for the id passed as
 * the first argument. The work runs on a background thread, and the total goes to
 * Callbacks.onGetTotalPago on the UI thread.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;

public class AsyncGetFatTotalPago extends AsyncTask<Long, Void, Double> {
    public interface Callbacks{
        public void onGetTotalPago(Double aDouble);
    }

    private final Context mContext;
    private final Callbacks mCallback;

    public AsyncGetFatTotalPago(Context c, Callbacks cl){
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Double doInBackground(Long... args){
        Long fatID = args[0];
        TransactionDao dao = new TransactionDao(mContext);
        dao.open();
        double pagamentos = 0;
        // A zero or negative id skips the query, so the callback receives 0.
        if(fatID > 0) {
            Cursor cPagamentos = dao.getFatPagamentos(fatID);
            // moveToFirst reads the first row before the loop walks the rest, and an empty cursor
            // leaves the sum at 0. Example: rows 30.0 and 20.5 give 50.5.
            if (cPagamentos.moveToFirst()) {
                pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                while (cPagamentos.moveToNext()) {
                    pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                }
            }
            cPagamentos.close();
        }
        dao.close();
        return pagamentos;
    }

    protected void onPostExecute(Double total){
        mCallback.onGetTotalPago(total);
    }
}
