/*
 * Shows a titled menu of four report buttons under a dark AppCompat theme, with both labels set in
 * one condensed typeface. onAttach stores the host activity, both for font assets and as the
 * Callbacks listener. Each button dismisses the dialog and then calls its matching Callbacks
 * method, so the host decides what each report opens.
 */
package com.belnovan.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovan.android.util.Fonts;

import incomeincloud.android.activity.R;

public class DialogReports extends DialogFragment{	
	private AlertDialog.Builder mBuilder;
	/**
	 * Kept from onAttach and used only to reach the assets for the typeface.
	 */
	private Activity mContext;
	
	/**
	 * Contract the host activity must implement; each method belongs to exactly one of the four
	 * buttons.
	 */
	public interface Callbacks {
        public void onReportMonthIn();
        public void onReportMonthOut();
        public void onReportCategoryOut();
        public void onReportCategoryIn();
    }
	private Callbacks mListener;
	// Methods
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		mContext = activity;
		try {
			// A host lacking Callbacks makes attaching fail with a ClassCastException naming the
			// activity.
			mListener = (Callbacks) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement Dialogs");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		LinearLayout viewInflated = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_report, null);	
		mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.support.v7.appcompat.R.style.Theme_AppCompat));
		mBuilder.setView(viewInflated);  
		
		// The typeface is fetched once and shared by both labels.
		Typeface fnt = Fonts.getInstance().getRobotoCondensed(mContext.getAssets());
		TextView labelCh = (TextView)viewInflated.findViewById(R.id.label_chart);
		labelCh.setTypeface(fnt);
		
		TextView labelCat = (TextView)viewInflated.findViewById(R.id.label_chart_category);
		labelCat.setTypeface(fnt);
		
		Button reportsIncome = (Button)viewInflated.findViewById(R.id.reports_income);
		reportsIncome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In each of the four handlers the dialog is dismissed first, and only then is the
				// host called.
				getDialog().dismiss();
				mListener.onReportMonthIn();
			}
		});
		
		Button reportsCost = (Button)viewInflated.findViewById(R.id.reports_cost);
		reportsCost.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				mListener.onReportMonthOut();
			}
		});
		
		Button reportsCategoryCost = (Button)viewInflated.findViewById(R.id.reports_category_cost);
		reportsCategoryCost.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				mListener.onReportCategoryOut();
			}
		});
		
		Button reportsCategoryIncome = (Button)viewInflated.findViewById(R.id.reports_category_income);
		reportsCategoryIncome.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				mListener.onReportCategoryIn();
			}
		});	
		
		// The icon and title are added by the builder above the custom view.
		mBuilder.setIcon(R.drawable.ic_nav_report);
		mBuilder.setTitle(getString(R.string.menu_reports));
		return mBuilder.create();		
	}
}
