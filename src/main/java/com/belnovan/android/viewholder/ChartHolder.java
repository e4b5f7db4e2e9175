/*
 * Groups the views of one chart row and keeps no other state; each field is public and assigned by
 * the caller.
 */
package com.belnovan.android.viewholder;

import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ChartHolder {

	//Controls
	public TextView name;
	
	public TextView current_value;
	public TextView of;
	public TextView projected_value;
	
	public TextView percent;
	public SeekBar percentBar;
	
	public TextView cost_income;
	public RelativeLayout projected;
	
}
