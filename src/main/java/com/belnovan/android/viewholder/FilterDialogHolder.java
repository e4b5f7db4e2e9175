/*
 * Wraps four check boxes of a filter dialog and gives read, toggle and set methods for each. The
 * four public check box fields must be assigned before any method runs, or the call throws
 * NullPointerException.
 */
package com.belnovan.android.viewholder;

import android.widget.CheckBox;

public class FilterDialogHolder {
	
	//Controls
	public CheckBox mFilterPagos;
	public CheckBox mFilterNaoPagos;
	public CheckBox mFilterRecebidos;
	public CheckBox mFilterNaoRecebidos;
	
	//Get Values Methods
	public Boolean isFilterPagos(){
		// The primitive isChecked result is autoboxed, so callers always get a non-null Boolean.
		return mFilterPagos.isChecked();
	}
	public Boolean isFilterNaoPagos(){
		return mFilterNaoPagos.isChecked();
	}
	public Boolean isFilterRecebidos(){
		return mFilterRecebidos.isChecked();
	}
	public Boolean isFilterNaoRecebidos(){
		return mFilterNaoRecebidos.isChecked();
	}
	
	//Toogle Values
	public void toogleFilterPagos(){
		// Reads and then writes the current state, so each call flips it. setChecked also notifies
		// any change listener on the box.
		mFilterPagos.setChecked(!mFilterPagos.isChecked());
	}
	public void toogleFilterNaoPagos(){
		mFilterNaoPagos.setChecked(!mFilterNaoPagos.isChecked());
	}
	public void toogleFilterRecebidos(){
		mFilterRecebidos.setChecked(!mFilterRecebidos.isChecked());
	}
	public void toogleFilterNaoRecebidos(){
		mFilterNaoRecebidos.setChecked(!mFilterNaoRecebidos.isChecked());
	}
	
	//Set Values
	public void setFilterPagos(Boolean check){
		// The Boolean is unboxed for setChecked, so passing null throws NullPointerException.
		mFilterPagos.setChecked(check);
	}
	public void setFilterNaoPagos(Boolean check){
		mFilterNaoPagos.setChecked(check);
	}
	public void setFilterRecebidos(Boolean check){
		mFilterRecebidos.setChecked(check);
	}
	public void setFilterNaoRecebidos(Boolean check){
		mFilterNaoRecebidos.setChecked(check);
	}

}
