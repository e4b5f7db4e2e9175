/*
 * Base row holder pairing a row id and list position with the views of an account row;
 * AccountHolder and CardHolder extend it.
 */
package com.belnovan.android.viewholder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContaHolder {

	//Internal Values
	public long rowID;
	/**
	 * Boxed Integer, so it stays null until a position is set, while rowID defaults to zero.
	 */
	public Integer position;

	//Controls
	public TextView name;
	public TextView labelFatDate;
	public TextView lastFatTotal;
	public TextView fatLimit;
	public TextView totalFat;
	public TextView totalDisponivel;
	public ImageView quickAction;
	public ProgressBar loadTotal;
	public RelativeLayout account_color;

}
