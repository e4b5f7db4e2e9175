/*
 * Sets up app-wide services and answers whether the user still has to pay. onCreate starts Parse,
 * links the current user to this installation and sets where push messages lead, and getTracker
 * lazily builds one shared analytics tracker. getBilling looks up the "IAB" record that expires
 * latest and passes it, or null, to a BillingCallback. isNeedBuy and checkHasIAB read a purchases
 * Bundle from the billing service and report true unless a purchased premium SKU is found. The
 * nested enums supply label strings for analytics hits.
 */
package com.belnovan.android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.belnovan.android.activity.NewsTodayActivity;
import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.ParseConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.PushService;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancasApplication extends Application {

	private Tracker mTracker;

	/**
	 * Builds the tracker only on the first call. The method is synchronized so that concurrent
	 * callers share one instance.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Both sides are the same literal, so this test always holds and the tracker is built
			// from R.xml.analytics_free.
			if (("free").equals("free"))
				mTracker = analytics.newTracker(R.xml.analytics_free);
			else {
				mTracker = analytics.newTracker(R.xml.analytics);
			}
		}
		return mTracker;
	}

	/**
	 * When set, getBilling returns this object directly without running a query.
	 */
	private ParseObject billingInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any other Parse call below, because the installation and user lookups
		// depend on it.
		Parse.initialize(getApplicationContext(), ParseConfig.appID, ParseConfig.clientID);

		
		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		
		// Only a logged-in user is attached. Without one, the installation is saved with no "user"
		// field.
		if (ParseUser.getCurrentUser() != null)
			installation.put("user", ParseUser.getCurrentUser());
		installation.saveInBackground();

		// A tapped push notification opens NewsTodayActivity, and ic_stat_stats is its status-bar
		// icon.
		PushService.setDefaultPushCallback(this, NewsTodayActivity.class,
				R.drawable.ic_stat_stats);
	}
	/**
	 * Always called exactly once per getBilling call, with null when no valid billing record
	 * exists.
	 */
	public interface BillingCallback {
		public void onBillingInfo(ParseObject info);
	}
	
	/**
	 * The callback runs once the background query finishes, not before getBilling returns, so
	 * callers must continue their work inside it.
	 */
	public void getBilling(final BillingCallback callback) {

		if (billingInfo == null) {

			ParseQuery<ParseObject> query = ParseQuery.getQuery("IAB");

			// Tries the server first and falls back to the local cache when the network request
			// fails.
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

			if (ParseInstallation.getCurrentInstallation() != null) {
				// Keeps only records that expire on or after the day this installation was
				// created.
				query.whereGreaterThanOrEqualTo("expireAt",ParseInstallation.getCurrentInstallation().getCreatedAt());
			}

			// With descending order the first result is the record with the latest expiry, and
			// that is the one used.
			query.orderByDescending("expireAt");

			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException parseException) {
					// An empty list, a null list and a failed query all lead to
					// onBillingInfo(null).
					if (objects != null && objects.size() != 0) {
						ParseObject info = objects.get(0);
						Log.d("Billing","Expire in :" + DateGMT.dateDisplay(info.getDate("expireAt").getTime(),"d MMMM yyyy"));
						callback.onBillingInfo(info);
					}else{
						callback.onBillingInfo(null);
					}
				}
				
			});

		}else{
			callback.onBillingInfo(billingInfo);
		}
	}

	/**
	 * The literal test always holds, so the result is simply checkHasIAB's answer.
	 */
	public Boolean isNeedBuy(Bundle ownedItems){
		return ((("free")).equals("free") ? checkHasIAB(ownedItems) : false );
	}
	
	/**
	 * Returns false as soon as one purchase entry has purchaseState 0 and a premium SKU. For
	 * example, productId "pro_x" with state "0" gives false. A malformed JSON entry is logged and
	 * skipped, and the loop continues.
	 */
	public boolean checkHasIAB(Bundle ownedItems) {
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Any non-zero response code skips the scan and falls through to true.
		if (response == 0) {
			ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			if ((purchaseDataList != null) && (ownedItems != null)) {
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					try {
						JSONObject json = new JSONObject(
								purchaseDataList.get(i));
						String sku = json.getString("productId");
						
						if (sku != null) {
							Log.d("OWNED SKU", sku);
							String cod = json.getString("purchaseState");
							if (cod != null) {
								Log.d("OWNED STATE", "Code: " + cod);
								if (Integer.valueOf(cod) == 0) {
									// Matches any SKU starting with "plano" or "pro", or equal to
									// one of the SKU constants.
									if ((sku.startsWith("plano") || sku.startsWith("pro") || sku.equals(SKU_YEAR) || sku.equals(SKU_MONTH) || sku.equals(SKU_PRO) || sku.equals(SKU_SUBSCRIBES) )){
										return false;
									}
								}
							}
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		// Reached when no qualifying purchase was found, meaning a purchase is still needed.
		return true;
	}
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
	 * is what yields false.
	 */
	public boolean hasProInstalled(){
		PackageManager pm = this.getPackageManager();
		 boolean app_installed = false;
		 try
		 {
		  pm.getPackageInfo("com.belnovan.android.activity", PackageManager.GET_ACTIVITIES);        
		  app_installed = true;
		 }
		 catch (PackageManager.NameNotFoundException e){
		  app_installed = false;
		 }

		 return app_installed;
	}
	
	
	
	  /**
	   * Category labels for analytics events. getName returns the label passed to the constructor.
	   */
	  public enum TracksCategory {
		    BUY("Buy"),
		    VIEW("Interface"),
		    COMMUNICATION("Communication");
		 
		    private final String category;
		    
		    TracksCategory(String name) {
		        category = name;
		    }
		 
		    public String getName() {
		        return category;
		    }
		}
	  
	  /**
	   * Action labels for analytics events, paired with a TracksCategory.
	   */
	  public enum TracksAction {
		    CLICK_BUTTON("ClickButton"),
		    INAPP_PURCHASE("InAppPurchase"),
		    VIEW("View"), 
		    CLICK_ACTION_BAR("ClickActionBar");
		 
		    private final String name;
		    
		    TracksAction(String s) {
		        name = s;
		    }
		 
		    public String getName() {
		        return name;
		    }
		}

	    public static final String SKU_PRO = "pro";
	    // SKUs for subscribes
		public static final String SKU_YEAR = "subscribe_app";
		public static final String SKU_MONTH = "subscribe_monthly";
		public static final String SKU_DEFAULT = "pro";
		public static final String SKU_SUBSCRIBES = "subs";
		
		public static final String BILLING_CARD_BLOCKED = "cardsBlocked";
	  
	
}
