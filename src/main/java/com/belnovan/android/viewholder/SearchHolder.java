/*
 * Holds the color layout, date, group and value text views and the favorite toggle of one search
 * result row.
 */
package com.belnovan.android.viewholder;

import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SearchHolder {
	
	//Controls
	public RelativeLayout accountColor;
	public TextView date;
	public TextView group;
	public TextView value;
	public ToggleButton favorite;

}
