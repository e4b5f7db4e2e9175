/*
 * Posts a notification for one transaction when a broadcast carrying its "_id" arrives. It reads
 * the transaction row and its group name through two DAOs that share one connection, closes them,
 * then builds the notification only if is_notify is 1. Tapping it opens TransactionEditActivity
 * with the broadcast's own extras.
 */
package com.belnovan.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.belnovan.android.activity.TransactionEditActivity;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;

import incomeincloud.android.activity.R;

public class NotifyTransaction extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stays 0 when the intent or its extras are missing, and Bundle.getLong also returns 0
		// when "_id" is absent, so both cases skip all work below.
		Long rowId = Long.valueOf(0);

		if ((intent != null) && (intent.getExtras() != null)) {
			rowId = intent.getExtras().getLong("_id");
		}

		if (rowId != 0) {
			TransactionDao dao = new TransactionDao(context);
			dao.open();
			GroupDao groupDao = new GroupDao(context);
			// GroupDao reuses the connection opened by dao, so only dao.open and dao.close manage
			// it.
			groupDao.setmDb(dao.getmDb());

			Cursor tCursor = dao.fetch(rowId);
			// notify
			boolean isCost = false;
			boolean isNotify = false;
			String group = null;
			String desc = null;

			if (tCursor.moveToFirst()) {
				isCost = (tCursor.getInt(tCursor
						.getColumnIndex("cost")) == 1 ? true
						: false);
				isNotify = (tCursor.getInt(tCursor
						.getColumnIndex("is_notify")) == 1 ? true
						: false);
				desc = tCursor.getString(tCursor
						.getColumnIndexOrThrow("desc"));

				long idGroup = tCursor
						.getLong(tCursor
								.getColumnIndexOrThrow("group__id"));
				Cursor cGroup = groupDao.fetch(idGroup);
				if (cGroup.moveToFirst()) {
					// Remains null when no group row matches, and the title then ends in the text
					// "null".
					group = cGroup
							.getString(cGroup
									.getColumnIndex("name"));

				}
				cGroup.close();
			}
			tCursor.close();
			dao.close();

			// isNotify is false unless a row was read.
			if (isNotify) {
				String title;
				if (isCost) {
					title = context
							.getString(R.string.total_expense) + ": " + group;
				} else {
					title = context
							.getString(R.string.total_income) + ": " + group;
				}

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context).setSmallIcon(R.drawable.ic_stat_stats)
						.setContentTitle(title).setContentText(desc)
						.setAutoCancel(true);

				Intent resultIntent = new Intent(context,
						TransactionEditActivity.class);
				resultIntent.putExtras(intent.getExtras());
				// The row id as request code keeps one PendingIntent per transaction;
				// FLAG_UPDATE_CURRENT refreshes its extras if one exists.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						context, rowId.intValue(), resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotifyMgr = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// A time-based id makes each broadcast post a new notification instead of
				// replacing an earlier one.
				mNotifyMgr.notify((int) System.currentTimeMillis(),
						mBuilder.build());
			}
		}
	}
}
