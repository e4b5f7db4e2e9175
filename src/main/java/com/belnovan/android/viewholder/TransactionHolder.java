/*
 * Pairs a transaction row's id, position and three flags with the views that show it. The flags
 * sit beside the icon views valueIni, parcela and transf.
 */
package com.belnovan.android.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class TransactionHolder {

	//Internal Values
	public long rowID;
	/**
	 * Primitive int, so it defaults to zero rather than null, unlike the Integer position in
	 * ContaHolder.
	 */
	public int position;
	public boolean isValorIni;
	public boolean isParcelada;
	public boolean isTransf;
	
	//Controls
	public View accountColor;
	
	public TextView date;
	public TextView desc;
	public TextView value;
	public TextView group;
	
	public ImageView notify;
	public ImageView quickAction;
	public ImageView favorite;
	
	public CheckBox confirm;
	public ImageView valueIni;
	public ImageView parcela;
	public ImageView transf;
	public ImageView fat;
	
	public TextView dateVenc;
	public TextView dateTotal;
	
}
