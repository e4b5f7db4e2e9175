package com.belnovan.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkUtil {

	/**
	 * Returned when no network is connected. Any other value is the ConnectivityManager type of
	 * the active network (TYPE_WIFI, TYPE_MOBILE, ...), all of which are zero or more.
	 */
	public static final int TYPE_NOT_CONNECTED = -1;

	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return activeNetwork.getType();
		}
		return TYPE_NOT_CONNECTED;
	}
}
