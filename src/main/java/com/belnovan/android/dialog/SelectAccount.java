/*
 * Shows a dialog whose spinner lists account names from the account DAO, with the ok and cancel
 * buttons left public so the caller can attach listeners. The constructor opens the DAO, binds the
 * name column of fetchAll(true) to the spinner through a cursor adapter, sets the title and closes
 * the DAO in finally; any exception reaches the caller.
 */
package com.belnovan.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.belnovan.android.dao.AccountDao;

import incomeincloud.android.activity.R;

public class SelectAccount extends Dialog {

	public Spinner mAccountSpinner;
	public Button mConfirm,mCancel;
	private final AccountDao mAccountDao;

	public SelectAccount(final Context context) throws Exception {
		super(context);

		setContentView(R.layout.dialog_select_account);

		mAccountDao=new AccountDao(this.getContext());
		try{

			mAccountDao.open();
			mAccountSpinner=(Spinner)findViewById(R.id.spinner_account);
			mConfirm=(Button)findViewById(R.id.ok);
			mCancel=(Button)findViewById(R.id.cancel);
			
			Cursor accountCursor = mAccountDao.fetchAll(true);
			SimpleCursorAdapter adapter_account;
			adapter_account = new SimpleCursorAdapter(this.getContext(),
					android.R.layout.simple_spinner_item, accountCursor,
					new String[] { "name" }, 
					new int[] { android.R.id.text1 });
			adapter_account
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mAccountSpinner.setAdapter(adapter_account);


			setTitle(R.string.select_account);

		}finally{
			if(mAccountDao!=null) mAccountDao.close(); 
		}
	}
}
