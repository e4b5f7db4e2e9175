/*
 * Contract for a transaction list screen: context menu, activity result and click handlers in
 * Activity-style signatures, plus no-argument setTotal and fillData hooks the implementer calls to
 * refresh.
 */
package com.belnovan.android.interfaces;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public interface TransactionList {

	void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	void onContextItemSelected(MenuItem item);
	void onButtonAddTransactionClick(View view);
	void onActivityResult(int requestCode, int resultCode, Intent intent);
	
	void onToggleConfirmClick(View view);	
	void onToggleFavoriteClick(View view);
	void onLayoutToggleConfirmClick(View view);
	void onLayoutToggleFavoriteClick(View view);
	
	void setTotal();
	void fillData();
}
