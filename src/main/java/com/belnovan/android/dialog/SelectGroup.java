/*
 * Shows a dialog whose spinner lists group names from the group DAO, with the ok and cancel
 * buttons public so the caller can attach listeners. The constructor opens the DAO, binds the name
 * column of fetchAll to the spinner through a cursor adapter, sets the title and closes the DAO in
 * finally; exceptions reach the caller.
 */
package com.belnovan.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.belnovan.android.dao.GroupDao;

import incomeincloud.android.activity.R;

public class SelectGroup extends Dialog {

	public Spinner mGroupSpinner;
	public Button mConfirm,mCancel;
	private final GroupDao mGroupDao;

	public SelectGroup(final Context context) throws Exception {
		super(context);

		setContentView(R.layout.dialog_select_group);

		mGroupDao=new GroupDao(this.getContext());
		try{

			mGroupDao.open();
			mGroupSpinner=(Spinner)findViewById(R.id.spinner_group);
			mConfirm=(Button)findViewById(R.id.ok);
			mCancel=(Button)findViewById(R.id.cancel);
			
			Cursor groupCursor = mGroupDao.fetchAll();		
			SimpleCursorAdapter adapter_group;
			adapter_group = new SimpleCursorAdapter(this.getContext(),
					android.R.layout.simple_spinner_item, groupCursor,
					new String[] { "name" }, 
					new int[] { android.R.id.text1 });
			adapter_group
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mGroupSpinner.setAdapter(adapter_group);


			setTitle(R.string.select_group);

		}finally{
			if(mGroupDao!=null) mGroupDao.close(); 
		}
	}
}
