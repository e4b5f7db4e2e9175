/*
 * Adds card state to the account row holder: a limit, a date and a linked id, plus views for a
 * seek bar, two buttons and two images.
 */
package com.belnovan.android.viewholder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Calendar;

public class CardHolder extends ContaHolder {
	
	//Internal Values
	public double cardLimit;
	public Calendar fatDate;
	/**
	 * Boxed Long, so it can stay null, unlike the primitive limit.
	 */
	public Long idDebConta;

	//Controls
	public SeekBar bar_fatura_limit;
	public Button btn_faturas_last;
	public Button btn_aberta;
	public ImageView account_card;
	public ImageView fat_is_paied;

}
