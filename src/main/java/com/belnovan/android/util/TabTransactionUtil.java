/*
 * Base screen logic for creating or editing a transaction, with subclasses supplying their own
 * views, listeners, field filling and saved values through the four abstract hooks. populateFields
 * sets the date to today, loads the account and group spinners from the DAOs, runs the subclass
 * hook and then relabels the type toggle. The account spinner keeps parallel lists of colors and
 * card flags indexed by adapter position, which isFat and the selection listener read. save passes
 * the subclass's ContentValues to an edit task when a row id exists, or to a create task
 * otherwise, and returns the lote and transaction ids in the result intent.
 */
package com.belnovan.android.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belnovan.android.activity.AccountEditActivity;
import com.belnovan.android.activity.GroupEditActivity;
import com.belnovan.android.activity.PreferencesActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;

import incomeincloud.android.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class TabTransactionUtil extends CrudUtil {
	/**
	 * Set only by updateDisplay, and setDtFatura calls toString on it, so updateDisplay must run
	 * before any invoice-date lookup.
	 */
	private Long transactionTime;
	protected ToggleButton mType;
	protected ToggleButton mConfirm;
	private ImageButton mConfigAlert;
	protected EditText mDesc;
	protected EditText mValue;
	protected Button mPickDate;
	protected CheckBox mReplicCategory;
	protected CheckBox mReplicCapital;
	protected CheckBox mReplicValue;
	protected CheckBox mNotifyTransaction;
	private TextView mDtFat;
	protected Spinner mAccountSpinner;
	private ImageView mAccountCard;
	protected Spinner mGroupSpinner;
	protected int mYear;
	protected int mMonth;
	protected int mDay;
	protected long mGroupRowID = 0l;
	protected GroupDao mGroupDao;
	protected AccountDao mAccountDao;
	protected TransactionDao mTransactionDao;
	/**
	 * Rebuilt on each setAccountSpinner call, one entry per adapter position, in step with
	 * mAccountsCards.
	 */
	private ArrayList<Long> mAccountsColors;
	private ArrayList<Boolean> mAccountsCards;
	private static final int REQUEST_NEW_ACCOUNT = 2;
	protected static final int ACTION_CREATE_GROUP = 1;
	protected static final int REQUEST_PREFERENCES = 3;
	protected boolean mIsParcela;
	protected boolean mIsNotify;
	protected boolean mIsTransf;
	protected ImageButton mNewGroup;
	protected final int DATE_DIALOG_ID = 0;
	/**
	 * 1 selects expense mode; prepareComboType and getType treat any other value as income.
	 */
	protected int expenseTransaction;
	protected Long mAccountRowID;
	protected Long mLoteRowID;
	protected abstract ArrayList<ContentValues> saveState();
	protected abstract void populateFieldsSpecific();
	protected abstract void initListenersSpecific();
	protected abstract void initViewsSpecific();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setTitle(this.getString(R.string.menu_newTransactions));
	}

	@Override
	public void save() {
		// The busy indicator and the disabled button are undone here only when saveState returns
		// null; on success the callback finishes the activity instead.
		setSupportProgressBarIndeterminateVisibility(true);
		mButtonPositive.setEnabled(false);
		ArrayList<ContentValues> contents = saveState();
		if (contents != null) {
			AsyncTransaction.CallbackAsyncTransac callback = new AsyncTransaction.CallbackAsyncTransac() {

				@Override
				public void onFinish(Long rowID) {
					// The result bundle carries each id only when it is non-null, so the caller
					// may receive neither, one or both.
					mRowId = rowID;
					Bundle bundle = new Bundle();
					if (mLoteRowID != null) {
						bundle.putLong("lote__id", mLoteRowID);
					}
					if (mRowId != null) {
						bundle.putLong("transaction__id", mRowId);
					}
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			};

			AsyncTask<ArrayList<ContentValues>, Void, Long> async;

			// A positive row id means an existing transaction is edited. Replication flags are
			// passed only for a parcel or transfer that belongs to a lote; transfers skip category
			// and capital replication but still pass value replication.
			if (mRowId != null && mRowId > 0) {
				async = new AsyncEditTransaction(this, callback);
				if ((mIsParcela || mIsTransf) && mLoteRowID != null && mLoteRowID > 0) {
					if (mReplicCategory != null && !mIsTransf) {
						((AsyncEditTransaction) async).setReplicCategoryLote(mReplicCategory.isChecked());
					}
					if (mReplicValue != null) {
						((AsyncEditTransaction) async).setReplicValueLote(mReplicValue.isChecked());
					}
					if (mReplicCapital != null && !mIsTransf) {
						((AsyncEditTransaction) async).setReplicCapitalLote(mReplicCapital.isChecked());
					}
				}
				((AsyncEditTransaction) async).setIsFat(isFat());
				((AsyncEditTransaction) async).setAlreadyNotify(mIsNotify);
			} else {
				// A new transaction passes only the card-account flag.
				async = new AsyncTransaction(this, callback);
				((AsyncTransaction) async).setIsFat(isFat());
			}

			async.execute(contents);
		} else {
			mButtonPositive.setEnabled(true);
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * True only when the spinner and card list exist, the selected position is at least 0 and
	 * inside the list, and that entry is true; with nothing selected the spinner reports -1 and
	 * this returns false.
	 */
	protected boolean isFat() {
		boolean isFat = (mAccountSpinner != null && mAccountsCards != null && mAccountSpinner.getSelectedItemPosition() >= 0 ? (mAccountsCards != null && mAccountsCards.size() > mAccountSpinner.getSelectedItemPosition() && mAccountsCards
				.get(mAccountSpinner.getSelectedItemPosition())) == true : false);
		return isFat;
	}

	@Override
	protected void initDaos() {
		mGroupDao = new GroupDao(this);
		mAccountDao = new AccountDao(this);
		mTransactionDao = new TransactionDao(this);
	}

	/**
	 * mType is always left checked, and its on and off labels are swapped per mode, so the checked
	 * face always names the current mode: in expense mode "cost" is on, otherwise "income" is on.
	 */
	protected void prepareComboType() {
		mType.setChecked(true);
		if (isExpenseTransaction() == 1) {
			mConfirm.setBackgroundResource(R.drawable.btn_is_cost_confirm);
			mType.setBackgroundResource(R.drawable.btn_is_cost);
			if (mConfirm.isChecked()) {
				mConfirm.setText(this.getString(R.string.confirm_expense_yes));
			} else {
				mConfirm.setText(this.getString(R.string.confirm_expense_no));
			}
			mConfirm.setTextOff(this.getString(R.string.confirm_expense_no));
			mConfirm.setTextOn(this.getString(R.string.confirm_expense_yes));

			mType.setText(this.getString(R.string.cost));
			mType.setTextOn(this.getString(R.string.cost));
			mType.setTextOff(this.getString(R.string.income));

		} else {
			mConfirm.setBackgroundResource(R.drawable.btn_is_income_confirm);
			mType.setBackgroundResource(R.drawable.btn_is_income);
			if (mConfirm.isChecked()) {
				mConfirm.setText(this.getString(R.string.confirm_income_yes));
			} else {
				mConfirm.setText(this.getString(R.string.confirm_income_no));
			}
			mConfirm.setTextOff(this.getString(R.string.confirm_income_no));
			mConfirm.setTextOn(this.getString(R.string.confirm_income_yes));

			mType.setText(this.getString(R.string.income));
			mType.setTextOn(this.getString(R.string.income));
			mType.setTextOff(this.getString(R.string.cost));
		}
	}

	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
		// Each value comes from the saved state first, then from the intent extras. A missing
		// extra reads as 0, not null, so a fresh screen gets lote id 0, which setLoteID treats as
		// no lote.
		mAccountRowID = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("account__id");
		if (mAccountRowID == null) {
			Bundle extras = getIntent().getExtras();
			mAccountRowID = extras != null ? extras.getLong("account__id") : 0L;
		}

		mLoteRowID = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("lote__id");
		if (mLoteRowID == null) {
			Bundle extras = getIntent().getExtras();
			mLoteRowID = extras != null ? extras.getLong("lote__id") : 0L;
		}

		// With no saved value and no extra this falls back to 0, so the screen opens in income
		// mode.
		Integer isExpense = savedInstanceState == null ? null : (Integer) savedInstanceState.getSerializable("cost");
		if (isExpense == null) {
			Bundle extras = getIntent().getExtras();
			isExpense = extras != null ? extras.getInt("cost") : 0;
		}
		setExpenseTransaction(isExpense);
	}

	@Override
	protected void populateFields() {
		// Order matters: updateDisplay runs while mAccountsCards is still null, so isFat is false
		// and no invoice lookup starts. setGroupSpinner may hide the account row, so the account
		// spinner must exist first. prepareComboType runs last because it reads the confirm state
		// the subclass may have set.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		setAccountSpinner(mAccountRowID);
		setGroupSpinner(0l);
		populateFieldsSpecific();
		prepareComboType();
	}

	/**
	 * A failed fetch shows a toast and leaves the cursor null. An empty result opens account
	 * creation, which onActivityResult handles. Item ids come from the cursor's _id column and are
	 * matched against rowID to preselect an account and show its card icon and color.
	 */
	public void setAccountSpinner(Long rowID) {
		Cursor cursor = null;
		try {
			cursor = mAccountDao.fetchAll(true);
		} catch (Exception e) {
			Toast.makeText(this, this.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
		if (cursor != null) {
			startManagingCursor(cursor);
			if (cursor.getCount() == 0) {
				Intent intent = new Intent(this, AccountEditActivity.class);
				intent.putExtra("firstAccount", true);
				startActivityForResult(intent, REQUEST_NEW_ACCOUNT);
			}
		}
		mAccountSpinner = (Spinner) findViewById(R.id.spinner_account);
		SimpleCursorAdapter adapter_account = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, new String[] { "name" },
				new int[] { android.R.id.text1 });
		adapter_account.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountSpinner.setAdapter(adapter_account);

		LinearLayout accountColorView = (LinearLayout) mAccountSpinner.getParent();
		View accountColor = accountColorView.findViewById(R.id.account_color);

		int countAdapter = mAccountSpinner.getAdapter().getCount();
		mAccountsColors = new ArrayList<Long>();
		mAccountsCards = new ArrayList<Boolean>();
		// The cursor is moved to each adapter position so the color and is_card lists line up
		// index for index with the spinner items.
		for (int x = 0; x < countAdapter; x++) {
			cursor.moveToPosition(x);
			mAccountsColors.add(cursor.getLong(cursor.getColumnIndex("color")));
			mAccountsCards.add(cursor.getInt(cursor.getColumnIndex("is_card")) == 1);
			if (rowID != null && (mAccountSpinner.getAdapter().getItemId(x) == (rowID))) {
				mAccountSpinner.setSelection(x);
				if (mAccountsCards.size() > 0 && mAccountsCards.get(x) != null) {
					if (mAccountsCards.get(x)) {
						mAccountCard.setVisibility(View.VISIBLE);
					} else {
						mAccountCard.setVisibility(View.GONE);
					}
				}
				if (mAccountsColors.size() == 0 || mAccountsColors.get(x) == null) {
					return;
				}
				accountColor.setBackgroundColor(mAccountsColors.get(x).intValue());
			}
		}
		// Card accounts show the card icon, look up the invoice date, uncheck the notify box and
		// hide its row. Other accounts hide the invoice date and show the notify row. Both cases
		// then repaint the color strip.
		mAccountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mAccountsCards.size() > 0 && mAccountsCards.get(position) != null) {
					if (mAccountsCards.get(position)) {
						mAccountCard.setVisibility(View.VISIBLE);
						setDtFatura(id);
						mNotifyTransaction.setChecked(false);
						((View) mNotifyTransaction.getParent()).setVisibility(View.GONE);
					} else {
						mDtFat.setVisibility(View.GONE);
						mAccountCard.setVisibility(View.GONE);
						((View) mNotifyTransaction.getParent()).setVisibility(View.VISIBLE);
					}
				}
				if (mAccountsColors.size() == 0 || mAccountsColors.get(position) == null) {
					return;
				}
				LinearLayout accountColorView = (LinearLayout) mAccountSpinner.getParent();
				View accountColor = accountColorView.findViewById(R.id.account_color);
				accountColor.setBackgroundColor(mAccountsColors.get(position).intValue());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * A nonzero id selects the matching group. Zero with an existing row id hides the group and
	 * account rows and locks the type toggle, and it needs mAccountSpinner already set.
	 */
	public void setGroupSpinner(long id_group) {
		mGroupRowID = id_group;
		Cursor c = null;
		try {
			c = mGroupDao.fetchAll();
		} catch (Exception e) {
			Toast.makeText(this, this.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
		if (c != null) {
			startManagingCursor(c);
		}
		mGroupSpinner = (Spinner) findViewById(R.id.spinner_group);
		SimpleCursorAdapter adapter_group = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] { "name" },
				new int[] { android.R.id.text1 });
		adapter_group.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGroupSpinner.setAdapter(adapter_group);

		if (mGroupRowID != 0) {
			int countGroupAdapter = mGroupSpinner.getAdapter().getCount();
			for (int x = 0; x < countGroupAdapter; x++) {
				if (mGroupSpinner.getAdapter().getItemId(x) == (id_group)) {
					mGroupSpinner.setSelection(x);
					break;
				}
			}
		} else if (mRowId != null && mRowId > 0) {
			// editing an existing transaction: group, type and account are fixed
			mGroupSpinner.setEnabled(false);
			((View) mGroupSpinner.getParent()).setVisibility(View.GONE);
			mType.setEnabled(false);
			((View) mAccountSpinner.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike getDate, the stored millis keep the current time of day, with only year, month and
	 * day replaced by the chosen values.
	 */
	protected void updateDisplay() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, mYear);
		date.set(Calendar.MONTH, mMonth);
		date.set(Calendar.DAY_OF_MONTH, mDay);
		transactionTime = date.getTimeInMillis();
		mPickDate.setText(sdf.format(date.getTime()));
		// For a card account, the invoice month depends on the date, so it is looked up again
		// after each date change.
		if (isFat()) {
			setDtFatura(mAccountSpinner.getSelectedItemId());
		}
	}

	/**
	 * Keeps the three date fields in sync with the picker, then refreshes the label and
	 * transactionTime.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DATE_DIALOG_ID:
			d = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		default:

		}
		return d;
	}

	/**
	 * Before the spinners reload, any DAO whose database is null or closed is reopened. A new
	 * account reloads the list with id 0, and a new group is selected by the id in the result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		openSQLite();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_NEW_ACCOUNT:
				setAccountSpinner(0l);
				break;
			case ACTION_CREATE_GROUP:
				mGroupRowID = data.getLongExtra("group__id", 0);
				setGroupSpinner(mGroupRowID);
			}

		} else {
			// leaving without creating the first account closes the screen
			if (requestCode == REQUEST_NEW_ACCOUNT) {
				this.finish();
			}
		}
	}

	public void newGroup() {
		Intent i = new Intent(this, GroupEditActivity.class);
		startActivityForResult(i, ACTION_CREATE_GROUP);
	}

	/**
	 * The chosen day at midnight. HOUR and HOUR_OF_DAY are both zeroed so neither the 12-hour nor
	 * the 24-hour field keeps the current hour.
	 */
	protected Calendar getDate() {
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, mYear);
		date.set(Calendar.MONTH, mMonth);
		date.set(Calendar.DAY_OF_MONTH, mDay);
		date.set(Calendar.HOUR, date.getMinimum(Calendar.HOUR));
		date.set(Calendar.HOUR_OF_DAY, date.getMinimum(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, date.getMinimum(Calendar.MINUTE));
		date.set(Calendar.SECOND, date.getMinimum(Calendar.SECOND));
		date.set(Calendar.MILLISECOND, date.getMinimum(Calendar.MILLISECOND));
		return date;
	}

	/**
	 * Today at 00:00:00.000 in the default time zone, in milliseconds.
	 */
	protected long getDateCreated() {
		Calendar dateCreated = Calendar.getInstance();
		dateCreated.set(Calendar.HOUR, dateCreated.getMinimum(Calendar.HOUR));
		dateCreated.set(Calendar.HOUR_OF_DAY, dateCreated.getMinimum(Calendar.HOUR_OF_DAY));
		dateCreated.set(Calendar.MINUTE, dateCreated.getMinimum(Calendar.MINUTE));
		dateCreated.set(Calendar.SECOND, dateCreated.getMinimum(Calendar.SECOND));
		dateCreated.set(Calendar.MILLISECOND, dateCreated.getMinimum(Calendar.MILLISECOND));
		long date_created = dateCreated.getTimeInMillis();
		return date_created;
	}

	/**
	 * A lote is created only when none is set (null or 0). The lote DAO shares the transaction
	 * DAO's database handle, so both write through one connection; failures from create propagate
	 * to the caller.
	 */
	protected void setLoteID(long date_created) throws Exception {
		if (mLoteRowID == null || mLoteRowID == 0) {
			LoteDao dao = new LoteDao(this);
			dao.setmDb(mTransactionDao.getmDb());
			mLoteRowID = dao.create(date_created);
		}
	}

	/**
	 * Since prepareComboType leaves mType checked, this yields 1 in expense mode and 0 in income
	 * mode. For example, expense mode with the toggle checked keeps 1, and income mode with it
	 * checked gives 0.
	 */
	protected int getType() {
		int type = 1;
		if (isExpenseTransaction() == 1) {
			if (!mType.isChecked()) {
				type = 0;
			}
		} else {
			if (mType.isChecked()) {
				type = 0;
			}
		}
		return type;
	}

	public void setExpenseTransaction(int expenseTransaction) {
		this.expenseTransaction = expenseTransaction;
	}

	public int isExpenseTransaction() {
		return expenseTransaction;
	}

	/**
	 * Binds the shared views and fonts, and makes the confirm text light when checked and dark
	 * when not. The subclass hook runs last so it can use the views bound here.
	 */
	protected void initViewsAdvanced() {
		mAccountCard = (ImageView) this.findViewById(R.id.account_card);

		Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
		Typeface robotoRegular = Fonts.getInstance().getRobotoRegular(getAssets());
		mDesc = (EditText) this.findViewById(R.id.desc);
		mDesc.setTypeface(robotoRegular);
		mValue = (EditText) this.findViewById(R.id.value);
		mValue.setTypeface(robotoCondensed);
		mPickDate = (Button) this.findViewById(R.id.pickDate);
		mPickDate.setTypeface(robotoCondensed);
		mDtFat = (TextView) this.findViewById(R.id.dt_fat);
		mDtFat.setTypeface(robotoCondensed);
		mNotifyTransaction = (CheckBox) this.findViewById(R.id.notify_transaction);
		mNotifyTransaction.setTypeface(robotoCondensed);
		mNewGroup = (ImageButton) this.findViewById(R.id.new_group);
		mConfirm = (ToggleButton) this.findViewById(R.id.confirm);
		mConfirm.setTypeface(robotoRegular);
		mConfirm.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mConfirm.setTextColor(getResources().getColor(R.color.text_light));
				} else {
					mConfirm.setTextColor(getResources().getColor(R.color.text_dark));
				}
			}
		});
		mType = (ToggleButton) this.findViewById(R.id.type);
		mType.setTypeface(robotoRegular);

		mConfigAlert = (ImageButton) this.findViewById(R.id.action_config_alert);
		mConfigAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(TabTransactionUtil.this, PreferencesActivity.class), REQUEST_PREFERENCES);
			}
		});
		initViewsSpecific();
	}

	@Override
	protected void setActivityTitle() {
	}

	protected void initListenersAdvanced() {
		mConfigAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(TabTransactionUtil.this, PreferencesActivity.class), REQUEST_PREFERENCES);
			}
		});
		mNewGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				newGroup();
			}
		});
		mPickDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		// A click flips the toggle's own checked state; the listener flips the mode, clears
		// confirmation and calls prepareComboType, which checks the toggle again with swapped
		// labels.
		mType.setOnClickListener(new ToggleButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpenseTransaction() == 1) {
					setExpenseTransaction(0);
				} else {
					setExpenseTransaction(1);
				}
				mConfirm.setChecked(false);
				prepareComboType();
			}
		});

		initListenersSpecific();

	}

	/**
	 * Any parse failure is swallowed and yields 0.
	 */
	protected double getValue(EditText mValue) {
		double d = 0d;
		try {
			d = Formater.currency(mValue.getText().toString());
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * Each DAO is null-checked, so this is callable before initDaos has run.
	 */
	@Override
	protected void closeSQLite() {
		if (mAccountDao != null) {
			mAccountDao.close();
		}
		if (mTransactionDao != null) {
			mTransactionDao.close();
		}
		if (mGroupDao != null) {
			mGroupDao.close();
		}
	}

	@Override
	protected void openSQLite() {
		if (mAccountDao.getmDb() == null || !mAccountDao.getmDb().isOpen()) {
			mAccountDao.open();
		}
		if (mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen()) {
			mTransactionDao.open();
		}
		if (mGroupDao.getmDb() == null || !mGroupDao.getmDb().isOpen()) {
			mGroupDao.open();
		}
	}

	/**
	 * The account id and transactionTime go to the task as strings; the callback hides the busy
	 * indicator and shows the returned month and year.
	 */
	protected void setDtFatura(long idAccount) {
		this.setSupportProgressBarIndeterminateVisibility(true);
		AsyncGetFatDate.Callback callback = new AsyncGetFatDate.Callback() {

			@Override
			public void onFinish(Calendar date) {
				TabTransactionUtil.this.setSupportProgressBarIndeterminateVisibility(false);
				mDtFat.setText(TabTransactionUtil.this.getString(R.string.dt_fat) + " " + DateGMT.dateDisplay(date, "MMMM / yyyy"));
				mDtFat.setVisibility(View.VISIBLE);
			}
		};
		AsyncGetFatDate async = new AsyncGetFatDate(this, callback);
		async.execute(new String[] { String.valueOf(idAccount), transactionTime.toString() });
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

}
