/*
 * Computes, off the main thread, the total of one card statement (fatura), its due date and the
 * sum of payments made against it, then passes them all to a callback on the UI thread. setById
 * decides how the statement is found: directly by id, or from an account and a transaction time. A
 * TransactionDao connection is opened and shared with a FaturaDao, then closed. The due date is
 * read through the content resolver. The connection is then reopened for the payment and total
 * queries.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.Calendar;

public class AsyncGetTotalFatura extends AsyncTask<Long, Void, Double> {

    public interface CallbackTotal {
        /**
         * dateFatura stays null when the statement was looked up by id. dateVenc and pagamentos
         * stay null when no statement id above zero was found.
         */
        void onFinish(Double total, Calendar dateFatura, boolean isPaied, Calendar dateVenc, Double pagamentos);
    }

    private final CallbackTotal mCallback;
    private final Context mContext;
    private Calendar fatDate;
    private Calendar fatVenc;
    private Double pagamentos;
    private boolean isPaied = false;

    public AsyncGetTotalFatura(Context c, CallbackTotal callback) {
        super();
        mContext = c;
        mCallback = callback;
    }

    @Override
    protected Double doInBackground(Long... arg) {
        TransactionDao dao = new TransactionDao(mContext);
        if (dao.getmDb() == null || !dao.getmDb().isOpen()) {
            dao.open();
        }
        FaturaDao fatDao = new FaturaDao(mContext);
        // FaturaDao reuses the TransactionDao's open database instead of opening its own.
        fatDao.setConnDb(dao.getmDb());
        Long fatID = 0L;
        // arg[0] is the account id. arg[1] is the statement id when byID is set, and otherwise a
        // transaction time in milliseconds.
        if (byID) {
            fatID = arg[1];
        } else {
            Calendar dtTransaction = Calendar.getInstance();
            dtTransaction.setTimeInMillis(arg[1]);
            // Truncates the time to midnight of the same day, so 14:35:20.500 becomes
            // 00:00:00.000. This works because HOUR is the 12-hour field and AM_PM is forced to
            // AM.
            dtTransaction.set(Calendar.MILLISECOND, dtTransaction.getMinimum(Calendar.MILLISECOND));
            dtTransaction.set(Calendar.SECOND, dtTransaction.getMinimum(Calendar.SECOND));
            dtTransaction.set(Calendar.MINUTE, dtTransaction.getMinimum(Calendar.MINUTE));
            dtTransaction.set(Calendar.HOUR, dtTransaction.getMinimum(Calendar.HOUR));
            dtTransaction.set(Calendar.AM_PM, Calendar.AM);

            this.fatDate = fatDao.calcFatFechamento(arg[0], dtTransaction.getTimeInMillis());

            fatID = fatDao.getFatId(arg[0], this.fatDate);
        }
        dao.close();

        // The due date stays null unless the statement exists and its dt_vencimento is above zero.
        if (fatID > 0) {
            Cursor c = mContext.getContentResolver().query(FinancasPessoaisContract.Fatura.CONTENT_URI,
                    new String[]{"dt_vencimento"},
                    "_id = ?",
                    new String[]{fatID.toString()}, null);
            if (c.moveToFirst()) {
                long fatVenc = c.getLong(c.getColumnIndex("dt_vencimento"));
                if (fatVenc > 0) {
                    this.fatVenc = Calendar.getInstance();
                    this.fatVenc.setTimeInMillis(fatVenc);
                }
            }
            c.close();
        }


        if (dao.getmDb() == null || !dao.getmDb().isOpen()) {
            dao.open();
        }

        if (fatID > 0) {
            // Payments start at zero only for an existing statement. The loop adds up the value
            // column of every payment row, and any positive sum marks the statement as paid.
            pagamentos = 0.0;
            Cursor cPagamentos = dao.getFatPagamentos(fatID);
            if (cPagamentos.moveToFirst()) {
                pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                while (cPagamentos.moveToNext()) {
                    pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                }
            }
            cPagamentos.close();

            if (pagamentos > 0) {
                isPaied = true;
            }
        }

        double value = dao.getTotalFatByID(fatID);
        dao.close();
        return value;
    }

    @Override
    protected void onPostExecute(Double total) {
        mCallback.onFinish(total, this.fatDate, this.isPaied, this.fatVenc, this.pagamentos);
    }

    /**
     * doInBackground reads this field, so it must be set before execute. It defaults to false.
     */
    private boolean byID;

    public void setById(boolean by) {
        this.byID = by;
    }
}
