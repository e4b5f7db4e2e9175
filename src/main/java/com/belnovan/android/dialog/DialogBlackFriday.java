/*
 * Shows a one-button promotional dialog built from the dialog_blackfriday layout, with two labels
 * and the button set in Roboto typefaces from the Fonts singleton. onAttach must run before the
 * button is clicked, because it binds the host activity as the CommunicationCallback that the
 * click calls. A click reports onWantHalfPremimum to the host and then closes the dialog.
 */
package com.belnovan.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovan.android.interfaces.CommunicationCallback;
import com.belnovan.android.util.Fonts;

import incomeincloud.android.activity.R;

public class DialogBlackFriday extends DialogFragment{	
	private AlertDialog.Builder mBuilder;
    CommunicationCallback mListener;

	/**
	 * The cast makes a host without CommunicationCallback fail when the fragment attaches, not on
	 * the first click; the rethrown exception names that activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		try {
			mListener = (CommunicationCallback) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement CommunicationCallback");
	    }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout viewInflated = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_blackfriday, null);
		
		TextView one = (TextView)viewInflated.findViewById(R.id.half_1);
		one.setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getActivity().getAssets()));
		
		TextView two = (TextView)viewInflated.findViewById(R.id.half_2);
		two.setTypeface(Fonts.getInstance().getRobotoMedium(getActivity().getAssets()));
		
		Button action = (Button)viewInflated.findViewById(R.id.action_half);
		action.setTypeface(Fonts.getInstance().getRobotoRegular(getActivity().getAssets()));
		action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host is notified first; only then is the dialog dismissed.
				mListener.onWantHalfPremimum();
				dismiss();
			}
		});
		
	
		// The inflated view is the dialog's whole content, with no title or builder buttons, shown
		// under a light AppCompat theme wrapped around the activity.
		mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light));
		mBuilder.setView(viewInflated);   
			
		return mBuilder.create();		
	}
}
