/*
 * Form for creating or editing one group name, built on the hooks CrudUtil calls (initDaos,
 * populateFields, openSQLite and the others). In the free flavor, creating a group is gated by
 * needBuy. When the billing service connects or the activity resumes, checkPremium gets a sum from
 * AsyncSumCategories and compares it with the limit in the billing record. If the sum reaches the
 * limit, it asks Play Billing for owned purchases. save does nothing while needBuy is null, opens
 * PremiumActivity when it is true, and otherwise returns the saved group id with RESULT_OK.
 */
package com.belnovan.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.BuildConfig;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.service.AsyncSumCategories;
import com.belnovan.android.util.CrudUtil;
import com.belnovan.android.util.Fonts;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;

public class GroupEditActivity extends CrudUtil {
	IInAppBillingService mBillingService;
	private static final int REQUEST_BUY_BILLING = 137;
	/**
	 * Stays null until a check finishes or populateFields sets it false for an edit. save treats
	 * null as not ready.
	 */
	public Boolean needBuy = null;
	private GroupDao mDao;
	private EditText mNameText;

	ServiceConnection mServiceBillingConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);

			// On connection, only a new group (row id null or 0) is checked.
			if (mRowId == null || mRowId == 0) {
				checkPremium();
			}
		}
	};

	private void checkPremium(){
		// Does nothing until the billing service is connected. An onResume that runs before the
		// connection checks nothing.
		if (mBillingService != null) {
			FinancasApplication app = (FinancasApplication) getApplication();
			app.getBilling(new FinancasApplication.BillingCallback() {
				@Override
				public void onBillingInfo(final ParseObject billing) {
					AsyncSumCategories groups = new AsyncSumCategories(GroupEditActivity.this, new AsyncSumCategories.CallbackSum() {
						@Override
						public void onFinish(int sum) {
							Log.d("GROUP SUM", "" + sum);
							int maxAccount;
							// Without a billing record the limit is 1, but needBuy is set only
							// from a sum of 2: sum 1 passes, sum 2 sets it. With a record whose
							// maxCategory is 5, a sum of 5 already sets it.
							if (billing == null) {
								maxAccount = 1;
								if (sum >= maxAccount + 1) {
									needBuy = true;
								}
							} else {
								maxAccount = billing.getInt("maxCategory");
								Log.d("GROUP MAX", "" + maxAccount);
								if (sum >= maxAccount) {
									needBuy = true;
								}
							}

							if (needBuy != null && needBuy) {
								try {
									// Queries in-app items with API version 3 first. Subscriptions
									// are queried only if the in-app purchases still leave needBuy
									// true.
									Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
									needBuy = ((FinancasApplication) getApplication()).isNeedBuy(ownedItems);

									if (needBuy) {
										ownedItems = mBillingService.getPurchases(3, getPackageName(), "subs", null);
										needBuy = ((FinancasApplication) getApplication()).isNeedBuy(ownedItems);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								needBuy = false;
							}
						}
					});

					groups.execute();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_edit);
		
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Group Form");
		t.send(new HitBuilders.AppViewBuilder().build());

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bindService(serviceIntent, mServiceBillingConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void initDaos() {
		mDao = new GroupDao(this);
	}
	
	@Override
	protected void populateFields() {
		if (mRowId != null) {
			// An edit starts with needBuy false, since onServiceConnected runs the check only for
			// new groups.
			needBuy = false;
			Cursor note = mDao.fetch(mRowId);
			startManagingCursor(note);
			
			mNameText.setText(note.getString(note.getColumnIndexOrThrow("name")));
		}
	}
	
	@Override
	protected void setActivityTitle() {
		if (mRowId == null) {
			getSupportActionBar().setTitle(getString(R.string.menu_newGroups));
		} else {
			getSupportActionBar().setTitle(getString(R.string.menu_editGroups));
		}
	}
	
	@Override
	protected void initViewsAdvanced() {
		mNameText = (EditText) findViewById(R.id.name);
		mNameText.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
	}
	
	@Override
	protected void initListenersAdvanced() {
		
	}
	
	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void closeSQLite() {
		if (mDao != null) {
			mDao.close();
		}
	}
	
	@Override
	protected void openSQLite() {
		if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
			mDao.open();
		}
	}
	
	@Override
	public void save() {
		setSupportProgressBarIndeterminateVisibility(false);
		if (BuildConfig.FLAVOR.equals("free")) {
			// In the free flavor, a save tapped before the check finishes is ignored without any
			// message.
			if (needBuy == null) {
				return;
			}

			if (needBuy) {
				Intent intent = new Intent(this, PremiumActivity.class);
				startActivityForResult(intent, REQUEST_BUY_BILLING);
				return;
			}
			setSupportProgressBarIndeterminateVisibility(true);
		}

		if (saveState()) {
			Bundle bundle = new Bundle();
			// After saveState succeeds, mRowId holds the new or edited id; a failed create makes
			// saveState return false.
			bundle.putLong("group__id", mRowId);
			
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		} else {
			Toast.makeText(this, R.string.msg_campos_obrigatorios, Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean saveState() {
		boolean result = false;
		String nome = mNameText.getText().toString();
		
		// A blank or whitespace-only name saves nothing and returns false.
		if (!nome.trim().equals("")) {
			if (mRowId == null) {
				try {
				long id = mDao.create(nome);
				// A create that returns 0 or less, or throws, leaves mRowId null, so the result is
				// false.
				if (id > 0) {
					mRowId = id;
				}
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
				}
			} else {
				mDao.update(mRowId, nome);
			}
			// An update always counts as success, since mRowId is already set.
			result = mRowId != null;
		}
		
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkPremium();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while connected. mBillingService is null before the connection and after a
		// disconnect.
		if (mBillingService != null) {
			unbindService(mServiceBillingConn);
		}
	}
}
