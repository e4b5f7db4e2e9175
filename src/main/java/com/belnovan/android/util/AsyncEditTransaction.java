/*
 * Saves an edited transaction on a background thread and returns its _id to a CallbackAsyncTransac
 * on the UI thread. Only the first ContentValues of the first list passed to execute is used. The
 * setters must be called before execute. The replic flags copy the value, category or account to
 * the transactions of the same lote. setIsFat links the transaction to its invoice.
 * setAlreadyNotify suppresses the reminder alarm, which is scheduled only when isFat is false.
 */
package com.belnovan.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;

import java.util.ArrayList;
import java.util.Calendar;

public class AsyncEditTransaction extends AsyncTask<ArrayList<ContentValues>, Void, Long> {
		
	  private final Context mContext;
	  private final AsyncTransaction.CallbackAsyncTransac mCallback;
	  private boolean mIsNotify;
	  private boolean isFat;
	  private boolean replicCategory;
	  private boolean replicValue;
	  private boolean replicCapital;
	  
	  public void setReplicCategoryLote (boolean replic) {
		  this.replicCategory = replic;
	  }
	  
	  public void setReplicValueLote (boolean replic) {
		  this.replicValue = replic;
	  }
	  
	  public void setReplicCapitalLote (boolean replic) {
		  this.replicCapital = replic;
	  }
	  
	  public void setIsFat(boolean fat) {
		  this.isFat = fat;	// Indica se for transação de fatura
	  }
	  
	  public AsyncEditTransaction(Context context, AsyncTransaction.CallbackAsyncTransac callback) {
		    mContext = context;
		    mCallback = callback;
	  }

	  @Override
	  protected Long doInBackground(ArrayList<ContentValues>... contents) {
		  // The content must carry _id; the flags decide which of lote__id, value, is_transf,
		  // group__id, account__id and date are also read.
		  ContentValues content = contents[0].get(0);
		  TransactionDao dao = new TransactionDao(mContext);
		  dao.open();
		  
		  dao.update(content);
		  
		  /*
		   * Atualiza todas transações do lote.
		   * Data e descrição não são replicadas!
		   */
		  if (replicCategory || replicValue || replicCapital) {
			  
			LoteDao daoLote = new LoteDao(mContext);
		    daoLote.setmDb(dao.getmDb());
		    
		    // An is_transf of 1 is passed as true, and any other value is passed as false.
		    if (replicValue)
		    	dao.updateLoteValue(content.getAsLong("lote__id"), 
		    			content.getAsDouble("value"),
		    			(content.getAsInteger("is_transf") == 1 ? true : false));
		    	
		    	
		    if (replicCategory)
		    	dao.updateLoteCategory(content.getAsLong("lote__id"), 
		    			content.getAsString("group__id"));
		    
		    if (replicCapital)
		    	dao.updateLoteCapital(content.getAsLong("lote__id"), 
		    			content.getAsString("account__id"));
		  }
		  
		  if (isFat) {
			  
			  FaturaDao daoFat = new FaturaDao(mContext);
		      daoFat.setConnDb(dao.getmDb());
		      
		      // Gerando fatura ID da transação
			  Calendar fatFechamento = daoFat.calcFatFechamento(content.getAsLong("account__id"), 
					  content.getAsLong("date"));
				
			  dao.close();
			  
				// Verifica se fatura existe
		      long faturaID = daoFat.getFatId(content.getAsLong("account__id"), fatFechamento);
			  // The closing date is derived from the account and the transaction date; an id of 0
			  // or less means no invoice matched, and the transaction's invoice link is left
			  // unchanged.
			  if (faturaID > 0) {
				  
		    	  dao.open();
		    	  dao.updateFat(content.getAsLong("_id"), faturaID);
		    	  dao.close();
		      }
				
		  }

		  else if (!mIsNotify)
			  AlarmUtil.setAlarmNotify(mContext, 
					  content.getAsLong("date"), 
					  content.getAsLong("_id"));
		  
		  // Closes the connection on the paths that left it open; a closed one is left as is.
		  dao.close();
		  // The id returned is the one taken from the input content, not one read back from the
		  // database.
		  return content.getAsLong("_id");
	  }

	  @Override
	  protected void onPostExecute(Long id) {
		  mCallback.onFinish(id);
	  }
	  
	  public void setAlreadyNotify(boolean val) {
		  mIsNotify = val;
	  }
}
