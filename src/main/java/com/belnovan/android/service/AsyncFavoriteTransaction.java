/*
 * Toggles the favorite flag of one transaction row off the UI thread. doInBackground reads the
 * row's current "favorite" column through TransactionDao and writes the opposite value back, then
 * onPostExecute notifies the caller through Callbacks.onFavorite.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;

public class AsyncFavoriteTransaction extends AsyncTask<Long, Void, Boolean>{

    public interface Callbacks{
        public void onFavorite();
    }

    private final Context mContext;
    private final Callbacks mCallback;

    public AsyncFavoriteTransaction(Context c, Callbacks cl){
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Boolean doInBackground(Long... args){
        TransactionDao dao = new TransactionDao(mContext);
        dao.open();
        Cursor trans = dao.fetch(args[0]);

        // Only a stored 1 becomes 0; any other value, including 0, becomes 1.
        int favorite = trans.getInt(trans.getColumnIndexOrThrow("favorite"));
        if(favorite == 1){
            favorite = 0;
        }
        else{
            favorite = 1;
        }
        dao.setFavorite(args[0],favorite);
        trans.close();
        dao.close();

        return true;
    }

    /**
     * Runs on the UI thread; doInBackground only ever returns true, so the callback carries no
     * status.
     */
    protected void onPostExecute(Boolean sucesso){
        mCallback.onFavorite();
    }
}
