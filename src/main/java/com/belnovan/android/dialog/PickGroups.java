/*
 * Builds a multi-choice dialog listing every group row, keeps one checked flag per row, and turns
 * the flags back into row ids on request. create loads names and ids from the group DAO into
 * parallel structures indexed by cursor position, fills every flag with defaultChecked, and wires
 * the item listener to update those flags. The caller sets the default before create, reacts to ok
 * or cancel through the callback, and then reads getGroupsChecked.
 */
package com.belnovan.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.interfaces.PickDialogCallBack;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PickGroups {

	private final Context context;
	private AlertDialog dialog;
	private GroupDao mGroupDao;
	private boolean[] groupsChecked;
	private String[] groupsName;
	private ArrayList<Long> groupsRowID;
	private Boolean defaultChecked=true;
	
	public PickGroups(final Context context) {
		super();
		this.context = context;
	}
	
	public AlertDialog create(final PickDialogCallBack callback){

		try {

			// Any exception while loading is printed and swallowed, and the finally block closes
			// the DAO whether or not loading succeeded.
			mGroupDao = new GroupDao(context);
			mGroupDao.open();			
			Cursor cursor = mGroupDao.fetchAll();

			if (cursor!=null) {

				if (cursor.getCount()>0) {

					groupsRowID = new ArrayList<Long>();
					groupsName = new String[cursor.getCount()];
					groupsChecked = new boolean[cursor.getCount()];

					// Flags start from the default, so setDefaultChecked only takes effect if it
					// is called before create.
					Arrays.fill(groupsChecked, getDefaultChecked().booleanValue());
					
					while (cursor.moveToNext()) {
						groupsName[cursor.getPosition()] =  cursor.getString(cursor.getColumnIndex("name"));
						// Positions rise from 0, so inserting at the position appends and keeps
						// each id aligned with the same index in groupsName.
						groupsRowID.add(cursor.getPosition(), cursor.getLong(cursor.getColumnIndex("_id")));
					}
				}
				cursor.close();
			}

		} catch(Exception e){
			e.printStackTrace();
		}finally{
			if(mGroupDao!=null)mGroupDao.close();
		}

		return dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.groups)
		.setMultiChoiceItems(groupsName, groupsChecked,  
				new DialogInterface.OnMultiChoiceClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int whichButton,  
					boolean isChecked) {  
				// whichButton is the item index, which matches the cursor position, so this flag
				// lines up with groupsRowID when getGroupsChecked reads it.
				groupsChecked[whichButton] = isChecked;  
			}  
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				callback.ok();
			}  
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				callback.cancel();
			}  
		})
		.create();

	}

	/**
	 * Returns the row ids whose flag is true, in cursor order; e.g. flags {true,false,true} over
	 * ids {4,7,9} give [4,9]; with no groups loaded the list is empty.
	 */
	public ArrayList<Long> getGroupsChecked() {

		ArrayList<Long> groups = new ArrayList<Long>();

		if (groupsChecked != null) for(int i=0; i < groupsChecked.length ; i++) {
			if(groupsChecked[i] == true) groups.add(groupsRowID.get(i));
		}

		return groups;
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	public void setDefaultChecked(Boolean defaultChecked) {
		this.defaultChecked = defaultChecked;
	}

	public Boolean getDefaultChecked() {
		return defaultChecked;
	}

}
