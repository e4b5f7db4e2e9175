/*
 * A plain Dialog that inflates dialog_filter in its constructor, relabels the OK button with the
 * filter text and exposes it and Cancel as public fields. The four checkboxes for paid, unpaid,
 * received and not-received items are gathered in a FilterDialogHolder returned by getFilters. No
 * click handling is set here; callers attach listeners to mFilter and mCancel.
 */
package com.belnovan.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;

import com.belnovan.android.viewholder.FilterDialogHolder;

import incomeincloud.android.activity.R;

public class FilterDialog extends Dialog {
	
	public  Button mCancel, mFilter; 
	/**
	 * Final and created with the dialog; the constructor fills its checkbox fields, so getFilters
	 * returns those same views.
	 */
	private final FilterDialogHolder filters = new FilterDialogHolder();

	@SuppressWarnings("deprecation")
	public FilterDialog(Context context) {
		super(context);
		
		setContentView(R.layout.dialog_filter);
		
		this.mFilter = (Button)findViewById(R.id.ok);
		this.mFilter.setText(context.getString(R.string.menu_filter));
		this.mCancel = (Button)findViewById(R.id.cancel);
		this.filters.mFilterNaoPagos = (CheckBox)findViewById(R.id.filter_nao_pagos);
        this.filters.mFilterPagos = (CheckBox)findViewById(R.id.filter_pagos);
        this.filters.mFilterNaoRecebidos = (CheckBox)findViewById(R.id.filter_nao_recebidos);
        this.filters.mFilterRecebidos = (CheckBox)findViewById(R.id.filter_recebidos);
	}
	
	public FilterDialogHolder getFilters(){
		return filters;
	}
}
