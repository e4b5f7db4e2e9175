/*
 * Callback with two no-argument outcomes, ok and cancel.
 */
package com.belnovan.android.interfaces;

public interface PickDialogCallBack {
	void ok();	
	void cancel();
}
