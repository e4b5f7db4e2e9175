/*
 * Records a transfer of money between two accounts as a pair of transactions tied to one new batch
 * row. The source account comes from saved state or the launching intent; when none is given, the
 * user picks it from a spinner. Each source choice rebuilds the destination spinner through
 * refreshTo. Save reads both spinners, the amount and the chosen day, and writes both rows through
 * DAOs whose database handles are opened in onCreate and closed in onDestroy. Any failure while
 * loading accounts or saving ends the activity.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Screen state lives in fields shared by the lifecycle callbacks, spinner listeners and save(), so
 * the order of steps in onCreate matters: DAOs must exist before openSQLite, and views before
 * listeners and the date display.
 */
public class TransferActivity extends ActionBarActivity {

	protected EditText mDesc;
	protected EditText mValue;
	private Button mSave;
	private Button mCancel;
	protected Button mPickDate;

	protected int mYear;
	protected int mMonth;
	protected int mDay;

	/**
	 * Id passed to showDialog and matched in onCreateDialog; it has no other meaning.
	 */
	static final int DATE_DIALOG_ID = 0;
	protected Spinner mTransferAccount;
	protected DbAdapter mDbHelper;
	/**
	 * Source account id; 0 or less means no preset source and tells onCreate and save() to use the
	 * from-spinner instead. A from-spinner selection overwrites it.
	 */
	private long mFromRowID = 0;
	private AccountDao mAccountDao;
	private TransactionDao mTransactionDao;
	private String mFromName;
	private Spinner mTransferFromAccount;
	/**
	 * Destination colors, in the same order as the destination spinner rows, so a selected
	 * position indexes straight into it.
	 */
	private ArrayList<Long> mAccountsColors;
	/**
	 * Same role as mAccountsColors, but for the source spinner.
	 */
	private ArrayList<Long> mAccountsFromColors;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Transfer");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Order matters: openSQLite calls methods on the DAOs, so they must be built first.
		initDaos();
		openSQLite();

		initViews();

		initListeners();

		getSupportActionBar().setTitle(getString(R.string.menu_transfer));

		prepareDatePick();

		// Must run before the branch below, which depends on mFromRowID.
		setIntentBudle(savedInstanceState);

		// No preset source: the user picks one, and the destination list is only built once a
		// source is selected.
		if (mFromRowID <= 0) {
			this.findViewById(R.id.transf_from).setVisibility(View.VISIBLE);
			
			Cursor accountFromCursor = null;
			try {
				accountFromCursor = mAccountDao.fetchAll(false);
				startManagingCursor(accountFromCursor);
				
				// With no accounts there is nothing to transfer from; the dialog cannot be
				// cancelled, so its OK button is the only way out, and it closes the activity.
				if (accountFromCursor.getCount() <= 0) {
					accountFromCursor.close();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.error_min_transfer_account)
							.setTitle(R.string.atencao);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									TransferActivity.this.finish();
								}
							});
					builder.setCancelable(false);
					builder.create().show();
				} else {
	
					SimpleCursorAdapter adapter_transfer = new SimpleCursorAdapter(
							this, android.R.layout.simple_spinner_item,
							accountFromCursor, new String[] { "name" },
							new int[] { android.R.id.text1 });
					adapter_transfer
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mTransferFromAccount.setAdapter(adapter_transfer);
	
					int countAdapter = mTransferFromAccount.getAdapter().getCount();
					mAccountsFromColors = new ArrayList<Long>();
					// Walks the cursor once, moving to each adapter position, to cache colors.
					// SimpleCursorAdapter shares the cursor, so its position changes here as well.
					for (int x = 0; x < countAdapter; x++) {
						accountFromCursor.moveToPosition(x);
						mAccountsFromColors.add(accountFromCursor.getLong(accountFromCursor.getColumnIndex("color")));
					}
					
					mTransferFromAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int position, long id) {
							
							// For a cursor adapter, id is the selected row's id, which becomes the
							// source for refreshTo and save().
							mFromRowID = id;
							mFromName = ((Cursor) arg0.getItemAtPosition(position)).getString(1);
							
							// The destination list is only rebuilt when a non-null color exists at
							// this position.
							if (mAccountsFromColors.size() != 0 && mAccountsFromColors.get(position) != null) {
								((LinearLayout)	mTransferFromAccount.getParent()).findViewById(R.id.account_from_color).setBackgroundColor(mAccountsFromColors.get(position).intValue());
								
								refreshTo();
							}
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			} catch (Exception e) {
				if (accountFromCursor != null)
					accountFromCursor.close();
				
				Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			this.findViewById(R.id.transf_from).setVisibility(View.GONE);
			
			// Preset source: the destination list is built straight away, and the source name is
			// read once for the description text in save().
			refreshTo();

			Cursor accountFrom = mAccountDao.fetch(mFromRowID);
			startManagingCursor(accountFrom);
			mFromName = accountFrom.getString(accountFrom.getColumnIndex("name"));
			accountFrom.close();
		}

	}

	/**
	 * Rebuilds the destination spinner from fetchAllElse for the current mFromRowID. It runs again
	 * on every source selection, replacing the adapter, the color list and the listener each time.
	 */
	protected void refreshTo() {
		Cursor accountCursor = null;
		try {
			accountCursor = mAccountDao.fetchAllElse(mFromRowID, true);
			startManagingCursor(accountCursor);
	
			// An empty destination list gets the same blocking dialog as an empty source list,
			// ending the activity.
			if (accountCursor.getCount() <= 0) {
				accountCursor.close();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_min_transfer_account).setTitle(
						R.string.atencao);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								TransferActivity.this.finish();
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			} else {
				
				SimpleCursorAdapter adapter_transfer = new SimpleCursorAdapter(this,
						android.R.layout.simple_spinner_item, accountCursor,
						new String[] { "name" }, new int[] { android.R.id.text1 });
				adapter_transfer
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mTransferAccount.setAdapter(adapter_transfer);
				
				int countAdapter = mTransferAccount.getAdapter().getCount();
				mAccountsColors = new ArrayList<Long>();
				for (int x = 0; x < countAdapter; x++) {
					accountCursor.moveToPosition(x);
					mAccountsColors.add(accountCursor.getLong(accountCursor.getColumnIndex("color")));
				}
				
				mTransferAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Colors are stored as long and narrowed with intValue(). For example,
						// 0xFFFF0000 stored as 4294901760 becomes -65536, the signed int form of
						// the same ARGB color that setBackgroundColor expects.
						if (mAccountsColors.size() != 0 && mAccountsColors.get(position) != null)
							((LinearLayout)	mTransferAccount.getParent()).findViewById(R.id.account_color).setBackgroundColor(mAccountsColors.get(position).intValue());
						
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
			}
		} catch (Exception e) {
			if (accountCursor != null)
				accountCursor.close();
			
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initDaos() {
		mDbHelper = new DbAdapter(this);
		mAccountDao = new AccountDao(this);
		mTransactionDao = new TransactionDao(this);
	}

	private void initViews() {
		
		// Only the condensed face is applied here. The regular face is requested but its result is
		// not kept.
		Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
		Fonts.getInstance().getRobotoRegular(getAssets());

		((TextView)findViewById(R.id.transfer)).setTypeface(robotoCondensed);
		
		mDesc = (EditText) findViewById(R.id.desc);
		mDesc.setTypeface(robotoCondensed);
		mValue = (EditText) findViewById(R.id.value);
		mValue.setTypeface(robotoCondensed);
		mTransferAccount = (Spinner) findViewById(R.id.transfer_account);

		mPickDate = (Button) findViewById(R.id.pickDate);
		mPickDate.setTypeface(robotoCondensed);

		((TextView)findViewById(R.id.transfer_from)).setTypeface(robotoCondensed);
		mTransferFromAccount = (Spinner) findViewById(R.id.transfer_from_account);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The shared OK button is relabelled as the transfer action; it runs save(), and cancel runs
	 * cancel().
	 */
	public void initListeners() {
		mSave = (Button) findViewById(R.id.ok);
		mSave.setText(getString(R.string.transfer));
		mSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				save();
			}
		});

		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cancel();
			}
		});

	}

	/**
	 * Colors the text by sign: 12.5 shows green, -3 red, and 0 white. The text comes from
	 * Formater.currency.
	 */
	public void setTextViewTotal(double totalCursor, TextView view) {
		if (totalCursor > 0)
			view.setTextColor(0xFF698B22);
		else if (totalCursor < 0)
			view.setTextColor(Color.RED);
		else
			view.setTextColor(Color.WHITE);

		view.setText(Formater.currency(totalCursor));
	}

	private void prepareDatePick() {
		mPickDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		// The date defaults to today. mMonth uses Calendar's zero-based months, which is also what
		// DatePickerDialog expects.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
	}

	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setIntentBudle(Bundle savedInstanceState) {

		// Saved state is checked first, then the intent extra "account__id". When neither gives a
		// positive value, the result stays 0 and the source spinner is used.
		mFromRowID = savedInstanceState == null ? 0 : (savedInstanceState
				.getLong("account__id"));
		if (mFromRowID <= 0) {
			Bundle extras = getIntent().getExtras();
			mFromRowID = extras != null ? extras
					.getLong("account__id") : 0;
		}
	}

	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Parse failures are swallowed and return 0, so bad input reaches save() as zero and triggers
	 * the empty-value message.
	 */
	protected double getValue(EditText mValue) {
		double d = 0;
		try {
			d = Formater.currency(mValue.getText().toString());
		} catch (Exception e) {
		}
		return d;
	}

	public void save() {
		try {
			// Without a preset source, columns 0 and 1 of the selected source row are read as id
			// and name. Otherwise the preset or picked id and the name cached with it are used.
			String accountIDFrom = mFromRowID <= 0 ? 
					((Cursor) mTransferFromAccount.getSelectedItem())
					.getString(0) : String.valueOf(mFromRowID);

			String accountFrom = mFromRowID <= 0 ? 
					((Cursor) mTransferFromAccount
							.getSelectedItem()).getString(1) : mFromName;

			String accountID = ((Cursor) mTransferAccount.getSelectedItem())
					.getString(0);
			String account = ((Cursor) mTransferAccount.getSelectedItem())
					.getString(1);

			String desc = mDesc.getText().toString();
			double value = getValue(mValue);

			// Zero, including unparseable input, is rejected, and the screen stays open for
			// correction.
			if (value == 0) {
				Toast.makeText(this, getString(R.string.error_value_empty),
						Toast.LENGTH_LONG).show();
			} else {

				// Creation time is the real clock. The transaction date is the picked day built
				// below.
				long date_created = Calendar.getInstance().getTimeInMillis();

				Calendar date = Calendar.getInstance();
				date.set(Calendar.YEAR, mYear);
				date.set(Calendar.MONTH, mMonth);
				date.set(Calendar.DAY_OF_MONTH, mDay);
				// Clearing HOUR and HOUR_OF_DAY, then minutes, seconds and milliseconds, pins the
				// timestamp to local midnight of the chosen day.
				date.set(Calendar.HOUR, date.getMinimum(Calendar.HOUR));
				date.set(Calendar.HOUR_OF_DAY, date.getMinimum(Calendar.HOUR_OF_DAY));
				date.set(Calendar.MINUTE, date.getMinimum(Calendar.MINUTE));
				date.set(Calendar.SECOND, date.getMinimum(Calendar.SECOND));
				date.set(Calendar.MILLISECOND, date.getMinimum(Calendar.MILLISECOND));

				String to = getString(R.string.msg_transfer_to);
				String from = getString(R.string.msg_transfer_from);

				String desc_to = to + ": " + account + ". \r\n" + desc;
				String desc_from = from + ": " + accountFrom + ". \r\n" + desc;
				
				// The batch DAO reuses the account DAO's open database, not a connection of its
				// own.
				LoteDao daoLote = new LoteDao(this);
				daoLote.setmDb(mAccountDao.getmDb());
				// One batch id links both rows, and both share the same date, value and creation
				// time.
				Long lote__id = daoLote.create(date_created);
				
				// Rows differ only in description, account id and the fourth argument, 1 here and
				// 0 in the next call.
				mTransactionDao.create(desc_to, null, date.getTimeInMillis(),
						1, value, accountIDFrom, 1,
						date_created, lote__id, 1, 0);

				mTransactionDao
						.create(desc_from,
								null,
								date.getTimeInMillis(),
								0, value,
								accountID, 1,
								date_created, lote__id, 1, 0);

				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("Transfer", e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void updateDisplay() {

		// The format gives the full weekday name, the unpadded day, the full month name and a
		// four-digit year, in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, mYear);
		date.set(Calendar.MONTH, mMonth);
		date.set(Calendar.DAY_OF_MONTH, mDay);

		mPickDate.setText(sdf.format(date.getTime()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Activity-managed dialogs are built once and then reused, so later openings keep the
		// dialog's own last date rather than re-reading mYear, mMonth and mDay.
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after the superclass teardown and releases all three DAO handles together.
		closeSQLite();
	}

	protected void closeSQLite() {
		if (mDbHelper != null)
			mDbHelper.close();
		if (mAccountDao != null)
			mAccountDao.close();
		if (mTransactionDao != null)
			mTransactionDao.close();
	}

	protected void openSQLite() {
		// Each handle is opened only when missing or closed, so calling this twice leaves already
		// open connections untouched.
		if (mDbHelper.getmDb() == null || !mDbHelper.getmDb().isOpen())
			mDbHelper.open();
		if (mAccountDao.getmDb() == null || !mAccountDao.getmDb().isOpen())
			mAccountDao.open();
		if (mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen())
			mTransactionDao.open();
	}
}
