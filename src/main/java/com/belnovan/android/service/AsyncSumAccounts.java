/*
 * Counts the account rows returned by AccountDao.fetchAll(true) on a background thread and passes
 * the count to CallbackSum.onFinish on the UI thread.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.AccountDao;

public class AsyncSumAccounts extends AsyncTask<String, Void, Integer> {

    public interface CallbackSum {
        public void onFinish(int sum);
    }

    private final Context mContext;

    private final CallbackSum mCallback;

    public AsyncSumAccounts(Context c, CallbackSum cl) {
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Integer doInBackground(String... arg) {
        AccountDao dao = new AccountDao(mContext);
        // The database is opened only when there is no handle or the handle is closed.
        if (dao.getmDb() == null || (dao.getmDb() != null && !dao.getmDb().isOpen())) {
            dao.open();
        }

        int sum = 0;

        try{
            Cursor c = dao.fetchAll(true);
            sum = c.getCount();
            c.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        dao.close();

        return sum;
    }

    protected void onPostExecute(Integer sum) {
        mCallback.onFinish(sum);
    }
}
