/*
 * Edits a bank account's name, color and opening balance, and stops the free build from creating
 * more accounts than allowed. onCreate reads the bundle and binds the in-app billing service. Once
 * that service connects, a new account (mRowId null or 0) triggers checkPremium, which chains
 * getBilling, an account count and purchase queries to set needBuy. needBuy stays null until that
 * chain finishes, and save does nothing while it is null. After the check, save runs saveState,
 * which creates or updates the account row. firstValue then creates or updates the account's
 * opening transaction and links it back to the row.
 */
package com.belnovan.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.service.AsyncSumAccounts;
import com.belnovan.android.util.CrudUtil;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;

import java.util.Calendar;

public class AccountEditActivity extends CrudUtil {

	private static final String COLOR_PREFERENCE_KEY = "color";
	/**
	 * Request code used to open PremiumActivity from save.
	 */
	private static final int REQUEST_BUY_BILLING = 137;
	private AccountDao mDao;
	private TransactionDao mDaoTransfer;
	private EditText mNomeText;
	private EditText mValue;

	private Bundle mBundle;

	public static final String FIRST_ACCOUNT = "firstAccount";
	/**
	 * Read from the bundle and controls whether the first-account hint is shown in
	 * initViewsAdvanced.
	 */
	private boolean mFirstAccount;

	protected boolean colorHasChange;

	/**
	 * Raw color int. A value of 0 means no color was chosen, and saveState rejects it.
	 */
	private int mAtualColor;
	/**
	 * Id of the opening-balance transaction. A value of 0 means none exists yet.
	 */
	private long mTransID;

	private View mColor;
	protected static final int REQUEST_CODE_COLOR = 1;
	IInAppBillingService mBillingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the intent extras. This runs before super.onCreate so
		// mFirstAccount is already set when the views are built.
		mBundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if(mBundle != null){
			mFirstAccount = mBundle.getBoolean(FIRST_ACCOUNT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_edit);

		FinancasApplication application = (FinancasApplication) getApplication();

		Tracker tracker = application.getTracker();
		tracker.setScreenName("Account Form");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind intent to the store package that hosts the billing service.
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent,
				mServiceBillingConn, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void populateFields() {

		if (mRowId != null && mRowId != 0) {
			// An existing account never needs a purchase to be saved, so save is not blocked
			// waiting for checkPremium.
			needBuy = false;

			Cursor note = mDao.fetch(mRowId);
			if (note != null) {
				note.moveToFirst();
				mNomeText.setText(note.getString(note.getColumnIndexOrThrow("name")));

				mAtualColor = note.getInt(note.getColumnIndexOrThrow("color"));

				mTransID = note.getLong(note.getColumnIndexOrThrow("transaction__id"));

				Cursor trans = mDaoTransfer.fetch(mTransID);

				try {
					// The stored value is shown as negative when the cost flag is 1. For example,
					// value "50" with cost 1 is displayed as "-50.0". Parse errors are only
					// logged, leaving the field empty.
					mValue.setText(String.valueOf(Formater.currency(trans
							.getString(trans.getColumnIndex("value"))) * (trans.getInt(trans.getColumnIndex("cost")) == 1 ? -1 : 1)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mColor.setBackgroundColor(mAtualColor);

				trans.close();
				note.close();
			}

		}

	}

	/**
	 * Three states: null while the check is pending, true when a purchase is needed, and false
	 * when saving is allowed.
	 */
	public Boolean needBuy = null;

	ServiceConnection mServiceBillingConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mBillingService = IInAppBillingService.Stub
					.asInterface(service);
			// Only new accounts are checked, because edits were already cleared in populateFields.
			if (mRowId == null || mRowId == 0)
				checkPremium();
		}
	};

	/**
	 * Nothing happens until the billing service is bound, because the purchase queries below need
	 * it.
	 */
	private void checkPremium() {
		if (mBillingService != null)
			((FinancasApplication) getApplication()).getBilling(new FinancasApplication.BillingCallback() {

				@Override
				public void onBillingInfo(final ParseObject billing) {

					AsyncSumAccounts accounts = new AsyncSumAccounts(
							AccountEditActivity.this,
							new AsyncSumAccounts.CallbackSum() {

								@Override
								public void onFinish(int accountSum) {

									Log.d("ACCOUNT SUM", accountSum + "");

									if (billing == null) {
										// With no billing record the limit is 2. Holding 2 or more
										// accounts means this one would be the third.
										if (accountSum >= 2) {
											needBuy = true;
										}
									} else {
										int maxAccount = billing.getInt("maxAccount");
										Log.d("ACCOUNT MAX", maxAccount + "");
										// With a billing record the limit is its maxAccount. For
										// example, maxAccount 5 with 5 existing accounts sets
										// needBuy to true.
										if (accountSum >= maxAccount) {
											needBuy = true;
										}
									}

									if (needBuy != null && needBuy) {
										Bundle ownedItems;
										try {
											// Billing API version 3 with a null continuation token
											// returns the first page of one-time purchases.
											ownedItems = mBillingService.getPurchases(
													3,
													getPackageName(),
													"inapp",
													null);
											needBuy = ((FinancasApplication) getApplication())
													.isNeedBuy(ownedItems);
											// Subscriptions are queried only when no qualifying
											// one-time purchase was found.
											if (needBuy) {

												ownedItems = mBillingService.getPurchases(
														3,
														getPackageName(),
														"subs",
														null);
												needBuy = ((FinancasApplication) getApplication())
														.isNeedBuy(ownedItems);

											}
										} catch (RemoteException e) {
											// On a remote failure needBuy keeps its last value,
											// which is true here.
											e.printStackTrace();
										}

									} else {
										// Below the limit, saving is allowed without a purchase.
										needBuy = false;
									}
								}
							});

					accounts.execute();

				}

			});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-runs the check on each resume, so the count and purchases are rechecked after
		// returning from PremiumActivity.
		if (mBillingService != null && (mRowId == null || mRowId == 0))
			checkPremium();
	}

	@Override
	public void save() {
		setSupportProgressBarIndeterminateVisibility(false);
		
		if(("free").equals("free")){
			// Payment not checked yet
			if (needBuy == null)
				return;
			if (needBuy) {
				// Show premium activity
				Intent it = new Intent(AccountEditActivity.this, PremiumActivity.class);
				startActivityForResult(it, REQUEST_BUY_BILLING);
				return;
			} 
			setSupportProgressBarIndeterminateVisibility(true);
		}
		// saveState has already shown a color error when needed. This toast covers the remaining
		// failure, a blank name.
		if (saveState()) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(AccountEditActivity.this,
					R.string.msg_campos_obrigatorios, Toast.LENGTH_SHORT)
					.show();

		}
		setSupportProgressBarIndeterminateVisibility(false);

	}

	@Override
	protected void initListenersAdvanced() {

	}

	@Override
	protected void initDaos() {
		mDao = new AccountDao(this);

		mDaoTransfer = new TransactionDao(this);
	}

	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {

	}

	private boolean saveState() {

		boolean save = false;
		String name = mNomeText.getText().toString();

		int colorInt = mAtualColor;

		// A color of 0 is treated as not chosen.
		if (colorInt == 0) {
			Toast.makeText(AccountEditActivity.this,
					getString(R.string.error_account_color), Toast.LENGTH_LONG)
					.show();

			save = false;
		} else {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(AccountEditActivity.this);
			// Remembers the last color used in default preferences.
			pref.edit().putInt(COLOR_PREFERENCE_KEY, colorInt).commit();

			String color = String.valueOf(colorInt);

			if (color == null) {
				Toast.makeText(AccountEditActivity.this,
						getString(R.string.error_account_color),
						Toast.LENGTH_LONG).show();
				save = false;
			} else {
				// A name made only of whitespace means nothing is saved and false is returned.
				if (!name.trim().equals("")) {
					if ((mRowId == null) || (mRowId == 0)) {
						try {
							// cria conta
							long lastID = mDao.create(name, color);

							if (lastID > 0) {
								// Later code reads mRowId, so it must hold the new id before
								// firstValue runs.
								mRowId = lastID;
							}
						} catch (Exception e) {
							Toast.makeText(AccountEditActivity.this,
									getString(R.string.error_generic),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// update conta
						mDao.update(mRowId, name, color);
					}
					// Runs after the account row exists, so mRowId can be stored on the
					// transaction and used to link it back.
					firstValue();
					save = true;

				}
			}
		}

		return save;

	}

	/**
	 * Método salva o primeiro valor em uma conta
	 */
	private void firstValue() {
		/*
		 * Insere primeira tranferência vinculada a esta conta com o valor..
		 */
		double valorNum = 0;
		// Input that cannot be parsed is treated as 0.
		try {
			valorNum = Formater.currency(mValue.getText().toString());
		} catch (Exception e) {
		}
		int type = 0;
		// The sign becomes the transaction type. For example, -30 is stored as type 1 with value
		// 30.
		if (valorNum < 0) {
			type = 1;
			valorNum = valorNum * -1;
		}
		long date_created = Calendar.getInstance().getTimeInMillis();
		String to = getString(R.string.value_ini);
		String desc_to = (to + ": " + mNomeText.getText());

		try {
			if (mTransID != 0) {
				// If the update fails, the id is cleared so a new transaction is created below
				// when the value is not 0.
				if (!mDaoTransfer.update(mTransID, valorNum, type)) {
					mTransID = 0;
				}
			}
			// A zero opening value with no existing transaction creates nothing.
			if (mTransID == 0 && valorNum != 0) {
				mTransID = mDaoTransfer.create(desc_to, null, date_created, type,
					valorNum, mRowId.toString(),
					1, date_created, null, 0);
			}
			// Stores the transaction id on the account row so populateFields can load it later.
			if (mTransID != 0)
			mDao.update(mRowId, mTransID);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void initViewsAdvanced() {

		Typeface head = Fonts.getInstance().getRobotoCondensed(getAssets());
		TextView textValue = (TextView) findViewById(R.id.label_value);
		textValue.setTypeface(head);
		mNomeText = (EditText) findViewById(R.id.name);
		mNomeText.setTypeface(head);

		mValue = (EditText) findViewById(R.id.value);
		
		mValue.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

		mColor = findViewById(R.id.color);

		Button mChooseColor = (Button) findViewById(R.id.choose_color);
		mChooseColor.setTypeface(head);
		mChooseColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(AccountEditActivity.this,
						ChooseColorActivity.class);

				intent.putExtra(COLOR_PREFERENCE_KEY, mAtualColor);

				startActivityForResult(intent, REQUEST_CODE_COLOR);

			}
		});
		
		TextView text = (TextView) findViewById(R.id.info_first_account);
		text.setTypeface(head);
		text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		// The hint is shown only when FIRST_ACCOUNT was true, and tapping it hides it.
		if(mFirstAccount){
		
			
			text.setVisibility(View.VISIBLE);
		}else{
			text.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// Makes sure both DAOs are open before the form is used again after returning from another
		// activity.
		openSQLite();
		if (requestCode == REQUEST_CODE_COLOR
				&& resultCode == Activity.RESULT_OK) {

			// Falls back to black if the result has no color extra.
			mAtualColor = intent.getExtras().getInt(COLOR_PREFERENCE_KEY,
					Color.BLACK);

			mColor.setBackgroundColor(mAtualColor);

		}
	}

	@Override
	protected void setActivityTitle() {
		// Any non-null mRowId, including 0, gets the edit title.
		if (mRowId != null)
			getSupportActionBar().setTitle(getString(R.string.menu_editAccounts));
		else
			getSupportActionBar()
					.setTitle(getString(R.string.menu_newAccounts));
	}

	/**
	 * Abre o SQLite solicitado
	 */
	protected void openSQLite() {
		if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
			mDao.open();
		}
		if (mDaoTransfer.getmDb() == null || !mDaoTransfer.getmDb().isOpen()) {
			mDaoTransfer.open();
		}

	}

	/**
	 * Fecha o SQLite solicitado
	 */
	protected void closeSQLite() {
		if (mDao != null && mDao.getmDb().isOpen())
			mDao.close();
		if (mDaoTransfer != null && mDaoTransfer.getmDb().isOpen())
			mDaoTransfer.close();
	}

	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while the service is connected, because mBillingService is null before
		// connection and after a disconnect.
		if (mBillingService != null) {
			unbindService(mServiceBillingConn);
		}
	}
}
