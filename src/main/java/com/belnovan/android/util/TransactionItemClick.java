/*
 * Holds one optional listener that receives a transaction id and the clicked view; the setter
 * replaces any earlier listener, and the getter returns null until one is set.
 */
package com.belnovan.android.util;

import android.view.View;

public class TransactionItemClick {
	 
	  private OnTransactionItemClickListener _clickListener = null;
	 
	  public void setOnActionItemClickListener(OnTransactionItemClickListener listener) {
	   _clickListener = listener;
	  } 
	 
	  public OnTransactionItemClickListener getOnTransactionItemClickListener() {
	   return _clickListener;
	  } 
	  
	  public interface OnTransactionItemClickListener { 
		  public void onItemClick(Long id, View view);
	  }
	 }
