package com.belnovan.android.cursor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belnovan.android.util.DateGMT;

import java.util.Calendar;

/**
 * Bill navigation over a cursor of faturas: each row and dropdown row shows the bill's due month
 * and year (dt_vencimento, a date in milliseconds), for example "March / 2014", in the first view
 * of "to".
 */
public class FaturaNavAdapter extends SimpleCursorAdapter {

	/**
	 * No auto-requery: the cursor belongs to a loader, which reloads it and swaps it in.
	 */
	public FaturaNavAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Calendar dtVencimento = Calendar.getInstance();
		dtVencimento.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dt_vencimento")));

		TextView month = (TextView) view.findViewById(mTo[0]);
		month.setText(DateGMT.dateDisplay(dtVencimento, "MMMM / yyyy"));
	}
}
