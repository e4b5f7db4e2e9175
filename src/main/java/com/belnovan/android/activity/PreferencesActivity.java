/*
 * Settings screen built on CrudUtil's edit-and-save flow, filling in the hook methods it declares.
 * Values come from two stores: a PreferencesDao row for the calendar, chart and accumulated-filter
 * settings, and the Preferences helper for logout, alarm time, the fat filter, budget limit and
 * PIN. initViewsAdvanced finds the widgets, populateFields loads the stored values into them, and
 * save writes them back and closes with RESULT_OK. The PIN checkbox hands off to PINActivity in
 * registration mode.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.util.CrudUtil;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PreferencesActivity extends CrudUtil {

	private EditText mAlarmHour;
	private EditText mAlarmMinute;
	private PreferencesDao mDao;
	private CheckBox mLogout;
	private CheckBox mPIN;
	private CheckBox mCalendarProjetado;
	private CheckBox mChartProjetado;
	private Spinner mBudgetLimit;
	private Spinner mFilterAcumulado;
	private Spinner mFilterFat;
	
	/**
	 * Request code for the PIN registration screen opened from the PIN checkbox.
	 */
	public static final int REQUEST_PIN = 16;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
	    t.setScreenName("Preferences");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void populateFields() {

		// Only the first row of the settings cursor is read, and the cursor is closed before any
		// widget is touched.
		Cursor mCursor = mDao.fetch();
		mCursor.moveToFirst();

		int calendar_projetado = mCursor.getInt(mCursor
				.getColumnIndexOrThrow("calendar_total_projetado"));

		int chart_projetado = mCursor.getInt(mCursor
				.getColumnIndexOrThrow("chart_total_projetado"));

		int filter_acumulado = mCursor.getInt(mCursor
				.getColumnIndexOrThrow("filter_acumulado"));

		mCursor.close();

		// These boxes are only ever unchecked here: a stored 0 clears them, while a nonzero value
		// leaves the box as it already is.
		if (calendar_projetado == 0) {
			mCalendarProjetado.setChecked(false);
		}
		
		if (chart_projetado == 0) {
			mChartProjetado.setChecked(false);
		}
		
		// The stored int is used as a position in acumulado_array, whose adapter initViewsAdvanced
		// sets, so that method must run before this one.
		mFilterAcumulado.setSelection(filter_acumulado);
		
		mLogout.setChecked(Preferences.isLogoutOut(this));
		
		mAlarmHour.setText(Preferences.getAlarmHour(this));
		
		mAlarmMinute.setText(Preferences.getAlarmMinute(this));
		
		// Like the accumulated filter, these stored ints are spinner positions, and saveState
		// writes back getSelectedItemPosition.
		mFilterFat.setSelection(Preferences.getDateTransFat(this));
		
		mBudgetLimit.setSelection(Preferences.getLimitBudget(this));
		
		mPIN.setChecked(Preferences.isPin(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The PIN box is refilled on every resume, as the PIN screen may have left it unset; the
		// other fields keep the user's unsaved edits.
		mPIN.setChecked(Preferences.isPin(this));
	}

	@Override
	public void save() {
		// saveState's result, which is the DAO update's result, picks between finishing with
		// RESULT_OK and a required-fields toast that keeps the screen open.
		if(saveState()) {
			setResult(RESULT_OK);
			finish();
		}
		else {
			Toast.makeText(PreferencesActivity.this, R.string.msg_campos_obrigatorios, Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean saveState() {
		
		// The Preferences values are written before the DAO update, so they stay saved even when
		// the update fails and the toast shows.
		Preferences.setIsLogoutOut(this, mLogout.isChecked());
		
		Preferences.setAlarmHour(this, mAlarmHour.getText().toString());
		
		Preferences.setAlarmMinute(this, mAlarmMinute.getText().toString());
		
		Preferences.setDateTransFat(this,mFilterFat.getSelectedItemPosition());
		
		Preferences.setLimitBudget(this, mBudgetLimit.getSelectedItemPosition());
		
		// The checkbox states go in as booleans and the accumulated filter as its spinner
		// position; the returned flag becomes save's outcome.
		return mDao.update(mCalendarProjetado.isChecked(), mChartProjetado.isChecked(), 0, mFilterAcumulado.getSelectedItemPosition());

	}

	@Override
	protected void setActivityTitle() {
		getSupportActionBar().setTitle(getString(R.string.menu_preferences));
	}

	@Override
	protected void initViewsAdvanced() {
		
		mLogout = ((CheckBox) findViewById(R.id.logout_out));
		mLogout.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		
		mCalendarProjetado = ((CheckBox) findViewById(R.id.calendar_total_projetado));
		mCalendarProjetado.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		
		mChartProjetado = ((CheckBox) findViewById(R.id.chart_total_projetado));
		mChartProjetado.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		
		mPIN = ((CheckBox) findViewById(R.id.pin));
		mPIN.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		mPIN.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The listener sees the new state. Checking stores nothing itself and opens the
				// registration PIN screen under REQUEST_PIN, where only a confirmed PIN turns the
				// setting on. Unchecking turns PIN off at once.
				if(mPIN.isChecked()) {
					Intent it = new Intent(getApplicationContext(), PINActivity.class);
					it.putExtra(PINActivity.IS_REGISTER, true);
					startActivityForResult(it, REQUEST_PIN);
				}
				else {
					Preferences.setPin(getApplicationContext(), false);
				}
				
			}
		});
		
		mAlarmHour = (EditText) findViewById(R.id.alarm_hour);
		mAlarmHour.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		
		mAlarmMinute = (EditText) findViewById(R.id.alarm_minute);
		mAlarmMinute.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		
		((TextView) findViewById(R.id.label_budget)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_label_alart_time)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_alarm_time)).setTypeface(Fonts.getInstance()
				.getRobotoCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_logout_out)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_calendar)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_report)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_filter)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_filter_acumulado)).setTypeface(Fonts.getInstance()
				.getRobotoCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_filter_fat)).setTypeface(Fonts.getInstance()
				.getRobotoCondensed(getAssets()));
		
		((TextView) findViewById(R.id.label_budget_limit)).setTypeface(Fonts.getInstance()
				.getRobotoCondensed(getAssets()));
		
		mFilterFat = (Spinner) findViewById(R.id.filter_fat);
		
		mBudgetLimit = (Spinner) findViewById(R.id.budget_limit);
		
		mFilterAcumulado = (Spinner) findViewById(R.id.filter_acumulado);
		
		// Of the three spinners, only this one gets an adapter here, built from acumulado_array
		// with the platform's simple spinner layouts.
		ArrayAdapter<CharSequence> adapterAcumulado = ArrayAdapter
				.createFromResource(this, R.array.acumulado_array,
						android.R.layout.simple_spinner_item);
		
		adapterAcumulado
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mFilterAcumulado.setAdapter(adapterAcumulado);
	}

	@Override
	protected void initDaos() {
		// openSQLite calls getmDb on this DAO without a null check, so this must run first.
		mDao = new PreferencesDao(this);
		
	}

	@Override
	protected void initListenersAdvanced() {
	}
	
	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
	}

	@Override
	protected void closeSQLite() {
		// The null check lets closing work even if initDaos has not run.
		if(mDao != null) mDao.close();
		
	}

	@Override
	protected void openSQLite() {
		// Opens the database only when there is no handle or the handle is closed.
		if(mDao.getmDb() == null || !mDao.getmDb().isOpen()) mDao.open();
		
	}
	
	
}
