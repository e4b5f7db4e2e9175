/*
 * Shows the premium plan screen and runs purchases through the Google Play In-app Billing service.
 * onCreate binds to the billing service, then asks the application for a Parse billing record.
 * When that record holds a "payback" value, onCreate wires the plan buttons to buy() and starts
 * AsyncSkuDetails to fill in store prices. buy() either consumes an owned item that matches the
 * chosen SKU or launches the Play purchase flow, whose result comes back to onActivityResult under
 * REQUEST_CODE_BILLING. A successful result marks the Parse user premium, reports the sale to
 * Analytics and opens CongratsActivity.
 */
package com.belnovan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.service.AsyncSkuDetails;
import com.belnovan.android.util.Fonts;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends ActionBarActivity {

	/**
	 * Request code given to startIntentSenderForResult in buy() and matched in onActivityResult to
	 * recognise the purchase flow's result.
	 */
	private static final int REQUEST_CODE_BILLING = 153;

	/**
	 * Billing binder, null until onServiceConnected runs and set back to null when the service
	 * disconnects.
	 */
	IInAppBillingService mService;

	/**
	 * Keeps mService in step with the bind started in onCreate.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mService = IInAppBillingService.Stub.asInterface(service);
		}

	};

	private TextView premiumCards;
	private View mActionPlanAnual;
	private View mActionPlanMensal;
	private View mActionPlanPro;

	private Tracker tracker;

	private boolean isHalf;

	@Override
	public void onDestroy() {

		super.onDestroy();

		// mService is null before the connection completes and after a disconnect, and in those
		// cases unbindService is not called.
		if (mService != null) {

			unbindService(mServiceConn);
		}
	}

	private TextView mPlanInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. This one enables the spinner
		// shown while billing info loads and while a purchase flow starts.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_premium);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// When the caller sets this, SKU lookups and price labels switch to the "_off" variants
		// and prices get the half suffix.
		isHalf = getIntent().getBooleanExtra("daysToHalfOff", false);

		// The bind completes asynchronously, so mService is filled in later by onServiceConnected.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);

		((TextView) findViewById(R.id.want_be)).setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		((TextView) findViewById(R.id.premium)).setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));
		((TextView) findViewById(R.id.plan_premium)).setTypeface(Fonts.getInstance().getRobotoMedium(getAssets()));
		((TextView) findViewById(R.id.premium_plan_2)).setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		((TextView) findViewById(R.id.premium_plan_3)).setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		((TextView) findViewById(R.id.premium_plan_4)).setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

		((TextView) findViewById(R.id.month_desc)).setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		((TextView) findViewById(R.id.year_desc)).setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

		premiumCards = (TextView) findViewById(R.id.premium_plan_1);
		premiumCards.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

		mPlanInfo = (TextView) findViewById(R.id.plan_info);
		mPlanInfo.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));

		mActionPlanAnual = findViewById(R.id.action_plan_annualy);
		mActionPlanMensal = findViewById(R.id.action_plan_monthly);
		mActionPlanPro = findViewById(R.id.action_plan_pro);

		((TextView) findViewById(R.id.year_value)).setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
		((TextView) findViewById(R.id.month_value)).setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));

		// onBillingInfo clears the spinner first, whether or not a record arrived.
		setSupportProgressBarIndeterminateVisibility(true);
		
		((FinancasApplication) getApplication()).getBilling(new FinancasApplication.BillingCallback() {

			@Override
			public void onBillingInfo(final ParseObject billing) {

				setSupportProgressBarIndeterminateVisibility(false);
				
				// If there is no record or no "payback" value, no listeners are attached and the
				// price labels keep their layout text.
				if (billing != null) {

					// payback is passed as the developer payload to getBuyIntent, so every
					// purchase started from this screen carries it.
					final String payback = billing.getString("payback");

					if (payback != null) {

						// cardsBlocked decides whether the premium-cards line shows. The same
						// choice is sent to Analytics as value 1 (shown) or 0 (hidden).
						if (billing.getBoolean("cardsBlocked")) {

							premiumCards.setVisibility(View.VISIBLE);

							tracker.send(new HitBuilders.EventBuilder().setCategory(FinancasApplication.TracksCategory.VIEW.getName()).setAction(FinancasApplication.TracksAction.VIEW.getName()).setLabel("cardsBlocked").setValue(1).build());
						}
						else {
							premiumCards.setVisibility(View.GONE);

							tracker.send(new HitBuilders.EventBuilder().setCategory(FinancasApplication.TracksCategory.VIEW.getName()).setAction(FinancasApplication.TracksAction.VIEW.getName()).setLabel("cardsBlocked").setValue(0).build());
						}

						String sku1 = null;

						if (billing.getString("sku") != null) {

							sku1 = billing.getString("sku");
						}

						mActionPlanPro.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// The SKU is read again from the record on each click, and true
								// makes buy() request a "subs" buy intent.
								String sku = billing.getString("sku_pro_migrating");

								buy(payback, sku, true);
							}
						});

						mActionPlanMensal.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								String sku2 = null;

								// With isHalf true, this reads "sku_month_off" instead of
								// "sku_month".
								sku2 = isHalf ? billing.getString("sku_month_off") : billing.getString("sku_month");

								buy(payback, sku2, true);
							}
						});

						mActionPlanAnual.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								String sku2 = isHalf ? billing.getString("sku_year_off") : billing.getString("sku_year");

								buy(payback, sku2, true);
							}
						});
						
						// Only the monthly and annual buttons are made visible here. The pro
						// button keeps its layout visibility.
						mActionPlanMensal.setVisibility(View.VISIBLE);
						mActionPlanAnual.setVisibility(View.VISIBLE);

						// The list holds year, month and pro SKUs, in that order. Because it has
						// three entries, toArray returns a new three-element array rather than the
						// two-slot one passed in.
						ArrayList<String> skuList = new ArrayList<String>();
						skuList.add(isHalf ? billing.getString("sku_year_off") : billing.getString("sku_year"));
						skuList.add(isHalf ? billing.getString("sku_month_off") : billing.getString("sku_month"));
						skuList.add(billing.getString("sku_pro_migrating"));

						AsyncSkuDetails purchases = new AsyncSkuDetails(PremiumActivity.this, new AsyncSkuDetails.SkuDetailsCallBack() {

							@Override
							public void onFinishSkuDetails(final ArrayList<String> json) {

								// Each entry is a JSON string. Entries are matched to labels by
								// productId, not by position in the list.
								for (Iterator<String> iterator = json.iterator(); iterator.hasNext();) {

									String thisResponse = iterator.next();
									
									try {
										
										JSONObject object = new JSONObject(thisResponse);
										String sku = object.getString("productId");
										String price = object.getString("price");

										// The trial text replaces the store price only when the
										// record has msgTrial and the caller set
										// isCommunicatedTrial. For example, msgTrial "X" gives "X
										// " plus the trial string, and the half suffix can still
										// be appended after it.
										if (billing.getString("msgTrial") != null) {

											if (getIntent() != null && getIntent().getBooleanExtra("isCommunicatedTrial", false)) {

												price = billing.getString("msgTrial") + " " + getString(R.string.trial);
											}
										}

										if (isHalf) {

											price += " " + getString(R.string.half);
										}

										// The year label accepts both the full and the "_off" year
										// SKU. Any SKU that is neither year nor pro falls through
										// to the monthly label.
										if (sku.equals(billing.getString("sku_year")) || sku.equals(billing.getString("sku_year_off"))) {

											if (mActionPlanAnual != null) {

												((TextView) findViewById(R.id.year_value)).setText(price);
											}
										}
										else if(sku.equals(billing.getString("sku_pro_migrating"))) {
											
											if(mActionPlanPro != null) {
												
												((TextView) findViewById(R.id.pro_value)).setText(price);
											}
										}
										else {

											if (mActionPlanMensal != null) {

												((TextView) findViewById(R.id.month_value)).setText(price);
											}
										}
									}
									catch (Exception e) {
										// entries that cannot be parsed are skipped
									}
								}
							}
							
						}, mService);

						purchases.execute(skuList.toArray(new String[2]));
					}
				}
			}

			// Sends a click event for the SKU, then checks owned in-app items before opening the
			// Play purchase flow.
			private void buy(String payback, String SKU, final boolean isSub) {
				
				tracker.send(new HitBuilders.EventBuilder().setCategory(FinancasApplication.TracksCategory.BUY.getName()).setAction(FinancasApplication.TracksAction.CLICK_BUTTON.getName()).setLabel(SKU).build());

				try {

					// Calls billing API version 3 with type "inapp" and a null continuation token,
					// which returns the first page of owned in-app items only. Subscriptions are
					// not listed by this call.
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");

					// 0 is the billing API's OK code. Any other code skips the ownership check and
					// goes straight to the buy intent.
					if (response == 0) {
						ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						final ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

						if (purchaseDataList != null && ownedItems != null) {

							for (int i = 0; i < purchaseDataList.size(); ++i) {

								// The item list and the data list are parallel, so index i
								// describes the same purchase in both.
								final JSONObject purchaseData = new JSONObject((String) purchaseDataList.get(i));
								String sku = ownedSkus.get(i).toString();
								
								Log.e("OWNED", sku);

								// consumePurchase is a blocking service call, so it runs on a new
								// thread, and a result of 0 closes the screen. The return stops
								// any buy intent for this click.
								if (sku.equals(SKU)) {

									// an owned item with this SKU is consumed instead of bought again
									new Thread(new Runnable() {
										@Override
										public void run() {

											try {
												int response = mService.consumePurchase(3, getPackageName(), purchaseData.getString("purchaseToken"));

												if (response == 0) {
													finish();
												}
												else {
													Toast.makeText(getApplicationContext(), getString(R.string.msg_erro_billing), Toast.LENGTH_SHORT).show();
												}
											}
											catch (final Exception e) {

												if (e.getMessage() != null) {

													Log.e("Billing Error", e.getMessage());
												}
											}
										}
									}).start();

									return;
								}
							}
						}
					}
					
					Bundle buyIntentBundle = null;
					
					// isSub chooses between the "subs" and "inapp" product types. All three
					// listeners in this file pass true.
					if(isSub) {
					
						buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU, "subs", payback);
					}
					else {
						
						buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU, "inapp", payback);
					}

					// Both a missing bundle and a missing BUY_INTENT show the same billing error
					// toast.
					if (buyIntentBundle == null) {

						Toast.makeText(getApplicationContext(), getString(R.string.msg_erro_billing), Toast.LENGTH_SHORT).show();
					}
					else {

						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

						if (pendingIntent == null) {

							Toast.makeText(getApplicationContext(), getString(R.string.msg_erro_billing), Toast.LENGTH_SHORT).show();
						}
						else {

							setSupportProgressBarIndeterminateVisibility(true);
							
							// The chosen purchase flow's result returns to onActivityResult with
							// REQUEST_CODE_BILLING.
							startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BILLING, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						}
					}
				}
				catch (final Exception e) {

					if (e.getMessage() != null) {

						Log.e("Billing Error", e.getMessage());
					}
				}
			}
		});

		tracker = ((FinancasApplication) getApplication()).getTracker();

		tracker.setScreenName("Premium");

		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.premium, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean executed = false;

		// The home arrow closes the screen. Every other item is passed to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			executed = true;
			break;
		}

		if (!executed) {

			executed = super.onOptionsItemSelected(item);
		}

		return executed;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Checked again on each resume, so the user_pro view follows the application's current
		// pro-installed state.
		if (((FinancasApplication) getApplication()).hasProInstalled()) {

			if (findViewById(R.id.user_pro) != null) {
				findViewById(R.id.user_pro).setVisibility(View.VISIBLE);
			}
		}
		else {

			if (findViewById(R.id.user_pro) != null) {
				findViewById(R.id.user_pro).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results for any other request code are ignored here.
		if (requestCode == REQUEST_CODE_BILLING) {

			Log.e("BILLING CODE", String.valueOf(resultCode));
			
			boolean erro = false;
			String error = getString(R.string.msg_erro_billing);
			
			// With no data, only the toast is shown and no Analytics exception is sent.
			if(data == null) {
				
				Toast.makeText(this, getString(R.string.msg_erro_billing), Toast.LENGTH_SHORT).show();
			}
			else {
			
				final String IN_APP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
				String purchaseData = data.getStringExtra(IN_APP_PURCHASE_DATA);
				
				// Success needs both RESULT_OK and purchase data. Anything else takes the error
				// path below.
				if (resultCode == Activity.RESULT_OK && purchaseData != null) {
	
					String sku = "";
					
					try {
						
						JSONObject jo = new JSONObject(purchaseData);
						sku = jo.getString("productId");
						String orderID = jo.getString("orderId");
						
						double price = 0;
						
						// Revenue comes from a fixed table keyed by SKU, and unknown SKUs report
						// 0. For example, "subscribe_monthly" sends 1.99 USD in both the
						// transaction and the item hit.
						if(sku.equals("pro")) {
							
							price = 8.00;
						}
						else if(sku.equals("subscribe_monthly")) {
							
							price = 1.99;
						}
						else if(sku.equals("subscribe_app")) {
						
							price = 16.00;
						}
						
						tracker.send(new HitBuilders.EventBuilder().setCategory(FinancasApplication.TracksCategory.BUY.getName()).setAction(FinancasApplication.TracksAction.INAPP_PURCHASE.getName()).setLabel(sku).build());
	
						tracker.send(new HitBuilders.TransactionBuilder().setTransactionId(orderID).setAffiliation("GooglePlay").setRevenue(price).setCurrencyCode("USD").build());
						tracker.send(new HitBuilders.ItemBuilder().setTransactionId(orderID).setName(sku).setSku(sku).setCategory(FinancasApplication.TracksCategory.BUY.getName()).setPrice(price).setQuantity(1).setCurrencyCode("USD").build());
	
						// saveEventually lets Parse store the isPremium flag later if the device
						// is offline. CongratsActivity then replaces this screen.
						if (sku != null && sku.length() > 0) {
	
							ParseUser user = ParseUser.getCurrentUser();
	
							if (user != null) {
	
								user.put("isPremium", true);
								user.saveEventually();
							}
	
							Intent intent = new Intent(this, CongratsActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							
							erro = true;
						}
					}
					catch (JSONException e) {
						
						erro = true;
					}
				}
				else {
	
					erro = true;
				}
				
				// The error path parses purchaseData again only to get productId for the Analytics
				// exception. A parse failure leaves the SKU empty.
				if(erro) {
					
					String sku = "";
					
					if (purchaseData != null) {
						
						try {
							JSONObject jo = new JSONObject(purchaseData);
							sku = jo.getString("productId");
						}
						catch (JSONException e) {
							
							e.printStackTrace();
						}
					}
					
					tracker.send(new HitBuilders.ExceptionBuilder().setFatal(false).setDescription("Erro ao pagar" + sku + ": " + sku ).build());
					
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
