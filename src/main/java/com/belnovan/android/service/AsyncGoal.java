/*
 * Saves one goal through the ContentResolver off the UI thread. The passed ContentValues decide
 * between an update and an insert, and the resulting row Uri goes to Callback.onFinish.
 */
package com.belnovan.android.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnovan.android.activity.FinancasPessoaisContract;

public class AsyncGoal extends AsyncTask<ContentValues,Void,Uri> {
    public interface Callback {

        void onFinish(Uri uri);

    }

    private final Context mContext;

    private final AsyncGoal.Callback mCallback;

    public AsyncGoal(Context c, AsyncGoal.Callback cl) {
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Uri doInBackground(ContentValues... args) {
        ContentValues values = args[0];

        // A positive "_id" means an existing row, which is updated at its id Uri with "_id" still
        // in the values. That Uri is returned whatever number of rows changed; otherwise insert
        // returns the provider's new Uri.
        if(values.getAsLong("_id") != null && values.getAsLong("_id")>0){
            Uri fecthUri = ContentUris.withAppendedId(FinancasPessoaisContract.Goal.CONTENT_ID_URI_PATTERN, values.getAsLong("_id"));
            mContext.getContentResolver().update(fecthUri,values,null,null);
            return fecthUri;
        }
        else{
            return mContext.getContentResolver().insert(FinancasPessoaisContract.Goal.CONTENT_URI,values);
        }
    }

    protected void onPostExecute(Uri uri) {
        mCallback.onFinish(uri);
    }
}
