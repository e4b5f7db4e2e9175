/*
 * Deletes a list of rows in one database transaction while a horizontal progress dialog shows how
 * far it has got. The constructor shows the dialog at once, so it must run where dialogs can be
 * shown. The dialog's cancel button sets a flag that the next deleteItem turns into an exception,
 * which rolls back every deletion made so far. The caller owns the DAO and must have its database
 * open, since this task neither opens nor closes it. onPostExecute maps the outcome onto
 * ProgressCallBack.
 */
package com.belnovan.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.belnovan.android.interfaces.IDao;
import com.belnovan.android.interfaces.ProgressCallBack;

import incomeincloud.android.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncDelete extends AsyncTask<JSONArray, Integer, Boolean> {	
	private Boolean deleteCanceled = false;
	private final Context context;
	private final ProgressDialog mProgressDialog;
	
	private int inProgress;
    private String error;
    
    private final IDao dao;
    private final ProgressCallBack callBack;

    public AsyncDelete(Context context, IDao dao, ProgressCallBack callBack) {
        this.context = context;
        this.dao = dao;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(context.getString(R.string.delete_all));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteCanceled = true;
						dialog.cancel();
					}
				});
        
        mProgressDialog.show();        

        this.callBack = callBack;
    }

    @SuppressWarnings("finally")
	@Override
    protected Boolean doInBackground(JSONArray... param) {
    	boolean retorno = false;
    	 
    	JSONArray itens = param[0];
        if (itens != null) {
            try {
            	dao.getmDb().beginTransaction();
        
            	int totalItens = itens.length();
            	if ( totalItens > 0){
            		 // Each element must be an object with a long "_id"; a missing key throws and
            		 // nothing is committed.
            		 for (int i = 0; i < itens.length(); i++ ) {
            			 deleteItem(i + 1, totalItens, itens.getJSONObject(i));                     
            		 }          
                 }           
				
        		publishProgress(100);
        		// Reached only when every item was deleted; without it endTransaction discards all
        		// deletions.
        		dao.getmDb().setTransactionSuccessful();
        		retorno = true;
            } catch (Exception e) {
            	error = e.getMessage();
			} finally {
				dao.getmDb().endTransaction();
			}
        }else{
        	retorno = false;
        }
        return retorno;
    }
     
    protected void deleteItem(int x, int totalItens, JSONObject jsonObject) throws Exception{
		Long rowId = jsonObject.getLong("_id");

		// The share of items done so far; with 4 items it shows 25, 50, 75, 100.
		inProgress = x * 100 / totalItens;
		publishProgress(inProgress);

		if (deleteCanceled) {
			throw new Exception(context.getString(R.string.delete_canceled));					
		}else{
			dao.delete(rowId);
		}
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	mProgressDialog.hide();
    	if (result) {
    		callBack.sucess();
    	} else {
    		// Reports fail only for an error with a message when the user did not cancel; every
    		// other false result, including a null array, reports canceled.
    		if (error != null && !deleteCanceled) {
        		callBack.fail();
    			error = null;
    		}else{
    			callBack.canceled();
    		}
    	}
    	mProgressDialog.dismiss();
    }

}
