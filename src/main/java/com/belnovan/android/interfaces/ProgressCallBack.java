/*
 * Receives the end state of AsyncDelete and AsyncDeleteTransf: sucess, fail or canceled.
 */
package com.belnovan.android.interfaces;

public interface ProgressCallBack {
	void sucess();	
	void fail();
	void canceled();
}
