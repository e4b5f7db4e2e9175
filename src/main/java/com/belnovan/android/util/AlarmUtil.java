/*
 * Schedules a one-shot wake-up broadcast to the NotifyTransaction receiver for a transaction. It
 * fires at the hour and minute stored in Preferences, on the transaction's own day.
 */
package com.belnovan.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belnovan.android.receiver.NotifyTransaction;

import java.util.Calendar;

public class AlarmUtil {
	
	
	/**
	 * Define AlarmManager para disparar uma notificação referente a 
	 * uma transação em determinado horário ({@link Preferences}).
	 */	
	public static void setAlarmNotify (Context context, Long timeInMillis, Long rowID) {
		
		// Without a context or a stored alarm hour, nothing is scheduled.
		if (context == null || Preferences.getAlarmHour(context)==null)
			return;
		
					
		Calendar cNotify = Calendar.getInstance();
		cNotify.setTimeInMillis(timeInMillis);
		
		// Keeps the date of timeInMillis and swaps in the preferred time, while seconds and
		// milliseconds stay as in timeInMillis. For example, a transaction dated 10:15 with a
		// preference of 08:30 fires at 08:30 on that day.
		cNotify.set(Calendar.HOUR_OF_DAY, 
				Integer.parseInt(Preferences.getAlarmHour(context)));
		cNotify.set(Calendar.MINUTE, 
				Integer.parseInt(Preferences.getAlarmMinute(context)));
		
		Calendar now = Calendar.getInstance();
		
		// Times already past are dropped, so a transaction dated today before the preferred time
		// has passed gets an alarm, but one dated earlier does not.
		if (now.getTimeInMillis() < cNotify.getTimeInMillis()) {
		
	        Intent intent = new Intent(context, NotifyTransaction.class); 
	        intent.putExtra("_id", rowID);
	        
	        // The request code comes from the current time, so calls made at different moments get
	        // separate PendingIntents rather than replacing one another; the cast truncates the
	        // long to an int.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 
	        		(int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().
	        		          getSystemService(Context.ALARM_SERVICE);
	        
	        alarmManager.set(AlarmManager.RTC_WAKEUP, cNotify.getTimeInMillis(), pendingIntent);
		
		}

	}
}
