/*
 * Builds a multi-choice account picker from AccountDao rows, each entry starting with the
 * defaultChecked state. create reads names and row ids into position-indexed arrays, closes the
 * cursor and DAO, and wires OK and Cancel to the PickDialogCallBack. Because the checked flags
 * stay in a field, getAccountsChecked after create returns the row ids the user left ticked.
 */
package com.belnovan.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.interfaces.PickDialogCallBack;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PickAccounts{
	private AlertDialog dialog;
	private final Context context;
	private String[] accountsName; 
	private boolean[] accountsChecked; 
	private ArrayList<Long> accountsRowID; 
	private AccountDao mAccountDao;
	/**
	 * Read only inside create, so setDefaultChecked affects a dialog only when it is called first.
	 */
	private Boolean defaultChecked = true;
	
	public PickAccounts(Context context){
		this.context = context;
	}
		
	public AlertDialog create(final PickDialogCallBack callback, boolean withCard) {	
		Cursor mCursor = null;
		try {
			mAccountDao = new AccountDao(this.context);
			mAccountDao.open();
			mCursor = mAccountDao.fetchAll(withCard);
			
			// With a null or empty cursor the arrays keep their previous values, null on a first
			// call, and getAccountsChecked then returns an empty list.
			if(mCursor != null && mCursor.getCount() > 0){
				accountsRowID = new ArrayList<Long>();
				accountsName = new String[mCursor.getCount()]; 
				accountsChecked = new boolean[mCursor.getCount()]; 
				Arrays.fill(accountsChecked, this.getDefaultChecked());
				while (mCursor.moveToNext()) {
		        	accountsName[mCursor.getPosition()] = mCursor.getString(mCursor.getColumnIndex("name"));
		        	// Adding at the cursor position keeps ids aligned with names: entry i in both
		        	// is the same account.
		        	accountsRowID.add(mCursor.getPosition(), mCursor.getLong(mCursor.getColumnIndex("_id")));
		        }
			}		
		}catch (Exception e) {
			// Errors are only printed; the dialog is still built from whatever the arrays hold.
			e.printStackTrace();
		}finally{
			// The cursor and the DAO are closed on every path, even when the query or a read throws.
			if(mCursor != null)mCursor.close();
			if(mAccountDao != null)mAccountDao.close();
		}
		
		return dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.accounts)
				.setMultiChoiceItems(accountsName, accountsChecked, new DialogInterface.OnMultiChoiceClickListener() {				          
				            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				            	// Writes into the same array handed to the builder, so
				            	// getAccountsChecked sees each toggle.
				            	accountsChecked[whichButton] = isChecked;
				            }
				        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int whichButton) {
				        	  // The callback carries no data; the caller reads getAccountsChecked
				        	  // for the selection.
				        	  callback.ok(); 
				          }
				        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int whichButton) {
				        	  callback.cancel();
				          }
				        }).create();
	}

	public ArrayList<Long> getAccountsChecked(){
		ArrayList<Long> accounts = new ArrayList<Long>();
		// Maps checked positions to row ids; flags {true, false, true} with ids {4, 9, 12} return
		// [4, 12].
		if (accountsChecked != null) for (int i = 0; i < accountsChecked.length; i++){
			if (accountsChecked[i]) {
				accounts.add(accountsRowID.get(i));
			}
		}		
		return accounts;
	}

	public AlertDialog getDialog(){
		return dialog;
	}

	public void setDefaultChecked(Boolean defaultChecked){
		this.defaultChecked = defaultChecked;
	}
	public Boolean getDefaultChecked(){
		return defaultChecked;
	}
}
