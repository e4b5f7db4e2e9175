/*
 * Holds the color layout and name view of one report row.
 */
package com.belnovan.android.viewholder;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReportHolder {
	
	//Controls
	public RelativeLayout account_color;
	public TextView name;

}
