/*
 * Picks a date range and turns each chosen day into a millisecond bound, with the start at the
 * first instant of its day and the end at the last. The year, month and day fields start at today
 * and change through the two date-set listeners, which the caller hands to its own date picker
 * dialogs; each listener stores the fields and then recomputes its bound and button label. show
 * refreshes both bounds, so dateEnd is null until show runs or an end date is set.
 */
package com.belnovan.android.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;

import incomeincloud.android.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SelectFilterOther extends Dialog {

	public static final int DATESTART_DIALOG_ID = 0;
	public static final int DATEEND_DIALOG_ID = 1;
	/**
	 * Months here are zero-based like Calendar.MONTH, the same convention DatePickerDialog passes
	 * to onDateSet.
	 */
	private int mYearStart = Calendar.getInstance().get(Calendar.YEAR);
	private int mMonthStart = Calendar.getInstance().get(Calendar.MONTH);
	private int mDayStart = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	private int mYearEnd = Calendar.getInstance().get(Calendar.YEAR);
	private int mMonthEnd = Calendar.getInstance().get(Calendar.MONTH);
	private int mDayEnd = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	private final Button mConfirm;
	private final Button mCancel;
	private final Button mPickDateStart;
	private final Button mPickDateEnd;
	private Long dateStart;
	private Long dateEnd;

	public SelectFilterOther(final Context context) {
		super(context);

		setContentView(R.layout.select_filter_other);

		mConfirm = (Button) findViewById(R.id.ok);
		mCancel = (Button) findViewById(R.id.cancel);
		mPickDateStart = (Button) findViewById(R.id.pickDateStart);
		mPickDateEnd = (Button) findViewById(R.id.pickDateEnd);

		// Only the start is computed at construction; show computes both bounds again from the
		// current fields.
		updateDisplayStart();
	}

	private void updateDisplayStart() {

		// The pattern spells out the weekday and month names in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");

		sdf.setTimeZone(TimeZone.getDefault());

		Calendar date = Calendar.getInstance();
		// Clears the time to 00:00:00.000 AM so the start bound includes the whole first day.
		date.set(Calendar.HOUR, date.getMinimum(Calendar.HOUR));
		date.set(Calendar.MINUTE, date.getMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getMinimum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND, date.getMinimum(Calendar.MILLISECOND));
		date.set(Calendar.AM_PM, Calendar.AM);

		// When mYearStart equals 1969, the year stays the current one and month and day drop to
		// their actual minimums, so the start becomes the first day of the current year; otherwise
		// the stored year, month and day are applied.
		if(mYearStart==1969){
			date.set(Calendar.MONTH,date.getActualMinimum(Calendar.MONTH));
			date.set(Calendar.DAY_OF_MONTH,date.getActualMinimum(Calendar.DAY_OF_MONTH));
		}else{
			date.set(Calendar.YEAR,mYearStart);
			date.set(Calendar.MONTH,mMonthStart);
			date.set(Calendar.DAY_OF_MONTH,mDayStart);
		}

		dateStart = date.getTimeInMillis();
		mPickDateStart.setText(sdf.format(date.getTime()));
	}
	private void updateDisplayEnd() {

		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");

		sdf.setTimeZone(TimeZone.getDefault());

		Calendar date = Calendar.getInstance();
		// Sets 11:59:59.999 PM so the end bound includes the whole last day.
		date.set(Calendar.HOUR, date.getMaximum(Calendar.HOUR));
		date.set(Calendar.MINUTE, date.getMaximum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getMaximum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND, date.getMaximum(Calendar.MILLISECOND));
		date.set(Calendar.AM_PM, Calendar.PM);

		// Unlike the start, the end always applies the stored year, month and day.
		date.set(Calendar.YEAR,mYearEnd);
		date.set(Calendar.MONTH,mMonthEnd);
		date.set(Calendar.DAY_OF_MONTH,mDayEnd);

		dateEnd = date.getTimeInMillis();
		mPickDateEnd.setText(sdf.format(date.getTime()));
	}

	private final DatePickerDialog.OnDateSetListener mDateStartSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			// The fields are stored first and the bound recomputed second, because
			// updateDisplayStart reads the fields rather than these arguments.
			setDateStart(dayOfMonth,monthOfYear,year);
			updateDisplayStart();
		}
	};

	/**
	 * Arguments come in day, month, year order, the reverse of the onDateSet parameters.
	 */
	public void setDateStart(int dayOfMonth, int monthOfYear, int year) {
		mYearStart = year;
		mMonthStart = monthOfYear;
		mDayStart = dayOfMonth;
	}

	private final DatePickerDialog.OnDateSetListener mDateEndSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			setDateEnd(dayOfMonth,monthOfYear,year);
			updateDisplayEnd();
		}
	};

	public void setDateEnd(int dayOfMonth, int monthOfYear, int year) {
		mYearEnd = year;
		mMonthEnd = monthOfYear;
		mDayEnd = dayOfMonth;
	}
	
	@Override
	public void show() {
		// The bounds are rebuilt after the dialog appears, so each showing reflects the latest
		// stored fields, including changes made through the setters.
		super.show();
		updateDisplayStart();
		updateDisplayEnd();
	}

	public Button getmConfirm() {
		return mConfirm;
	}

	public Button getmCancel() {
		return mCancel;
	}

	public Long getDateStart() {
		return dateStart;
	}

	public Long getDateEnd() {
		return dateEnd;
	}

	public Button getMPickDateStart() {
		return mPickDateStart;
	}

	public Button getMPickDateEnd() {
		return mPickDateEnd;
	}

	public int getMYearStart() {
		return mYearStart;
	}

	public int getMMonthStart() {
		return mMonthStart;
	}

	public int getMDayStart() {
		return mDayStart;
	}

	public int getMYearEnd() {
		return mYearEnd;
	}

	public int getMMonthEnd() {
		return mMonthEnd;
	}

	public int getMDayEnd() {
		return mDayEnd;
	}

	public DatePickerDialog.OnDateSetListener getMDateStartSetListener() {
		return mDateStartSetListener;
	}

	public DatePickerDialog.OnDateSetListener getMDateEndSetListener() {
		return mDateEndSetListener;
	}
}
