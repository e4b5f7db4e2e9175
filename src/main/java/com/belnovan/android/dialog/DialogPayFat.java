/*
 * Lets the user pay a bill by choosing an account, a pay date and a value. Accounts come from the
 * content provider through a loader into a spinner that also paints each account's color square.
 * The date is held by the nested DatePickerFragment, seeded from the "ARG_FAT_DT_VENC" argument
 * or, after recreation, from saved state. Pay sends the account row id, the picker's millis and
 * the value, or 0 when the checkbox is ticked, to the host's FaturasFragment.Callbacks bound in
 * onAttach.
 */
package com.belnovan.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.activity.FinancasPessoaisProvider;
import com.belnovan.android.fragments.FaturasFragment;
import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class DialogPayFat extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>  {
	FaturasFragment.Callbacks mListener;
	private SimpleCursorAdapter mAccountAdapter;
	private Spinner mAccounts;
    /**
     * One color per spinner position, filled in cursor order in onLoadFinished, so index i belongs
     * to spinner position i.
     */
    private ArrayList<Long> mAccountsColors;
	private Button mDate;
	/**
	 * The single picker that both shows the calendar and stores the date read by pay and by
	 * onSaveInstanceState.
	 */
	private DatePickerFragment datePicker;
	private EditText mValuePay;
	private AlertDialog.Builder mBuilder;

	/**
	 * The host must implement FaturasFragment.Callbacks; otherwise attaching throws a
	 * ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
		try {
			mListener = (FaturasFragment.Callbacks) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement Dialogs");
	    }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments;
		// After recreation the saved state stands in for the arguments; onSaveInstanceState puts
		// the chosen date there under "ARG_FAT_DT_VENC".
		if (savedInstanceState == null) arguments = getArguments();
		else arguments = savedInstanceState;
			
		LinearLayout viewInflated = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_pay_fat, null);	
		mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light));
		mBuilder.setView(viewInflated);   
		
		mAccounts = (Spinner)viewInflated.findViewById(R.id.spinner_account);
		
		mValuePay = (EditText)viewInflated.findViewById(R.id.pay_value);
		mValuePay.setTypeface(Fonts.getInstance().getRobotoThin(getActivity().getAssets()));
		
		// Declared final because the pay listener reads its checked state when the button is
		// clicked.
		final CheckBox labelPayValue = (CheckBox)viewInflated.findViewById(R.id.label_pay_value);
		labelPayValue.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
		labelPayValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
				// Checking the box disables the value field; pay then sends 0, the whole bill.
				mValuePay.setEnabled(!isChecked);
			}
		});
		
		
		TextView labelPayDay = (TextView)viewInflated.findViewById(R.id.label_pay_date);
		labelPayDay.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
				
		TextView labelDebitFrom = (TextView)viewInflated.findViewById(R.id.label_debit_from);
		labelDebitFrom.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
		
	    mDate = (Button)viewInflated.findViewById(R.id.pickDate);
	    mDate.setTypeface(Fonts.getInstance().getRobotoLight(getActivity().getAssets()));
		mDate.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		// A picker left open over a recreation is restored on its own and keeps its arguments.
		datePicker = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("datePicker");
		if (datePicker == null) {
			datePicker = new DatePickerFragment();
			// A new picker gets the same bundle, so its calendar opens on the due date.
			datePicker.setArguments(arguments);
		}
	    // Set on every creation: a picker restored by the system is a new instance whose view
	    // field is empty, and onDateSet writes the label through it.
	    datePicker.setDateView(mDate);
		
		if(arguments != null){
			Calendar dateIni = Calendar.getInstance();
			dateIni.setTimeInMillis(arguments.getLong("ARG_FAT_DT_VENC"));
			mDate.setText(DateGMT.dateDisplay(dateIni, "d '/' MMMM '/' yyyy"));
			// Calendar.MONTH is zero-based, so a due date in March passes 2; setDateStart then
			// recomputes the picker's millis, so pay has a date even if the picker is never
			// opened.
			datePicker.setDateStart(dateIni.get(Calendar.DAY_OF_MONTH), dateIni.get(Calendar.MONTH), dateIni.get(Calendar.YEAR));
		}
		
		Button mActionPay = (Button)viewInflated.findViewById(R.id.action_pay);
		mActionPay.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
		mActionPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The account is the spinner's row id, which SimpleCursorAdapter takes from
					// the cursor's "_id" column; with the box ticked 0 asks for the whole bill.
					mListener.actionPayDialog(mAccounts.getSelectedItemId(), datePicker.getTimeInMillis(), labelPayValue.isChecked() ? 0d : Formater.currency(mValuePay.getText().toString()));
				} catch (ParseException e) {
					// A value that cannot be read keeps the dialog open for correction.
					Toast.makeText(getActivity(), getString(R.string.error_value_empty), Toast.LENGTH_LONG).show();
					return;
				} catch (Exception e) {
					// Any other failure is only logged; control falls through to dismiss, so the
					// dialog closes anyway.
					Log.e("ERRO ON SAVE PAY FAT", String.valueOf(e.getMessage()));
				}
				dismiss();
			}
		});
		
		Button mActionCancel = (Button)viewInflated.findViewById(R.id.action_cancel);
		mActionCancel.setTypeface(Fonts.getInstance().getRobotoCondensed(getActivity().getAssets()));
		mActionCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		
		// Loader para a spinner conta
		getActivity().getSupportLoaderManager().initLoader(0, arguments, this);
		// The loader started just above (id 0, on the activity's LoaderManager) fills the spinner
		// later, through onLoadFinished.
		return mBuilder.create();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Storing the picker's date under the argument key lets onCreateDialog read saved state
		// exactly as it reads the arguments.
		outState.putLong("ARG_FAT_DT_VENC", datePicker.getTimeInMillis());
	}

	/**
	 * Shown under the tag "datePicker", the same tag onCreateDialog looks up to reuse a picker
	 * after recreation.
	 */
	public void showDatePickerDialog(View v) {
		datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
	
	/* Loader Spinner account */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Queries every account with the provider's account projection, with no selection or sort
		// order.
		return (new CursorLoader(getActivity(), FinancasPessoaisContract.Conta.CONTENT_URI, FinancasPessoaisProvider.PROJECTION_CONTA, null, null, null));
	}
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                // Binds the cursor's "name" column to text1, and the flag registers a content
                // observer on the cursor.
                mAccountAdapter = new SimpleCursorAdapter(getActivity(), 
                        android.R.layout.simple_spinner_item,
                        data, 
                        new String[]{"name"}, 
                        new int[]{android.R.id.text1},
                        CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                mAccountAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mAccounts.setAdapter(mAccountAdapter);

                // colors from spinner
                int countAdapter = mAccounts.getAdapter().getCount();
                mAccountsColors = new ArrayList<>();
                for(int x=0; x < countAdapter; x++) {
                    data.moveToPosition(x);
                    mAccountsColors.add(data.getLong(data.getColumnIndex("color")));
                }
                mAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View thisView, int position, long id) {
                        // With no accounts the list is empty and nothing is painted; a null entry
                        // is skipped too.
                        if (mAccountsColors.size() == 0) return;
                        if (mAccountsColors.get(position) == null) return;
                        int color = mAccountsColors.get(position).intValue();
                        // The square is found through the spinner's parent, so the layout must
                        // keep account_color inside the same LinearLayout as the spinner.
                        LinearLayout itemLayout = (LinearLayout) mAccounts.getParent();
                        View square = itemLayout.findViewById(R.id.account_color);
                        square.setBackgroundColor(color);
                    }

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});

            } catch (Exception e) {
                // Any failure while building the adapter or colors shows a short generic toast and
                // leaves the spinner as it was.
                Toast.makeText(getActivity(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
                Log.e("ERROR", String.valueOf(e.getMessage()));
            }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader owns the cursor; on reset the adapter lets go of it, and the null check
        // covers a reset before any load finished.
        if (mAccountAdapter != null)
            mAccountAdapter.swapCursor(null);
    }
    /* END Loader Spinner account */
	
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    	
    	/**
    	 * Day, month and year of the chosen date, with the month zero-based as in Calendar.
    	 */
    	private int mDayStart, mMonthStart, mYearStart;
	    /**
	     * The chosen date in millis, read by getTimeInMillis; it stays 0 until setDateStart or
	     * onDateSet runs.
	     */
	    private long datePay;

    	private TextView mDateView;
    	
    	/*  - custom methods */
    	public void setDateView(TextView dateView){
    		this.mDateView = dateView;
    	}
    	
        @Override
        	public Dialog onCreateDialog(Bundle savedInstanceState) {
    			// Without arguments or saved state the picker opens on today.
    			Calendar c = Calendar.getInstance();  
    			Bundle arguments;
    			if (savedInstanceState == null) arguments = getArguments();
    			else arguments = savedInstanceState;
    			if(arguments != null)c.setTimeInMillis(arguments.getLong("ARG_FAT_DT_VENC"));
    			
    			mYearStart = c.get(Calendar.YEAR);
    			mMonthStart = c.get(Calendar.MONTH);
    			mDayStart = c.get(Calendar.DAY_OF_MONTH);
    			return new DatePickerDialog(getActivity(), this, mYearStart, mMonthStart, mDayStart);
        	}
        
        /**
         * Starts from the current instant and replaces only year, month and day, so datePay keeps
         * the current time of day, not the time from the bundle.
         */
        private Calendar updateDatePay() {   
        	Calendar date = Calendar.getInstance(); date.set(mYearStart, mMonthStart, mDayStart);
        	datePay = date.getTimeInMillis();
    		return date;	
    	}
        
        public void setDateStart(int dayOfMonth, int monthOfYear, int year) {		
        	mYearStart = year; mMonthStart = monthOfYear; mDayStart = dayOfMonth;
        	updateDatePay();
    	}
        
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {	
    		// setDateStart already stores the new date; updateDatePay is called again to get the
    		// Calendar used to format the button label.
    		setDateStart(day, month, year);
    		Calendar date = updateDatePay();
    		mDateView.setText(DateGMT.dateDisplay(date, "d '/' MMMM '/' yyyy"));
    	}
        
        public long getTimeInMillis(){
        	return datePay;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
        	super.onSaveInstanceState(outState);
        	// Saves the chosen date so a recreated picker opens on it rather than on the original
        	// due date.
        	outState.putLong("ARG_FAT_DT_VENC", datePay);
        }
    }
}
