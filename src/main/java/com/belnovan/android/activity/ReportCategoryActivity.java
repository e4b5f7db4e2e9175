/*
 * Shows a list of category totals for a chosen date period, and lets the user open the
 * transactions behind any category. The action bar dropdown picks a period: fillData(int) turns it
 * into the searchDateStart/searchDateEnd millisecond bounds, then fillData() reloads the list and
 * setTotal() recomputes the footer total. The period bounds, the mCost flag (set from the
 * launching intent) and the accounts checked in the PickAccounts dialog are shared state that
 * every reload reads. The DAOs must be created by initDaos() before openSQLite(), and they are
 * reopened whenever a child activity returns.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.cursor.adapter.ChartGroupCursorAdapter;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dialog.PickAccounts;
import com.belnovan.android.dialog.SelectFilterOther;
import com.belnovan.android.interfaces.PickDialogCallBack;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportCategoryActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {

	/**
	 * Request code for PreferencesActivity; its result only re-reads the projected-total setting.
	 */
	private static final int ACTION_PREFERENCES = 1;
	private static final int ACTIVITY_TRANSACTION = 2;
	public static final String SEARCH_DATE_START = "searchDateStart";
	public static final String SEARCH_DATE_END = "searchDateEnd";
	public static final String FILTER_SELECTED = "filter_selected";

	/**
	 * Period bounds in epoch milliseconds; 0 here means no date was given, and selectOtherInterval
	 * then falls back to the current date.
	 */
	protected Long searchDateStart = new Long(0);
	protected Long searchDateEnd = new Long(0);
	protected Spinner mFilter;
	private ListView mListView;
	private View mEmpty;
	private TextView mTotal;
	private TextView mInfoFitlerBar;
	private ChartGroupCursorAdapter mAdapter;
	private GroupDao mDao;
	private PreferencesDao mPreferencesDao;
	private Boolean isTotalProjetado;
	private SelectFilterOther dialogSelectFilterOther;
	private AlertDialog pickAccountsDialog;
	private PickAccounts pickAccounts;
	private Boolean mCost;
	private int filterSelectedID;
	/**
	 * Result code that is passed back up: on receiving it this activity sets the same result and
	 * finishes.
	 */
	static final int ACTION_MAIN = 99;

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
		setContentView(R.layout.activity_chart);

		// Get the tracker
		Tracker tracker = ((FinancasApplication) getApplication()).getTracker();
		// Set screen name
		tracker.setScreenName("Report Category");
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());

		initDaos();
		openSQLite();
		// Read after openSQLite(), because the preferences DAO queries the database.
		isTotalProjetado = mPreferencesDao.isChartTotalProjetado();

		mListView = (ListView) findViewById(android.R.id.list);
		mEmpty = findViewById(android.R.id.empty);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				this, R.array.options_filter_array,
				R.layout.dropdown_item_selected);
		list.setDropDownViewResource(R.layout.dropdown_item);
		// Registering this activity as the navigation listener makes a dropdown selection call
		// onNavigationItemSelected, which loads data for that period.
		getSupportActionBar().setListNavigationCallbacks(list, this);

		// Must come before any fillData/setTotal call, since both read the checked accounts from
		// pickAccounts.
		initPickAccounts();
		mTotal = (TextView) findViewById(R.id.total);

		// Sets mCost here, before the first reload uses it to choose between cost (1) and non-cost
		// (0) groups.
		setAttFromBundle();

		mAdapter = new ChartGroupCursorAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmpty);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Cursor item = mAdapter.getItem(position);

				long rowID = item.getLong(item.getColumnIndexOrThrow("_id"));

				Intent iTranscations = new Intent(ReportCategoryActivity.this,
						TransactionActivity.class);
				// Hands over the current period and the clicked group's _id, so
				// TransactionActivity can list that group's rows; its result later triggers a
				// refresh in onActivityResult.
				iTranscations.putExtra("date", searchDateStart);
				iTranscations.putExtra("date_end", searchDateEnd);
				iTranscations.putExtra("group__id", rowID);
				iTranscations
						.putExtra(ReportCategoryActivity.FILTER_SELECTED,
								filterSelectedID);
				ReportCategoryActivity.this.startActivityForResult(iTranscations,
						ACTIVITY_TRANSACTION);
			}
		});

		mInfoFitlerBar = (TextView) findViewById(R.id.info_filter_bar);
		// The hint bar stays visible until the user taps it once; the tap is saved in preferences,
		// so later launches hide it at once.
		if (Preferences.getClickInfoFilterBar(this) > 0) {
			mInfoFitlerBar.setVisibility(View.GONE);
		} else {
			mInfoFitlerBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mInfoFitlerBar.setVisibility(View.GONE);
					Preferences.saveClickInfoFilterBar(ReportCategoryActivity.this);
				}
			});
			mInfoFitlerBar.setVisibility(View.VISIBLE);
		}

		super.registerForContextMenu(mListView);
	}

	private void initDaos() {
		mDao = new GroupDao(this);
		mPreferencesDao = new PreferencesDao(this);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		fillData(itemPosition);
		// Stores the index so onResume can restore the same period next time.
		Preferences.setLastsFilterTime(this, itemPosition);
		return true;
	}

	private void fillData(int filter) {

		// start of today
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR, date.getActualMinimum(Calendar.HOUR));
		date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
		// HOUR is the 12-hour field, so HOUR=0 with AM gives 00:00:00 of today; milliseconds keep
		// their current value.
		date.set(Calendar.AM_PM, Calendar.AM);

		// End of today: HOUR max 11 with PM gives 23:59:59.
		Calendar dateEnd = Calendar.getInstance();
		dateEnd.set(Calendar.HOUR, dateEnd.getActualMaximum(Calendar.HOUR));
		dateEnd.set(Calendar.MINUTE, dateEnd.getActualMaximum(Calendar.MINUTE));
		dateEnd.set(Calendar.SECOND, dateEnd.getActualMaximum(Calendar.SECOND));
		dateEnd.set(Calendar.AM_PM, Calendar.PM);

		switch (filter) {
		// Accumulated: from epoch 0 up to the end of today, or up to the last day of this month
		// when the END_OF_MONTH preference is set.
		case 0:
			date.setTimeInMillis(0);
			if (mPreferencesDao.getFilterAcumulado() == PreferencesDao.FilterAcumulado.END_OF_MONTH
					.ordinal()) {
				dateEnd.set(Calendar.DAY_OF_MONTH,
						dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		// Both bounds are set to 0, so the DAO query receives 0 for start and end.
		case 1:
			date.setTimeInMillis(0);
			dateEnd.setTimeInMillis(0);
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		// Current month: day 1 at 00:00:00 through the last day at 23:59:59.
		case 2:
			date.set(Calendar.DAY_OF_MONTH,
					date.getActualMinimum(Calendar.DAY_OF_MONTH));
			dateEnd.set(Calendar.DAY_OF_MONTH,
					date.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		// From the 15th of March: date goes to Feb 15, then to Feb 1 00:00:00; dateEnd goes to Feb
		// 15 23:59:59, then to Feb 28 (or 29).
		case 3: // last month
			date.add(Calendar.MONTH, -1);
			dateEnd.add(Calendar.MONTH, -1);
			date.set(Calendar.DAY_OF_MONTH,
					date.getActualMinimum(Calendar.DAY_OF_MONTH));
			dateEnd.set(Calendar.DAY_OF_MONTH,
					dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		case 4: // next month
			date.add(Calendar.MONTH, 1);
			dateEnd.add(Calendar.MONTH, 1);
			date.set(Calendar.DAY_OF_MONTH,
					date.getActualMinimum(Calendar.DAY_OF_MONTH));
			dateEnd.set(Calendar.DAY_OF_MONTH,
					dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		// Starts at the beginning of today; from the 15th of March the end is March 30 at
		// 23:59:59.
		case 5: // next 15 days
			dateEnd.add(Calendar.DAY_OF_MONTH, 15);
			searchDateStart = date.getTimeInMillis();
			searchDateEnd = dateEnd.getTimeInMillis();
			fillData();
			setTotal();
			break;
		// Only this case does not reload here; the reload happens when the dialog's confirm button
		// is pressed.
		case 6: // other interval
			selectOtherInterval(date, dateEnd);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		int lastFilter = Preferences.getLastFilterTime(this);
		// Restores the stored period in the dropdown only when the index passes this count check
		// against the navigation items.
		if (getSupportActionBar().getNavigationItemCount() >= lastFilter) {
			getSupportActionBar().setSelectedNavigationItem(lastFilter);
		}
	}

	private void selectOtherInterval(Calendar date, Calendar dateEnd) {
		// The dialog and its listeners are built once and reused; later calls only reset its dates
		// and show it again.
		if (dialogSelectFilterOther == null) {
			dialogSelectFilterOther = new SelectFilterOther(this);
			dialogSelectFilterOther.setTitle(R.string.filter_other_title);
			dialogSelectFilterOther.getMPickDateStart().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// removeDialog drops the cached managed dialog, so onCreateDialog
								// builds a new picker seeded with the dialog's current start date
								// rather than reusing a stale one.
								removeDialog(0);
								showDialog(0);
							} catch (Exception e) {
								e.getMessage();
							}
						}
					});
			dialogSelectFilterOther.getMPickDateEnd().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								removeDialog(1);
								showDialog(1);
							} catch (Exception e) {
								e.getMessage();
							}
						}
					});
			dialogSelectFilterOther.getmConfirm().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Takes the user's chosen interval as the new bounds and reloads both
							// the list and the total.
							searchDateStart = dialogSelectFilterOther
									.getDateStart();
							searchDateEnd = dialogSelectFilterOther.getDateEnd();
							fillData();
							setTotal();
							dialogSelectFilterOther.hide();
						}
					});
			dialogSelectFilterOther.getmCancel().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialogSelectFilterOther.cancel();
						}
					});
		}

		Calendar dateStartC = Calendar.getInstance();
		// With no period set yet (0), the picker starts at today's date.
		if (searchDateStart != 0)
			dateStartC.setTimeInMillis(searchDateStart);
		dialogSelectFilterOther.setDateStart(dateStartC.get(Calendar.DAY_OF_MONTH),
				dateStartC.get(Calendar.MONTH), dateStartC.get(Calendar.YEAR));
		Calendar dateEndC = Calendar.getInstance();
		if (searchDateEnd != 0)
			dateEndC.setTimeInMillis(searchDateEnd);
		dialogSelectFilterOther.setDateEnd(dateEndC.get(Calendar.DAY_OF_MONTH),
				dateEndC.get(Calendar.MONTH), dateEndC.get(Calendar.YEAR));
		dialogSelectFilterOther.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new DatePickerDialog(ReportCategoryActivity.this,
					dialogSelectFilterOther.getMDateStartSetListener(),
					dialogSelectFilterOther.getMYearStart(),
					dialogSelectFilterOther.getMMonthStart(),
					dialogSelectFilterOther.getMDayStart());
			break;
		case 1:
			dialog = new DatePickerDialog(ReportCategoryActivity.this,
					dialogSelectFilterOther.getMDateEndSetListener(),
					dialogSelectFilterOther.getMYearEnd(),
					dialogSelectFilterOther.getMMonthEnd(),
					dialogSelectFilterOther.getMDayEnd());
			break;
		}
		return dialog;
	}

	private void setAttFromBundle() {
		Bundle extras = getIntent().getExtras();
		// Bundle.getLong and getBoolean return 0 and false for missing keys, so a launch without
		// these extras behaves like one with no extras.
		searchDateStart = extras != null ? extras.getLong("date")
				: new Long(0);
		searchDateEnd = extras != null ? extras.getLong("date_end")
				: new Long(0);
		mCost = extras != null ? extras.getBoolean("cost") : Boolean.FALSE;
	}

	/**
	 * Reloads the list from the current bounds, cost flag, projected-total flag, checked accounts
	 * and sort preference; any exception is only printed, leaving the previous list shown.
	 */
	private void fillData() {
		try {
			String sort;
			// Sort preference 0 orders by total, highest first; any other value orders by name.
			if (Preferences.getSortReport(this) == 0) {
				sort = "total DESC";
			} else {
				sort = "name ASC";
			}

			mAdapter.setIsTotalProjetado(isTotalProjetado);
			mAdapter.setIsCost(mCost);
			Cursor c;

			ArrayList<Long> accounts = pickAccounts.getAccountsChecked();
			if (mCost)
				c = mDao.fetchChartGroup(searchDateStart, searchDateEnd, 1,
						isTotalProjetado, accounts, sort);
			else
				c = mDao.fetchChartGroup(searchDateStart, searchDateEnd, 0,
						isTotalProjetado, accounts, sort);

			// startManagingCursor ties the cursor's life to this activity, so it is deactivated
			// and closed with it.
			startManagingCursor(c);
			mAdapter.addItem(c);

			if (mAdapter != null && !mAdapter.isEmpty()) {
				mListView.setSelection(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries the same filters as fillData, minus sort, and passes the sum to the adapter as well
	 * as the footer.
	 */
	private void setTotal() {
		double totalCursor;
		ArrayList<Long> accounts = pickAccounts.getAccountsChecked();
		if (mCost)
			totalCursor = mDao.getChartTotal(searchDateStart, searchDateEnd, 1,
					isTotalProjetado, accounts);
		else
			totalCursor = mDao.getChartTotal(searchDateStart, searchDateEnd, 0,
					isTotalProjetado, accounts);
		mAdapter.setTotal(totalCursor);
		mTotal.setText(Formater.currency(totalCursor));
		// A nonzero total is shown green for income and red for costs; zero is shown white.
		if (totalCursor != 0.0) {
			if (!mCost)
				mTotal.setTextColor(0xFF698B22);
			else
				mTotal.setTextColor(Color.RED);
		} else {
			mTotal.setTextColor(Color.WHITE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Child activities may have used the database, so the DAOs are reopened if they were
		// closed.
		openSQLite();
		if (resultCode == ACTION_MAIN) {
			goMain();
		} else {
			// After preferences only the projected flag is re-read; any other request
			// (transactions) reloads list and total.
			if (requestCode == ACTION_PREFERENCES) {
				isTotalProjetado = mPreferencesDao.isChartTotalProjetado();
				if (dialogSelectFilterOther != null) {
					dialogSelectFilterOther.hide();
				}
			} else {
				fillData();
				setTotal();
				if (dialogSelectFilterOther != null) {
					dialogSelectFilterOther.hide();
				}
			}
		}
	}

	private void goMain() {
		setResult(ACTION_MAIN);
		finish();
	}

	private void initPickAccounts() {
		pickAccounts = new PickAccounts(this);
		// Confirming the account picker reloads with the new selection; cancel just hides the
		// dialog for reuse.
		pickAccountsDialog = pickAccounts.create(new PickDialogCallBack() {

			@Override
			public void ok() {
				fillData();
				setTotal();
			}

			@Override
			public void cancel() {
				pickAccountsDialog.hide();
			}
		}, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_category, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.preferences:
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivityForResult(i, ACTION_PREFERENCES);
			break;
		case R.id.filter:
			pickAccountsDialog.show();
			break;
		case R.id.sort_name:
			// Only the list is reloaded: the total does not depend on sort order.
			Preferences.setSortReport(this, 1);
			fillData();
			break;
		case R.id.sort_value:
			Preferences.setSortReport(this, 0);
			fillData();
			break;
		default:
			r = super.onOptionsItemSelected(item);
			break;
		}
		return r;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeSQLite();
		if (dialogSelectFilterOther != null) {
			// Dismissed so the dialog's window is not left attached after the activity is
			// destroyed.
			dialogSelectFilterOther.dismiss();
		}
	}

	private void closeSQLite() {
		if (mDao != null) {
			mDao.close();
		}
		if (mPreferencesDao != null) {
			mPreferencesDao.close();
		}
	}

	private void openSQLite() {
		// Each DAO is opened only when its database is missing or closed, so repeated calls do not
		// reopen a live connection.
		if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
			mDao.open();
		}
		if (mPreferencesDao.getmDb() == null
				|| !mPreferencesDao.getmDb().isOpen()) {
			mPreferencesDao.open();
		}
	}
}
