package com.belnovan.android.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks the billing service (API 3) for the details of the given SKUs and hands the DETAILS_LIST
 * JSON strings to the callback on the UI thread. Every plan PremiumActivity offers is bought as a
 * subscription, so the SKUs are asked as "subs". On an error or on a response code other than
 * 0 (OK), the list is empty.
 */
public class AsyncSkuDetails extends AsyncTask<String, Void, ArrayList<String>> {

	public interface SkuDetailsCallBack {
		void onFinishSkuDetails(ArrayList<String> json);
	}

	private final Context mContext;

	private final SkuDetailsCallBack mCallback;

	private final IInAppBillingService mService;

	public AsyncSkuDetails(Context c, SkuDetailsCallBack cl, IInAppBillingService service) {
		mContext = c;
		mCallback = cl;
		mService = service;
	}

	@Override
	protected ArrayList<String> doInBackground(String... skus) {
		ArrayList<String> details = null;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));

		try {
			Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "subs", querySkus);

			if (skuDetails.getInt("RESPONSE_CODE") == 0) {
				details = skuDetails.getStringArrayList("DETAILS_LIST");
			}
		} catch (RemoteException e) {
		}

		return details == null ? new ArrayList<String>() : details;
	}

	@Override
	protected void onPostExecute(ArrayList<String> json) {
		mCallback.onFinishSkuDetails(json);
	}
}
