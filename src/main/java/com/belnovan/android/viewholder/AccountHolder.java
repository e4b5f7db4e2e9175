/*
 * Extends the account row holder with two text views for current and projected totals.
 */
package com.belnovan.android.viewholder;

import android.widget.TextView;

public class AccountHolder extends ContaHolder {

	//Controls
	public TextView totalAtual;
	public TextView totalProjetado;

}
