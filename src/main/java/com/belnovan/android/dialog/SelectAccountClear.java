/*
 * Lets the user choose an account or opt out of the account filter, holding the result in
 * idAccount. A checkbox switches between the two modes: while it is checked, idAccount is 0 and
 * the spinner is disabled; while it is unchecked, the spinner is enabled and its selected row id
 * becomes idAccount. Setup follows the plain account picker, opening the DAO and closing it in
 * finally.
 */
package com.belnovan.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.belnovan.android.dao.AccountDao;

import incomeincloud.android.activity.R;

public class SelectAccountClear extends Dialog {

	public Spinner mAccountSpinner;
	public Button mConfirm,mCancel;
	private final AccountDao mAccountDao;
	private CheckBox mIgnoreFilter;
	private long idAccount;

	public SelectAccountClear(final Context context) throws Exception {
		super(context);

		setContentView(R.layout.dialog_select_account_clear);

		mAccountDao=new AccountDao(this.getContext());
		try{

			mAccountDao.open();
			mAccountSpinner=(Spinner)findViewById(R.id.spinner_account);
			mIgnoreFilter=(CheckBox)findViewById(R.id.ignore_filter);
			mConfirm=(Button)findViewById(R.id.ok);
			mCancel=(Button)findViewById(R.id.cancel);
			
			Cursor accountCursor = mAccountDao.fetchAll(true);
			SimpleCursorAdapter adapter_account = new SimpleCursorAdapter(this.getContext(),
					android.R.layout.simple_spinner_item, accountCursor,
					new String[] { "name" }, 
					new int[] { android.R.id.text1 });
			
			adapter_account
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mAccountSpinner.setAdapter(adapter_account);

			setTitle(R.string.select_account);
			
			// The spinner starts disabled whatever the checkbox's initial state, and idAccount
			// stays 0 until the checkbox changes or a selection arrives while it is unchecked.
			mAccountSpinner.setEnabled(false);

			mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> adapter, View arg1,int position, long id ) {

					// Selections made while the filter is ignored are dropped, so idAccount keeps
					// 0 instead of taking the spinner row.
					if(!mIgnoreFilter.isChecked()){
						setIdAccount(id);
					}
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					// nothing
				}
			});
			
			mIgnoreFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

					if(isChecked){
						idAccount=0;
						mAccountSpinner.setEnabled(false);
					} else {
						// Unchecking copies the current selection at once rather than waiting for
						// the next selection event; for example, a spinner resting on row id 5
						// gives idAccount 5.
						idAccount=mAccountSpinner.getSelectedItemId();
						mAccountSpinner.setEnabled(true);
					}
				}
			});
		}finally{
			if(mAccountDao!=null) mAccountDao.close(); 
		}
	}

	/**
	 * @param idAccount the idAccount to set
	 */
	public void setIdAccount(long idAccount) {
		this.idAccount=idAccount;
	}

	/**
	 * @return the idAccount
	 */
	public long getIdAccount() {
		return idAccount;
	}
}
