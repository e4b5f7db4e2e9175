/*
 * Stand-in for the Play Store's billing service (it replaces the service bound by the intent
 * "com.android.vending.billing.InAppBillingService.BIND"): a store where nothing was bought.
 * Purchases are always empty, a buy request is refused (no BUY_INTENT), there is nothing to
 * consume, and SKU details name each asked SKU with the plain stand-in price PRICE. It never
 * answers paid. Nothing binds it by itself: a host (a test) registers an instance as the binder
 * for the billing intent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PLAY_PACKAGE = "com.android.vending";

	/** The price every SKU shows here: a plain stand-in value, not a store price. */
	private static final String PRICE = "0.00";

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				if (sku == null) {
					continue;
				}
				try {
					JSONObject detail = new JSONObject();
					detail.put("productId", sku);
					detail.put("price", PRICE);
					details.add(detail.toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}
}
