package com.belnovan.android.cursor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Category spinner over a cursor of groups: each row and dropdown row shows the category name in
 * the first view of "to", whatever the "from" columns are (callers list "_id" first).
 */
public class SpinnerGroupAdapter extends SimpleCursorAdapter {

	/**
	 * No auto-requery: the cursor belongs to a loader, which reloads it and swaps it in.
	 */
	public SpinnerGroupAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(mTo[0]);
		name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
	}
}
