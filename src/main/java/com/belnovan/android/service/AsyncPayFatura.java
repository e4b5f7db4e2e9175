/*
 * Records the payment of a fatura as linked rows that share one new lote. The rows are a cost-1
 * row on the paying account, an optional sobra row on the card dated in the following month, and a
 * cost-0 row on the card tied to the fatura. The fatura is then confirmed, and its dt_pagamento is
 * set through the ContentResolver. Callers set isDebConta, fatTotal, payValue and sobra before
 * execute. The arguments are the due date in millis, the fatura id, the card id and an optional
 * paying account id. When a step inside the try fails, the lote's transfer rows are deleted and
 * the callback receives 0.
 */
package com.belnovan.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.DateGMT;

import incomeincloud.android.activity.R;

import java.util.Calendar;

public class AsyncPayFatura extends AsyncTask<Long, Void, Long> {
    public interface Callbacks{
        public void onPay(Long rowID);
    }

    private final Context mContext;
    private final Callbacks mCallback;
    private Double fatTotal = 0.0;
    /**
     * A payValue above 0 is used as the amount; otherwise fatTotal minus the payments already
     * recorded is used.
     */
    private Double payValue = 0.0;
    /**
     * When this is 1, the payment date moves to the card's dt_fat_pg day in the due month;
     * otherwise it stays on the due date.
     */
    private int isDebConta;
    private double sobra;

    public AsyncPayFatura(Context c, Callbacks cl){
        mContext = c;
        mCallback = cl;
    }

    public void setIsDebConta(int is){
        isDebConta = is;
    }

    @Override
    protected Long doInBackground(Long... args){
         long now = Calendar.getInstance().getTimeInMillis();
        long payTrans = 0;
        long lote__id = 0;

        Calendar fatVenc = Calendar.getInstance();
        // A zero or negative first argument leaves the due date at the current time.
        if(args[0] > 0) {
            fatVenc.setTimeInMillis(args[0]);
        }

        Long fatID = args[1];

        Long cardID = args[2], debContaID =0L;
        // Example: {due, 7, 3} and {due, 7, 3, 0} both pay from card 3 itself, while {due, 7, 3,
        // 5} pays from account 5.
        if(args.length > 3){
            if(args[3] != 0)
            debContaID = args[3];
            else
                debContaID = cardID;
        }
        else{
            debContaID = cardID;
        }

        TransactionDao dao = new TransactionDao(mContext);
        dao.open();

        AccountDao daoCard = new AccountDao(mContext);
        daoCard.setmDb(dao.getmDb());

        Cursor cursor = daoCard.fetch(cardID);

        Calendar cDtPg = (Calendar) fatVenc.clone();
        if(isDebConta == 1){
            cDtPg.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndex("dt_fat_pg")));
        }
        Calendar cFatFec = (Calendar) fatVenc.clone();
        // This date uses the card's dt_fat day in the due month and serves only as the base for
        // the sobra row's date.
        cFatFec.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndex("dt_fat")));

        cursor.close();

        try {
            LoteDao daoLote = new LoteDao(mContext);
            daoLote.setmDb(dao.getmDb());

            // The lote row is created first; its id is put on every leg, which lets the catch
            // block remove them by lote.
            lote__id = daoLote.create(fatVenc.getTimeInMillis());

            Double fatPayValue = payValue > 0 ? payValue : fatTotal;
            // Example: fatTotal -350.0 with payValue 0 gives 350.0.
            fatPayValue = fatPayValue < 0 ? fatPayValue * -1 : fatPayValue;

            if(payValue <= 0) {
                double pagamentos = 0;
                if(fatID > 0) {
                    Cursor cPagamentos = dao.getFatPagamentos(fatID);
                    if (cPagamentos.moveToFirst()) {
                        pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                        while (cPagamentos.moveToNext()) {
                            pagamentos += cPagamentos.getDouble(cPagamentos.getColumnIndex("value"));
                        }
                    }
                    cPagamentos.close();
                }

                // Example: 350.0 with 100.0 already paid gives 250.0. If the payments exceed the
                // amount, for example 400.0, the full 350.0 is kept.
                fatPayValue = pagamentos <= fatPayValue ? fatPayValue - pagamentos : fatPayValue;
            }

            String descPay = mContext.getString(R.string.fat_pay_desc) + ": " + DateGMT.dateDisplay(fatVenc, "MMMM'/'yyyy");

            ContentValues values = new ContentValues();
            values.put("desc", descPay);
            values.put("date", cDtPg.getTimeInMillis());
            values.put("cost", 1);
            values.put("value", fatPayValue);
            values.put("account__id", debContaID);
            values.put("confirm", 1);
            values.put("date_created", now);
            values.put("lote__id", lote__id);
            values.put("is_transf", 1);
            values.put("is_fat_pay", 1);

            dao.create(values);

            if(sobra > 0){
                FaturaDao daoFat = new FaturaDao(mContext);
                daoFat.setConnDb(dao.getmDb());
                Calendar cSobra = (Calendar) cFatFec.clone();
                cSobra.add(Calendar.MONTH,1);
                // valuesSobra is the same object as values, so desc, confirm, lote__id, is_transf,
                // is_fat_pay and date_created carry over and only the keys put here change.
                ContentValues valuesSobra = values;
                valuesSobra.put("date", cSobra.getTimeInMillis());
                valuesSobra.put("cost", 0);
                valuesSobra.put("value", sobra);
                valuesSobra.put("account__id", cardID.toString());
                Long sobraID = dao.create(valuesSobra);

                // The sobra row is linked to the card's fatura for the following month only when
                // one is found (id above 0).
                long fatSobraId = daoFat.getFatId(cardID, cSobra);
                if(fatSobraId > 0) {
                    dao.updateFat(sobraID, fatSobraId);
                }
                // Example: a 250.0 payment with sobra 50.0 writes 250.0 on the paying account but
                // only 200.0 on the card leg below.
                fatPayValue = fatPayValue - sobra;
            }

            // The same object is reused again, so date is reset to the payment date, replacing the
            // sobra date.
            ContentValues valuesPgFat = values;
            valuesPgFat.put("account__id", cardID.toString());
            valuesPgFat.put("date", cDtPg.getTimeInMillis());
            valuesPgFat.put("cost", 0);
            valuesPgFat.put("value", fatPayValue);
            payTrans = dao.create(valuesPgFat);

            // Only this card row is linked to fatID before the fatura is confirmed.
            dao.updateFat(payTrans, fatID);
            dao.confirmFat(fatID);

            dao.close();

            ContentValues valuesFat = new ContentValues();
            // The dt_pagamento stamp is the current time, not the payment date computed above.
            valuesFat.put("dt_pagamento", Calendar.getInstance().getTimeInMillis());
            mContext.getContentResolver().update(FinancasPessoaisContract.Fatura.CONTENT_URI, valuesFat, "_id = ?", new String[]{fatID.toString()});

        } catch (Exception e) {
            Log.e("ERRO PAY FAT", String.valueOf(e.getMessage()));
            payTrans = 0;
            if(dao != null && dao.getmDb() != null && dao.getmDb().isOpen()){
                // The legs written so far share the lote and the transfer flag: none stays behind.
                if(lote__id > 0) dao.deleteTransf(lote__id);
                dao.close();
            }
        }

        // Returns 0 when anything failed.
        return payTrans;
    }

    protected void onPostExecute(Long rowID){
        mCallback.onPay(rowID);
    }

    public Double getFatTotal() {
        return fatTotal;
    }

    public void setFatTotal(Double fatTotal) {
        this.fatTotal = fatTotal;
    }

    public void setPayValue(Double value) {
        this.payValue = value;
    }

    public void setSobra(double sobra) {
        this.sobra = sobra;
    }
}
