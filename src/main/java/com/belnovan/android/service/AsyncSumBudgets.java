/*
 * Counts the goal rows through the ContentResolver off the UI thread and delivers the count to
 * CallbackSum.onFinish.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.activity.FinancasPessoaisContract;

public class AsyncSumBudgets extends AsyncTask<String, Void, Integer> {

    public interface CallbackSum {
        public void onFinish(int sum);
    }

    private final Context mContext;

    private final CallbackSum mCallback;

    public AsyncSumBudgets(Context c, CallbackSum cl) {
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Integer doInBackground(String... arg) {
        // Only _id is projected because just the row count is used, and with no selection every
        // goal row counts.
        Cursor c = mContext.getContentResolver().query(FinancasPessoaisContract.Goal.CONTENT_URI, new String[]{"_id"},null,null,null);
        int count = c.getCount();
        c.close();
        return count;
    }

    protected void onPostExecute(Integer sum) {
        mCallback.onFinish(sum);
    }
}
