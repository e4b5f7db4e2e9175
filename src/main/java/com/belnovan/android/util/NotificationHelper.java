package com.belnovan.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belnovan.android.activity.AccountActivity;

import incomeincloud.android.activity.R;

/**
 * Shows an ongoing notification with the import progress.
 */
public class NotificationHelper {

	/* This is the system notification manager */
	private NotificationManager mNotificationManager;
	/*
	 * This is the id we'll use to identify our notification
	 */
	public static final int NOTIFICATION_ID = 1;
	/* Stores an instance of the Context */
	private final Context mContext;
	/* This is the top level "context" information */
	private CharSequence mContentTitle;
	/* The notification being shown */
	private Notification mNotification;
	/* This is the intent we'll fire when the notification is clicked */
	private PendingIntent mContentIntent;

	public NotificationHelper(Context context) {
		mContext = context;
		
	}

	/** Displays an ongoing notification showing the import progress */
	public void createNotification() {

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_sys_download;
		/*
		 * The ticker text is a quick descriptor of the notification that
		 * appears, then disappears immediately
		 */
		CharSequence tickerText = mContext.getString(R.string.importe);
		/*
		 * Constructs a Notification with the information needed to display this
		 * notification
		 */
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);
		/* This section defines the data we use for the long form of the message */
		/*
		 * The context title for the notification, this should contain
		 * attribution for the content
		 */
		mContentTitle = mContext.getString(R.string.importe);
		/*
		 * This is the text to display as the meat of the notification, it
		 * starts at 0%
		 */
		CharSequence contentText = "0% complete";
		/*
		 * This is the intent to launch when the user clicks the expanded
		 * notification
		 */
		Intent notificationIntent = new Intent(mContext, AccountActivity.class);
		mContentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		/* This provides the view we'll use to display the information */
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText,
				mContentIntent);
		/*
		 * we're ongoing, we don't want the user to close though - don't set
		 * AUTO_CANCEL
		 */
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		/* Pass the Notification to the NotificationManager: */
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	/** Updates the progress shown in the notification */
	public void progressUpdate(int percentageComplete) {
		/*
		 * This is the text to display as the meat of the notification, we place
		 * the updated text from the input parameter
		 */
		CharSequence contentText = percentageComplete + "% complete";
		/* This provides the view we'll use to display the information */
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText,
				mContentIntent);
		/* Pass the Notification to the NotificationManager: */
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	/**
	 * Removes all notifications of this app
	 */
	public void completed() {
		mNotificationManager.cancelAll();
	}

}
