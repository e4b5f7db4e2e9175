/*
 * Loads a filtered list of transactions in the background, turns each row into a JSON object and
 * delivers the array to a callback on the UI thread. The account, group, date range, search text
 * and filter dialog are set through setters before execute. doInBackground reads these fields and
 * ignores its own arguments.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.database.Cursor;

import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.FilterDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncGetTransactions extends AsyncsTansactions {

    public interface CallbackTransactions {
        void onFinish(JSONArray data);
    }

    private final CallbackTransactions mCallback;
    private final Context mContext;

    public AsyncGetTransactions(Context c, CallbackTransactions callback) {
        super();
        mContext = c;
        mCallback = callback;
    }

    @Override
    protected JSONArray doInBackground(String... arg) {
        TransactionDao dao = new TransactionDao(mContext);
        if (dao.getmDb() == null || !dao.getmDb().isOpen()) {
            dao.open();
        }
        // dialogFilter must be set before execute, because getFilters is called on it here.
        Cursor transacao = dao.fetchAll(idAccount, searchIdGroup, searchDateStart, searchDateEnd,
                search, dialogFilter.getFilters());
        JSONArray datas = new JSONArray();

        if (transacao != null) {
            try {
                // For an empty cursor, moveToFirst is false and the following moveToNext also
                // returns false, so the array stays empty.
                if (transacao.moveToFirst()) {
                    datas.put(cursorToJSONObject(transacao));
                }

                while (transacao.moveToNext()) {
                    datas.put(cursorToJSONObject(transacao));
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            transacao.close();
        }
        dao.close();
        return datas;
    }

    @Override
    protected void onPostExecute(JSONArray data) {
        mCallback.onFinish(data);
    }

    /**
     * These values are passed unchanged to fetchAll, and any left unset stay null.
     */
    private Long idAccount;
    private Long searchIdGroup;
    private Long searchDateStart;
    private Long searchDateEnd;
    private String search;
    private FilterDialog dialogFilter;

    public void setIdAccount(Long idAccount) {
        this.idAccount = idAccount;
    }

    public void setSearchIdGroup(Long searchIdGroup) {
        this.searchIdGroup = searchIdGroup;
    }

    public void setSearchDateStart(Long searchDateStart) {
        this.searchDateStart = searchDateStart;
    }

    public void setSearchDateEnd(Long searchDateEnd) {
        this.searchDateEnd = searchDateEnd;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setDialogFilter(FilterDialog dialogFilter) {
        this.dialogFilter = dialogFilter;
    }
}
