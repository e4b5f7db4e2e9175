/*
 * Deletes transfers by row id in one transaction, calling deleteTransf for each id passed to
 * execute. The DAO must be a TransactionDao with an open database. Unlike AsyncDelete there is no
 * dialog, and onPostExecute closes the DAO before reporting sucess, fail or canceled.
 */
package com.belnovan.android.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.interfaces.IDao;
import com.belnovan.android.interfaces.ProgressCallBack;

public class AsyncDeleteTransf extends AsyncTask<Long, Integer, Boolean> {	

	private int inProgress;
    private String error;
    
    private final IDao dao;
    private final ProgressCallBack callBack;

    public AsyncDeleteTransf(Context context, IDao dao, ProgressCallBack callBack) {
        this.dao = dao;
        this.callBack = callBack;
    }

    @SuppressWarnings("finally")
	@Override
    protected Boolean doInBackground(Long... param) {
    	boolean retorno = false;
    	 
        if (param != null) {
            try {
            	dao.getmDb().beginTransaction();
        
            	// An empty id list commits an empty transaction and reports sucess.
            	int totalItens = param.length;
            	if ( totalItens > 0){
            		 for (int i = 0; i < param.length; i++ ) {
            			 deleteItem(i + 1, totalItens, param[i]);                     
            		 }          
                 }           
				
        		publishProgress(100);
        		// Reached only after every id was deleted; an exception, including a failed cast
        		// to TransactionDao, skips it so endTransaction rolls back earlier deletions.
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
     
    protected void deleteItem(int x, int totalItens, long rowID) throws Exception{
		inProgress += Math.floor(x * 100 / totalItens);
		publishProgress(inProgress);
		
		((TransactionDao)dao).deleteTransf(rowID);		
    }  

    @Override
    protected void onPostExecute(Boolean result) {    	
    	dao.close();
    	if (result) {
    		callBack.sucess();
    	} else {
    		// A null argument array leaves error null and reports canceled.
    		if (error != null) {
        		callBack.fail();
    			error = null;
    		}else{
    			callBack.canceled();
    		}
    	}
    }

}
