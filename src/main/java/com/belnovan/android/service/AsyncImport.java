/*
 * Imports a BackupDomain tree of accounts, groups and transactions inside one SQLite transaction
 * while a horizontal ProgressDialog is shown. doInBackground opens AccountDao and hands its
 * database handle to GroupDao and TransactionDao, so every write joins the same transaction. It
 * then walks importAccounts, importGroups and importTransactions in that nesting. Any exception,
 * including the one thrown after the dialog's cancel button sets importCanceled, skips
 * setTransactionSuccessful, so endTransaction rolls back every insert. onPostExecute reports
 * success, failure or cancellation through ProgressCallBack.
 */
package com.belnovan.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;

import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.domain.AccountDomain;
import com.belnovan.android.domain.BackupDomain;
import com.belnovan.android.domain.GroupDomain;
import com.belnovan.android.domain.TransactionDomain;
import com.belnovan.android.interfaces.ProgressCallBack;

import incomeincloud.android.activity.R;

import java.util.Calendar;
import java.util.HashMap;

public class AsyncImport extends AsyncTask<String, Integer, Boolean> {

    private final Context context;
    private final ProgressDialog mProgressDialog;
    private final ProgressCallBack callBack;
    /**
     * Message of the exception that stopped the import; onPostExecute uses it to tell failure from
     * cancellation.
     */
    private String error;
    private final BackupDomain domain;
    /**
     * Running progress percentage, shared by doInBackground and importAccounts.
     */
    private int inProgress ;
    /**
     * Lote ids of transfer rows already imported for the current account; importAccounts replaces
     * it with an empty map at the start of each account.
     */
    private HashMap<Long, Integer> transfRepitidas = new HashMap<Long, Integer>();
    /**
     * Set on the UI thread by the cancel button and checked by the background loops before each
     * account, group and transaction.
     */
    private Boolean importCanceled = false;

    @SuppressWarnings("deprecation")
    public AsyncImport(Context context, BackupDomain domain, ProgressCallBack callback) {
        this.context = context;
        this.domain = domain;
        // The dialog is built and shown in the constructor, so the task has to be constructed on
        // the UI thread.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(context.getString(R.string.importing));
        // The back key cannot dismiss the dialog; only the cancel button ends it, and that button
        // also sets importCanceled.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        importCanceled = true;
                        dialog.cancel();
                    }
                });
        mProgressDialog.show();

        this.callBack = callback;
    }

    @Override
    protected Boolean doInBackground(String... param) {
        Boolean retorno = false;

        AccountDao accountDao = new AccountDao(context);
        accountDao.open();
        try {
            // Everything written from here on stays uncommitted until setTransactionSuccessful is
            // reached.
            accountDao.getmDb().beginTransaction();
            GroupDao groupDao = new GroupDao(context);
            groupDao.setmDb(accountDao.getmDb());

            TransactionDao transactionDao = new TransactionDao(context);
            transactionDao.setmDb(accountDao.getmDb());

            // Today's midnight in the default time zone is stamped as date_created on every
            // imported transaction.
            Calendar dateCreated = Calendar.getInstance();
            dateCreated.set(Calendar.HOUR, dateCreated.getMinimum(Calendar.HOUR));
            dateCreated.set(Calendar.HOUR_OF_DAY, dateCreated.getMinimum(Calendar.HOUR_OF_DAY));
            dateCreated.set(Calendar.MINUTE, dateCreated.getMinimum(Calendar.MINUTE));
            dateCreated.set(Calendar.SECOND, dateCreated.getMinimum(Calendar.SECOND));
            dateCreated.set(Calendar.MILLISECOND, dateCreated.getMinimum(Calendar.MILLISECOND));
            long date_created = dateCreated.getTimeInMillis();

            // Progress starts at 10. When there are accounts, 30 more points are added before the
            // per-account steps, and 100 is published at the end either way.
            inProgress = 10;
            publishProgress(inProgress);

            if(domain.getAccounts().size() > 0) {
                inProgress = inProgress + 30;
                importAccounts(accountDao, groupDao, transactionDao, date_created);
            }

            publishProgress(100);
            accountDao.getmDb().setTransactionSuccessful();
            retorno = true;
        }
        catch(Exception e){
            error = e.getMessage();
        }
        finally{
            if(accountDao != null) {
                accountDao.getmDb().endTransaction();
                accountDao.close();
            }
        }

        return retorno;
    }

    protected void importAccounts(AccountDao accountDao, GroupDao groupDao, TransactionDao transactionDao, long date_created) throws Exception {
        for(AccountDomain account : domain.getAccounts()){
            // Because the map is fresh per account, a lote already seen under an earlier account
            // is imported again here.
            transfRepitidas = new HashMap<Long, Integer>();
            if(importCanceled){
                throw new Exception(context.getString(R.string.import_canceled));
            }

            // Each account adds the current value divided by the account count, using integer
            // division. Example with 2 accounts starting from 40: 40 + 20 = 60, then 60 + 30 = 90.
            inProgress = inProgress + (inProgress / domain.getAccounts().size());
            publishProgress(inProgress);

            Long idAccount = accountDao.create(account.getName(), account.getColor());
            if(account.getGroups().size() > 0){
                importGroups(groupDao, transactionDao, date_created, account, idAccount);
            }
        }
    }

    protected void importGroups(GroupDao groupDao, TransactionDao transactionDao, long date_created, AccountDomain account, Long idAccount) throws Exception {
        for(GroupDomain group : account.getGroups()){
            if(importCanceled){
                throw new Exception(context.getString(R.string.import_canceled));
            }

            Long idGroup = null;

            // A blank name, or the name equal to R.string.default_group, leaves idGroup null,
            // which importTransactions treats as a transfer. Any other name reuses the group row
            // found by that name or creates one.
            if(group.getName() != null && !group.getName().trim().equals("") && !group.getName().equals(context.getString(R.string.default_group))){
                Cursor fetch = groupDao.fetch(group.getName());
                if(fetch != null && fetch.getCount() > 0){
                    idGroup = fetch.getLong(fetch.getColumnIndex("_id"));
                }
                else{
                    idGroup = groupDao.create(group.getName());
                }
                if(fetch != null) fetch.close();
            }

            if(group.getTransactions().size() > 0){
                importTransactions(transactionDao, date_created, idAccount, group, idGroup);
            }
        }
    }

    protected void importTransactions(TransactionDao transactionDao, long date_created, Long idAccount, GroupDomain group, Long idGroup) throws Exception {
        for(TransactionDomain transaction : group.getTransactions()){
            if(importCanceled){
                throw new Exception(context.getString(R.string.import_canceled));
            }

            int cost = 0;
            // Negative values are stored as positive amounts with cost = 1. Example: -25.0 becomes
            // value 25.0 with cost 1, while 25.0 keeps cost 0. The domain object itself is
            // changed.
            if(transaction.getValue() < 0){
                cost = 1;
                transaction.setValue(transaction.getValue() * -1);
            }
            String idGroupString = null;
            if(idGroup != null){
                idGroupString = idGroup.toString();
            }
            int isTransf = 0;
            // A null or zero group id marks the row as a transfer.
            if(idGroupString == null || idGroup == null || idGroup == 0L){
                isTransf = 1;
            }

            // Transfers appear once per side; import each batch only once per account
            if(isTransf == 1){
                if(transfRepitidas.containsKey(transaction.getLoteID())){
                    continue;
                }
                transfRepitidas.put(transaction.getLoteID(), 1);
            }

            // The date and confirm strings are parsed here. A non-numeric value throws, which
            // aborts and rolls back the whole import.
            transactionDao.create(transaction.getDesc(), idGroupString, Long.parseLong(transaction.getDate()), cost, transaction.getValue(), idAccount.toString(), Integer.parseInt(transaction.getConfirm()), date_created, transaction.getLoteID(), isTransf, 0);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mProgressDialog.hide();

        // Success comes first. A recorded error counts as a failure only when the user did not
        // cancel, and every other case is reported as canceled.
        if(result) {
            callBack.sucess();
        } else if (error != null && !importCanceled){
            callBack.fail();
            error = null;
        } else {
            callBack.canceled();
        }

        // The dialog is hidden before the callback runs and dismissed only afterwards.
        mProgressDialog.dismiss();
    }
}
