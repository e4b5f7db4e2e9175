/*
 * Copies one transaction row as a new row dated today. doInBackground reads the source row's
 * account, value, description, lote, confirm, cost, group and fatura columns through
 * TransactionDao. It creates the copy and links it to the same fatura. onPostExecute calls
 * onRepeat or onFail depending on whether both writes succeeded.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovan.android.dao.TransactionDao;

import java.util.Calendar;

public class AsyncRepeatTransaction extends AsyncTask<Long, Void, Boolean>{

    public interface Callbacks{
        public void onRepeat();
        public void onFail();
    }

    private final Context mContext;
    private final Callbacks mCallback;

    public AsyncRepeatTransaction(Context c, Callbacks cl){
        mContext = c;
        mCallback = cl;
    }

    @Override
    protected Boolean doInBackground(Long... args){
        Boolean retorno = false;
        long rowID;

        TransactionDao dao = new TransactionDao(mContext);
        dao.open();
        Cursor  trans = dao.fetch(args[0]);

        Calendar dateRef = Calendar.getInstance();

        // Clearing HOUR, HOUR_OF_DAY, minutes, seconds and milliseconds gives 00:00:00.000 of
        // today in the default time zone.
        Calendar dateCreated = (Calendar) dateRef.clone();
        dateCreated.set(Calendar.HOUR, dateCreated.getActualMinimum(Calendar.HOUR));
        dateCreated.set(Calendar.HOUR_OF_DAY, dateCreated.getMinimum(Calendar.HOUR_OF_DAY));
        dateCreated.set(Calendar.MINUTE, dateCreated.getMinimum(Calendar.MINUTE));
        dateCreated.set(Calendar.SECOND, dateCreated.getMinimum(Calendar.SECOND));
        dateCreated.set(Calendar.MILLISECOND, dateCreated.getMinimum(Calendar.MILLISECOND));

        Long idAccount = trans.getLong(trans.getColumnIndexOrThrow("account__id"));
        Double value = trans.getDouble(trans.getColumnIndexOrThrow("value"));
        String desc = trans.getString(trans.getColumnIndexOrThrow("desc"));
        Long idLote = trans.getLong(trans.getColumnIndexOrThrow("lote__id"));
        Integer confirm = trans.getInt(trans.getColumnIndexOrThrow("confirm"));
        Integer cost = trans.getInt(trans.getColumnIndexOrThrow("cost"));
        Long idGroup = trans.getLong(trans.getColumnIndexOrThrow("group__id"));
        Long idFatura = trans.getLong(trans.getColumnIndexOrThrow("fat__id"));

        long date = dateCreated.getTimeInMillis();

        try {
            // Today's midnight is used both as the row date and as date_created. The copy keeps
            // the source's lote id, so it stays in the same batch.
            rowID = dao.create(desc, idGroup.toString(), date, cost, value, idAccount.toString(), confirm, date, idLote, 0);

            // The copy gets the source row's fat__id link.
            dao.updateFat(rowID, idFatura);

            retorno = true;
        } catch (Exception e) {
            Log.e("ERRO REPEAT", e.getMessage());
        }
        finally {
            trans.close();
            dao.close();
        }
        return retorno;
    }

    protected void onPostExecute(Boolean sucesso){
        if(sucesso) {
            mCallback.onRepeat();
        }
        else{
            mCallback.onFail();
        }
    }
}
