/*
 * Reads and writes the app's settings and counters in one private SharedPreferences file named by
 * PREF_NAME, so values survive restarts and every caller sees the same data. Each getter opens the
 * file through the application context and returns a fixed default when the key is absent. Each
 * setter opens an editor, puts one value and calls commit, which writes synchronously before
 * returning. Click counters and the budget-display counter are read-then-add-one pairs, and
 * getLimitBudgetValue turns a stored index into a number through a string array resource.
 */
package com.belnovan.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import incomeincloud.android.activity.R;

/**
 * All members are static; the class is used without creating an instance.
 */
public class Preferences {
	
	public static final String PREF_NAME = "financasPessoaisPreferences";
	private static final String KNOW_BUDGET = "knowBudget";
	/**
	 * RATED, LOGOUT_OUT, PIN, NEED_PIN, CLICKS_FILTER_BAR and LAST_FILTER_TIME are not final, so
	 * assigning to one changes which entry every later call reads and writes. Values saved under
	 * the old key are then no longer found.
	 */
	public static String RATED = "rated";
	public static final String LAST_MAIL = "lastMail";
	public static final String LAST_PASS = "lastPass";
	public static final String LAST_BACKUP = "lastBackup";
	public static String LOGOUT_OUT = "logoutOut";
	public static final String SORT_DEFAULT = "sortDefault";
	public static final String SORT_REPORT = "sortReport";
	public static final String LIMIT_BUDGET = "limitBudget";
	public static String PIN = "pin";
	public static String NEED_PIN = "need_pin";
	private static final String KNOW_PIN = "know_pin";
	private static final String SHOW_BUDGET = "showBudget";
	private static final String SHOW_MONTH_ABOUT = "showMonthAbout";
	private static final String WONT_HELP_PREMIUM = "wontHelpPremium";

	// Clicks
	public static String CLICKS_FILTER_BAR = "clicksFilterBar";
	public static String LAST_FILTER_TIME = "lastFilterTime";
	public final static String CLICKS_FAVORITES = "clicksFavorites";
	public final static String BOTTOM_BAR = "clicksBottomBar";
	public final static String CLICKS_ATRASADOS = "clicksAtrasados";
	public final static String DATE_TRANS_FAT = "dateTransFat";
	public final static String KNOWING_NAV = "knowingNav";
	
	// Notify
	public static final String ALARM_HOUR = "notifyHour";
	public static final String ALARM_MINUTE = "notifyMinute";
	
	/**
	 * Returns 0 when no backup time has been saved, so callers cannot tell an unset value from a
	 * stored 0.
	 */
	public static long getLastBackupData(Context context) {
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getLong(LAST_BACKUP, 0);
	}
	
	/**
	 * Because commit writes synchronously, a value saved here is visible to a getter called right
	 * after.
	 */
	public static void saveLastBackupData(Context context, long data) {
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(LAST_BACKUP, data);
		editor.commit();
	}
	
	public static int getClickInfoFavorites(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(CLICKS_FAVORITES, 0);
	}
	
	/**
	 * Adds one to the stored count. With 4 saved, getClickInfoFavorites returns 4 and 5 is written
	 * back; with nothing saved it reads 0 and writes 1. The read and the write are separate steps,
	 * so two calls at once can both read 4 and both write 5.
	 */
	public static void saveClickInfoFavorites(Context context) {
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int total = getClickInfoFavorites(context) + 1;
		editor.putInt(CLICKS_FAVORITES, total);
		editor.commit();
	}
	
	public static int getClickInfoBottomBar(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(BOTTOM_BAR, 0);
	}
	
	/**
	 * Same read, add one, write pattern as saveClickInfoFavorites, applied to the BOTTOM_BAR key.
	 */
	public static void saveClickInfoBottomBar(Context context) {
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int total = getClickInfoBottomBar(context) + 1;
		editor.putInt(BOTTOM_BAR, total);
		editor.commit();
	}
	
	public static int getClickInfoAtrasados(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(CLICKS_ATRASADOS, 0);
	}
	
	/**
	 * Same increment pattern, applied to the CLICKS_ATRASADOS key.
	 */
	public static void saveClickInfoAtrasados(Context context) {
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int total = getClickInfoAtrasados(context) + 1;
		editor.putInt(CLICKS_ATRASADOS, total);
		editor.commit();
	}
	
	public static int getClickInfoFilterBar(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		return pref.getInt(CLICKS_FILTER_BAR, 0);
	}
	
	/**
	 * Same increment pattern, applied to the CLICKS_FILTER_BAR key.
	 */
	public static void saveClickInfoFilterBar(Context context) {
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int total = getClickInfoFilterBar(context) + 1;
		editor.putInt(CLICKS_FILTER_BAR, total);
		editor.commit();
	}
	
	/**
	 * Returns false until setIsRated has been called; no method here clears the flag again.
	 */
	public static boolean isRated(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		return pref.getBoolean(RATED, false);
	}
	
	public static void setIsRated(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(RATED, true);
		editor.commit();
	}
	
	/**
	 * Unlike the other flags, this one defaults to true, so it reads true until setIsLogoutOut
	 * stores false.
	 */
	public static boolean isLogoutOut(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		return pref.getBoolean(LOGOUT_OUT, true);
	}
	
	public static void setIsLogoutOut(Context context, boolean is){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(LOGOUT_OUT, is);
		editor.commit();
	}
	
	/**
	 * Private, so only the two wrappers below can store a value; written through this class,
	 * SORT_DEFAULT is either "ASC" or "DESC".
	 */
	private static void setSortDefault(Context context, String sort){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SORT_DEFAULT, sort);
		editor.commit();
	}
	
	public static void setSortDefaultDESC(Context context){
		setSortDefault(context, "DESC");
	}
	
	public static void setSortDefaultASC(Context context){
		setSortDefault(context, "ASC");
	}
	
	/**
	 * Returns "DESC" when nothing is stored, the same value setSortDefaultDESC writes.
	 */
	public static String getSortDefault(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(SORT_DEFAULT, "DESC");
	}
	
	/**
	 * Returns an empty string, not null, when nothing has been saved.
	 */
	public static String getLastMail(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(LAST_MAIL, "");
	}
	
	public static void setLastMail(Context context, String mail){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(LAST_MAIL, mail);
		editor.commit();
	}
	
	/**
	 * Uses the same empty-string default as getLastMail and returns the value exactly as passed to
	 * setLastPass.
	 */
	public static String getLastPass(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(LAST_PASS, "");
	}
	
	public static void setLastPass(Context context, String pass){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(LAST_PASS, pass);
		editor.commit();
	}
	
	/**
	 * Pairs with setLastsFilterTime and defaults to 0 when unset.
	 */
	public static int getLastFilterTime(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getInt(LAST_FILTER_TIME, 0);
	}
	
	public static void setLastsFilterTime(Context context, int filter){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(LAST_FILTER_TIME, filter);
		editor.commit();
	}
	
	/**
	 * Hour and minute are kept as strings, not ints, with defaults "09" and "30". Callers get back
	 * exactly the text that was stored, including any leading zero.
	 */
	public static String getAlarmHour(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(ALARM_HOUR, "09");
	}


	
	public static void setAlarmHour(Context context, String hour){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ALARM_HOUR, hour);
		editor.commit();
	}
	
	public static String getAlarmMinute(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(ALARM_MINUTE, "30");
	}

	public static void setAlarmMinute(Context context, String minute){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ALARM_MINUTE, minute);
		editor.commit();
	}
	
	/**
	 * Stores the selected item id as an int; getDateTransFat returns 0 when nothing is saved.
	 */
	public static void setDateTransFat(Context context, int selectedItemId){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(DATE_TRANS_FAT, selectedItemId);
		editor.commit();
	}
	
	public static int getDateTransFat(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(DATE_TRANS_FAT, 0);
	}
	
	public static boolean isKnowingNav(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean(KNOWING_NAV, false);
	}
	
	public static void setKnowingNav(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KNOWING_NAV, true);
		editor.commit();
	}
	
	/**
	 * getLimitBudgetValue uses the value stored here as an index into the budget_limit array, so
	 * it must lie between 0 and the array length minus one.
	 */
	public static void setLimitBudget(Context context, int limit){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(LIMIT_BUDGET, limit);
		editor.commit();
	}
	
	public static int getLimitBudget(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(LIMIT_BUDGET, 0);
	}
	
	/**
	 * Looks up the stored index (0 if unset) in R.array.budget_limit and parses that entry as an
	 * integer. For example, with index 2 stored and the array holding "100", "200", "500", it
	 * returns 500.
	 */
	public static int getLimitBudgetValue(Context context) {
	    Resources res = context.getResources();
	    String[] budgetLimits = res.getStringArray(R.array.budget_limit);

	    // If the index is outside the array, ArrayIndexOutOfBoundsException is thrown; if the
	    // entry is not a decimal integer, Integer.valueOf throws NumberFormatException. Both reach
	    // the caller, and a valid result is unboxed to int.
	    return Integer.valueOf(budgetLimits[context.getApplicationContext()
	                                         .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
	                                         .getInt(LIMIT_BUDGET, 0)]);
	}
	
	public static void setSortReport(Context context, int sort){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(SORT_REPORT, sort);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no report sort has been saved.
	 */
	public static int getSortReport(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(SORT_REPORT, 0);
	}
	
	/**
	 * This overload stores only the NEED_PIN flag. The PIN text is written by setPin(Context,
	 * String), so the two must be set separately.
	 */
	public static void setPin(Context context, boolean pin){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(NEED_PIN, pin);
		editor.commit();
	}
	
	public static boolean isPin(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(NEED_PIN, false);
	}
	
	/**
	 * Returns null, not an empty string, when no PIN has been saved, so callers must check for
	 * null before comparing.
	 */
	public static String getPIN(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getString(PIN, null);
	}
	
	/**
	 * Passing null removes the PIN entry, because SharedPreferences.Editor.putString treats a null
	 * value as remove.
	 */
	public static void setPin(Context context, String pin){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PIN, pin);
		editor.commit();
	}
	
	public static boolean isKnowingPin(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean(KNOW_PIN, false);
	}
	
	public static void setKnowingPin(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KNOW_PIN, true);
		editor.commit();
	}
	
	public static boolean isKnowingBudget(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean(KNOW_BUDGET, false);
	}
	
	public static void setKnowBudget(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KNOW_BUDGET, true);
		editor.commit();
	}
	
	/**
	 * Despite the set prefix, this increments a counter: each call reads SHOW_BUDGET (0 if unset)
	 * and writes it back plus one.
	 */
	public static void setShowBudget(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(SHOW_BUDGET, pref.getInt(SHOW_BUDGET, 0) + 1);
		editor.commit();
	}
	
	/**
	 * Returns true only once the counter exceeds 5. After five setShowBudget calls it is 5 and
	 * this returns false; the sixth call makes it 6 and this returns true.
	 */
	public static boolean isShowBudget(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(SHOW_BUDGET, 0) > 5;
	}
	
	/**
	 * Only ever sets the flag to true; no method here clears SHOW_MONTH_ABOUT.
	 */
	public static void setShowMonthAbout(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(SHOW_MONTH_ABOUT, true);
		editor.commit();
	}
	
	public static boolean isShowMonthAbout(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean(SHOW_MONTH_ABOUT, false);
	}
	
	/**
	 * Returns false until setWontHelpPremium stores true; like the other one-way flags, it has no
	 * reset here.
	 */
	public static boolean isWontHelpPremium(Context context){
		
		return context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean(WONT_HELP_PREMIUM, false);
	}
	
	public static void setWontHelpPremium(Context context){
		
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(WONT_HELP_PREMIUM, true);
		editor.commit();
	}
}
