/*
 * Shows a year of income or expense totals broken into twelve monthly rows, with a year total, and
 * lets the user move between years. onCreate opens both DAOs, reads the projected-total
 * preference, builds the account filter dialog and reads the intent extras. Only then does it call
 * fillData, which needs the chosen accounts, mCost and isTotalProjetado. fillData recomputes the
 * year range into searchDateStart/searchDateEnd and asks the DAO for the year total and one cursor
 * per month. The year arrows, the account filter, the preferences screen and any returning child
 * activity all refresh through fillData.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.cursor.adapter.ReportMonthlyCursorAdapter;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.PickAccounts;
import com.belnovan.android.domain.ReportDomain;
import com.belnovan.android.interfaces.PickDialogCallBack;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ReportMonthlyActivity extends ActionBarActivity {

	private ListView mListView;
	private ReportMonthlyCursorAdapter mAdapter;

	private View mEmpty;
	public static final String SEARCH_DATE_START = "searchDateStart";
	public static final String SEARCH_DATE_END = "searchDateEnd";
	public static final String FILTER_SELECTED = "filter_selected";
	/**
	 * Hold the boundaries of the year being shown. They are overwritten by each fillData call, and
	 * setYear reads searchDateStart to print the year.
	 */
	protected Long searchDateStart = 0l, searchDateEnd = 0l;
	private TextView mTitleYear;
	private TextView mTotalYear;
	private TransactionDao mDao;
	private PreferencesDao mPreferencesDao;
	private TextView mYear;
	/**
	 * Zero means not chosen yet; getYearSelected replaces it with the current year. prev and next
	 * change it directly, which works because onCreate has already called getYearSelected.
	 */
	private int yearSelected;
	private RelativeLayout mPrev, mNext; 
	/**
	 * True shows expenses, false shows income. It picks the DAO type flag (1 or 0), the flag
	 * passed to TransactionActivity (2 or 1) and the total's colour.
	 */
	private Boolean mCost;
	private PickAccounts pickAccounts;
	private AlertDialog pickAccountsDialog;
	private static final int ACTIVITY_TRANSACTION = 2;
	private static final int ACTION_PREFERENCES = 1;
	/**
	 * Mirrors the chart-projected preference and is passed to the adapter and to every DAO query.
	 * It is reloaded only when the preferences screen returns.
	 */
	private Boolean isTotalProjetado;
	/**
	 * A result code that a child activity can return to unwind back to the main screen; goMain
	 * passes it further up.
	 */
	static final int ACTION_MAIN = 99;

	
	/**
	 * Sets the year lazily, so the first call with an unset year fixes it to the current calendar
	 * year.
	 */
	public int getYearSelected() {
		if(yearSelected == 0){
			yearSelected = Calendar.getInstance().get(Calendar.YEAR);
		}
		return yearSelected;
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		setContentView(R.layout.activity_report_monthly);	
		
		// Google analytics ================================================================
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Report Month");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Google analytics ================================================================
		
		mTitleYear = (TextView) findViewById(R.id.account);
		mTotalYear = (TextView) findViewById(R.id.total_projetado);
		mYear = (TextView)findViewById(R.id.year);
		mPrev = (RelativeLayout)findViewById(R.id.prev);
		mNext = (RelativeLayout)findViewById(R.id.next);
		
	    mListView = (ListView) findViewById(android.R.id.list);
	    mEmpty = findViewById(android.R.id.empty);
	    	    
		
		mTitleYear.setText(getString(R.string.total));
		
		getSupportActionBar().setTitle(getString(R.string.report_monthly));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		
		initDaos();
		
		openSQLite();
		
		// The preference must be read after openSQLite, because PreferencesDao queries its
		// database.
		isTotalProjetado = mPreferencesDao.isChartTotalProjetado();	
		
		// Must run before fillData, which reads pickAccounts.getAccountsChecked() to limit the
		// totals to the checked accounts.
		initPickAccounts();
		
		// Sets mCost from the extras; fillData unboxes mCost, so this has to happen first.
		setAttFromBundle();

		mAdapter = new ReportMonthlyCursorAdapter(this);
			
		fillData(getYearSelected());
		
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmpty);
		
		// Opens the transaction list for the tapped month. The range runs from the row's
		// start-of-month time to the last day of that month at 11:59:59 PM.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				ReportDomain item = mAdapter.getItem(position);
				
				Calendar monthEnd = Calendar.getInstance();
				monthEnd.setTimeInMillis(item.getDate());
				monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
				// HOUR is the 12-hour field (maximum 11), so with AM_PM set to PM below the result
				// is hour 23.
				monthEnd.set(Calendar.HOUR, monthEnd.getMaximum(Calendar.HOUR));
				monthEnd.set(Calendar.MINUTE, monthEnd.getMaximum(Calendar.MINUTE));
				monthEnd.set(Calendar.SECOND, monthEnd.getMaximum(Calendar.SECOND));
				monthEnd.set(Calendar.AM_PM, Calendar.PM);				
				
				
		    	Intent iTranscations = new Intent(ReportMonthlyActivity.this, TransactionActivity.class);
		    	iTranscations.putExtra("date", item.getDate());
		    	iTranscations.putExtra("date_end", monthEnd.getTimeInMillis());
		    	// Passes filter 7 together with the explicit date and date_end extras to
		    	// TransactionActivity.
		    	iTranscations.putExtra(FILTER_SELECTED, 7);
		    	
		    	// Uses a different encoding from the DAO flag: 2 for expenses and 1 for income.
		    	Integer type = 0;
				if(mCost){
					type = 2;	
				}else{
					type = 1;
				}
		    	
		    	iTranscations.putExtra("cost", type);
				
				startActivityForResult(iTranscations, ACTIVITY_TRANSACTION);
				
			}
			
		});
		
		mPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prev();				
			}
		});
		
		mNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();				
			}
		});
		
		// Runs after fillData, because the label is formatted from the searchDateStart that
		// fillData just computed.
		setYear();
		
		super.registerForContextMenu(mListView);

	}
	
	/**
	 * Moves one year back, then reloads the rows and the label. next mirrors this one year
	 * forward.
	 */
	public void prev(){
		yearSelected --;
		fillData(getYearSelected());
		setYear();
	}
	
	public void next(){
		yearSelected ++;
		fillData(getYearSelected());
		setYear();
	}

	private void initDaos() {
		mDao = new TransactionDao(this);
		mPreferencesDao = new PreferencesDao(this);
	}

	private void setAttFromBundle() {
		
		// Without extras, both dates are 0 and mCost is FALSE. The dates are overwritten by
		// fillData anyway, so only mCost survives from here.
		Bundle extras = getIntent().getExtras();
		
		//retrieve params
		searchDateStart = extras != null ? extras.getLong("date") : 0l;
		searchDateEnd = extras != null ? extras.getLong("date_end") : 0l;	
		mCost = extras != null ? extras.getBoolean("cost") :  Boolean.FALSE;
				
	}

	/**
	 * Any exception is printed and swallowed, so a failed query leaves the list and total as they
	 * were.
	 */
	private void fillData(int year) {
		
		try{
		
			// Starts from the current time and moves it to January 1 of the year at 12:00:00.000
			// AM. For example, a year Y gives Jan 1 Y 00:00:00.000.
			Calendar date = (Calendar) Calendar.getInstance().clone();					
			date.set(Calendar.YEAR, year);	
			date.set(Calendar.MONTH, date.getActualMinimum(Calendar.MONTH));
			date.set(Calendar.DAY_OF_MONTH, date.getActualMinimum(Calendar.DAY_OF_MONTH));
			date.set(Calendar.HOUR, date.getActualMinimum(Calendar.HOUR));
			date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
			date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
			date.set(Calendar.MILLISECOND, date.getActualMinimum(Calendar.MILLISECOND));
			date.set(Calendar.AM_PM, Calendar.AM);				
			this.searchDateStart = date.getTimeInMillis();
			
			// Mirrors the start calculation at the maximum values: December 31 of the year, hour
			// 11 with PM, 59:59.999.
			Calendar dateEnd = (Calendar) Calendar.getInstance().clone();
			dateEnd.set(Calendar.YEAR, year);		
			dateEnd.set(Calendar.MONTH, dateEnd.getActualMaximum(Calendar.MONTH));
			dateEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
			dateEnd.set(Calendar.HOUR, dateEnd.getActualMaximum(Calendar.HOUR));
			dateEnd.set(Calendar.MINUTE, dateEnd.getActualMaximum(Calendar.MINUTE));
			dateEnd.set(Calendar.SECOND, dateEnd.getActualMaximum(Calendar.SECOND));
			dateEnd.set(Calendar.MILLISECOND, dateEnd.getActualMaximum(Calendar.MILLISECOND));
			dateEnd.set(Calendar.AM_PM, Calendar.PM);		
			
			this.searchDateEnd = dateEnd.getTimeInMillis();	
			
			mAdapter.setIsTotalProjetado(isTotalProjetado);
			mAdapter.setIsCost(mCost);
			
			Double total;
			// The checked accounts are read on every refill, so confirming the dialog takes effect
			// on the next fillData.
			ArrayList<Long> accounts = pickAccounts.getAccountsChecked();
			// The DAO type flag is 1 for expenses and 0 for income.
			if(mCost){
				total = mDao.fetchTotalMonthly(searchDateStart, searchDateEnd, 1, isTotalProjetado, accounts);
			}else{
				total = mDao.fetchTotalMonthly(searchDateStart, searchDateEnd, 0, isTotalProjetado, accounts);
			}
			
			mAdapter.setTotal(total);
			
			if(mCost){
				mTotalYear.setTextColor(Color.RED);
			}else{
				// The income total is drawn in an opaque olive green; expenses use red.
				mTotalYear.setTextColor(0xFF698B22);
			}			
			mTotalYear.setText(Formater.currency(total));		
				
			// A fresh list of twelve rows is built and handed to the adapter on each refill.
			ArrayList<ReportDomain> report = new ArrayList<ReportDomain>();
			
			setTotalMonths(accounts, report);
			
			mAdapter.addItem(report);
			
			if (mAdapter != null && !mAdapter.isEmpty()) {
				mListView.setSelection(0);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds one ReportDomain per month, January to December of yearSelected, in order. Each row's
	 * bounds are computed the same way as the year range in fillData, but per month.
	 */
	private void setTotalMonths(ArrayList<Long> accounts, ArrayList<ReportDomain> report) {

		Calendar c = null;
		Calendar end;
		for (int i = 0; i < 12; i++) { 
			c = (Calendar) Calendar.getInstance().clone();			
			c.set(Calendar.YEAR, yearSelected);
			// reset the day first so a short month does not roll over into the next one
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, i);
			c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
			c.set(Calendar.HOUR, c.getActualMinimum(Calendar.HOUR));
			c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
			c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
			c.set(Calendar.AM_PM, Calendar.AM);				
			long dtStart = c.getTimeInMillis();
			
			end = (Calendar) Calendar.getInstance().clone();
			end.set(Calendar.YEAR, yearSelected);
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.MONTH, i);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
			end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
			end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
			end.set(Calendar.MILLISECOND, end.getActualMaximum(Calendar.MILLISECOND));
			end.set(Calendar.AM_PM, Calendar.PM);		
			long dtEnd = end.getTimeInMillis();
			
			Cursor c1 = null;
			if(mCost){
				c1 = mDao.fetchMonthly(dtStart, dtEnd, 1, isTotalProjetado, accounts);
			}else{
				c1 = mDao.fetchMonthly(dtStart, dtEnd, 0, isTotalProjetado, accounts);
			}

			// Lets the activity manage the cursor's lifecycle, so each month's cursor is not
			// closed here.
			startManagingCursor(c1);
			ReportDomain value = new ReportDomain();
			value.setCost(mCost);
			// The cursor's "total_confirm" column becomes the confirmed total and "total" becomes
			// the projected total.
			value.setTotal(c1.getDouble(c1.getColumnIndex("total_confirm")));
			value.setTotalProjected(c1.getDouble(c1.getColumnIndex("total")));
			// Stores the month start, which the item click handler later expands into a full-month
			// range.
			value.setDate(dtStart);

			report.add(value);
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Reopens any DAO whose database is null or closed before fillData runs its queries.
		openSQLite();
 
		// The result code is checked before the request code, so ACTION_MAIN from any child wins
		// over a refresh.
		if(resultCode == ACTION_MAIN){
			goMain();
		}else if(requestCode == ACTION_PREFERENCES){
			isTotalProjetado = mPreferencesDao.isChartTotalProjetado();	
			fillData(getYearSelected());
		}else{
			fillData(getYearSelected());
		}
		
	}
	
	private void goMain(){
		setResult(ACTION_MAIN);
		finish();
	}

	private void initPickAccounts() {
		pickAccounts = new PickAccounts(this);
		
		PickDialogCallBack pickDialogCallBack = new PickDialogCallBack() {
			
			@Override
			public void ok() {
				fillData(getYearSelected());
			}
			
			@Override
			public void cancel() {
				// Cancelling only hides the dialog; the list keeps its current accounts without a
				// refill.
				pickAccountsDialog.hide();
			}
		};
		
		//create accounts dialog
		pickAccountsDialog = pickAccounts.create(pickDialogCallBack, true);	
	}

	/**
	 * Formats searchDateStart as a four-digit year in the default time zone, which matches the
	 * zone used to build it.
	 */
	private void setYear() {		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		mYear.setText(sdf.format(searchDateStart));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		getMenuInflater().inflate(R.menu.calendar, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;		
		case R.id.preferences:
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivityForResult(i, ACTION_PREFERENCES);
			break;
		case R.id.filter:
			// The dialog is built once in initPickAccounts and reused; its ok callback refills the
			// list.
			pickAccountsDialog.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes both DAOs; closeSQLite skips any DAO that is still null.
		closeSQLite();
	}
	

	private void closeSQLite() {
		//Destroying all open connections
		if(mDao != null){
			mDao.close();
		}
		if(mPreferencesDao != null){
			mPreferencesDao.close();
		}
	}
	
	/**
	 * Opens each DAO only when its database handle is null or closed, so it is safe to call
	 * repeatedly. It assumes initDaos has already run.
	 */
	private void openSQLite() {
						
		if(mDao.getmDb() == null || ! mDao.getmDb().isOpen()){
			mDao.open();
		}	
		if(mPreferencesDao.getmDb() == null || ! mPreferencesDao.getmDb().isOpen()){
			mPreferencesDao.open();
		}	
		
	}
}
