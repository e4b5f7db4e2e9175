/*
 * Builds the database rows for a new transaction, one per installment when a repeat interval is
 * chosen. onCreate sets the layout and sends a screen view to analytics, while initViewsSpecific
 * links the installment-count field to the repeat spinner. saveState checks the count and value
 * and sets a lot id for multi-installment entries. It then asks calcDatesToRepeat for one date per
 * installment and builds one ContentValues per date with the same value. A null return from
 * saveState means validation or parsing failed.
 */
package com.belnovan.android.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.TabTransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

public class TabTransaction extends TabTransactionUtil {

	private static final int REQUEST_BUY_BILLING = 137;
	
	/**
	 * These match spinner positions; position 0 means no repeat, which is why position > 0 is
	 * treated as repeating throughout.
	 */
	private static final int REPEAT_MENSAL = 1;
	private static final int REPEAT_SEMANAL = 2;
	private static final int REPEAT_DEZ_DIAS = 3;
	private static final int REPEAT_QUIZENAL = 4;
	private static final int REPEAT_ANUAL = 5;
	
	private Bundle mBundle;
	private Spinner mRepeats;
	private EditText mQtdParcelas;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_transaction);
				
		// Uses saved state when the activity is recreated, otherwise the launch extras; either may
		// leave it null.
		this.mBundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		
		// Get tracker.
        Tracker t = ((FinancasApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("Transaction New");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Track app opens.
		ParseAnalytics.trackAppOpened(getIntent());
	}

	@Override
	protected void populateFieldsSpecific() {
	}

	@Override
	protected void initViewsSpecific() {
		
		Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
		mQtdParcelas = (EditText) findViewById(R.id.qtd_parcelas);
		mQtdParcelas.setTypeface(robotoCondensed);
		
		mRepeats = (Spinner) findViewById(R.id.repeats);
		mRepeats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Any repeat choice reveals the installment-count field, and position 0 hides it
				// again.
				if (position > 0) {
					mQtdParcelas.setVisibility(View.VISIBLE);
				} else {
					mQtdParcelas.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void initListenersSpecific() {
	}

	@Override
	protected ArrayList<ContentValues> saveState() {
		try {
			// An empty field means one installment; text that is not a number throws and ends in
			// the catch below.
			int qtdParcelas = 1;
			if (mQtdParcelas.getText().toString().length() > 0) {
				qtdParcelas = Integer.valueOf(mQtdParcelas.getText().toString());
			}
			
			// A repeat needs at least two installments, so monthly with "1" or an empty field
			// shows the error and saves nothing.
			if (mRepeats.getSelectedItemPosition() > 0 && qtdParcelas < 2) {
				Toast.makeText(this, getString(R.string.error_qtd_parcelas), Toast.LENGTH_LONG).show();
				return null;
			}
			
			String accountRowID = ((Cursor)mAccountSpinner.getSelectedItem()).getString(0);
			String desc   = mDesc.getText().toString();
			String groupRowID    = ((Cursor)mGroupSpinner.getSelectedItem()).getString(0);
			Calendar date  = getDate();
			long date_created = getDateCreated();
			double valueParcela = getValue(mValue);
			if (valueParcela == 0) {
				Toast.makeText(this, getString(R.string.error_value_empty), Toast.LENGTH_LONG).show();
				return null;
			}
			int confirm   = mConfirm.isChecked() ? 1 : 0;
			int type = getType();
			
			// Only when no lot is set yet: multi-installment entries get a lot id through
			// setLoteID from the creation time, and single entries keep none.
			if (mLoteRowID == null || mLoteRowID == 0) {
				if (qtdParcelas > 1) {
					setLoteID(date_created);
				} else {
					mLoteRowID = null;
				}
			}
			int isNotify = (mNotifyTransaction.isChecked()) ? 1 : 0;
			ArrayList<Long> datesToRepeat = calcDatesToRepeat(date, qtdParcelas);
			if (datesToRepeat == null || datesToRepeat.size() <= 0) {
				return null;
			}
			
			ArrayList<ContentValues> valuesContent = new ArrayList<ContentValues>();
			ContentValues values;
			int parcela = 1;
			for (Long dateInMillis : datesToRepeat) {
				String descParcela = desc;
				if (qtdParcelas > 1) {
					// For example, desc "Rent" with 3 installments gives the second row "Rent\n(2
					// / 3)".
					descParcela += "\n("+parcela+ " / " +qtdParcelas+")";
				}
				values = mTransactionDao.getContentValue(descParcela, groupRowID, 
						dateInMillis, type, valueParcela, accountRowID, confirm, date_created, mLoteRowID, isNotify);
				valuesContent.add(values);
				++parcela;
			}
			
			return valuesContent;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the start date plus qtdParcelas - 1 later dates, so a count of 1 or less yields only
	 * the start. Each date is offset from the start by i intervals, not from the previous date.
	 * Monthly from Jan 31 therefore gives Feb 28 or 29 and then Mar 31.
	 */
	private ArrayList<Long> calcDatesToRepeat(Calendar date, int qtdParcelas) {
		
		ArrayList<Long> dates = new ArrayList<Long>();
		dates.add(date.getTimeInMillis());
		
		for (int i = 1; i < qtdParcelas; i++) {
			// Cloning keeps the caller's start date unchanged for the later offsets.
			Calendar newDate = (Calendar) date.clone();
			switch (mRepeats.getSelectedItemPosition()) {
			case REPEAT_MENSAL :
				newDate.add(Calendar.MONTH, 1 * i);
				break;
			case REPEAT_SEMANAL :
				newDate.add(Calendar.DAY_OF_MONTH, 7 *i);
				break;
			case REPEAT_DEZ_DIAS :
				newDate.add(Calendar.DAY_OF_MONTH, 10 * i);
				break;
			case REPEAT_QUIZENAL :
				newDate.add(Calendar.DAY_OF_MONTH, 15 * i);
				break;
			case REPEAT_ANUAL :
				newDate.add(Calendar.YEAR, 1 * i);
				break;
			// Other positions leave the copy at the start date.
			default :
				break;
			}
			
			dates.add(newDate.getTimeInMillis());
		}
		return dates;
	}
}
