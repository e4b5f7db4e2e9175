package com.belnovan.android.util;

import android.app.Activity;
import android.content.Intent;

import incomeincloud.android.activity.R;

/**
 * The "info" menu item: shares a short text about the app, with its store link, through the
 * system chooser.
 */
public class ShareApp {

	public static void info(Activity activity) {
		String text = activity.getString(R.string.share_app_text,
				activity.getString(R.string.app_name),
				"https://play.google.com/store/apps/details?id=" + activity.getPackageName());

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_app_title)));
	}
}
