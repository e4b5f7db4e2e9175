/*
 * Static readers that take single transaction fields from the current cursor row and format them
 * for export. Each one uses getColumnIndexOrThrow, so a missing column raises
 * IllegalArgumentException.
 */
package com.belnovan.android.util;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExportUtil {

	public static String getDataAccount(Cursor data){
		String account = data.getString(data.getColumnIndexOrThrow("account__id"));
		return account;
	}
	
	public static String getDataColor(Cursor data){
		Integer color = data.getInt(data.getColumnIndexOrThrow("color"));
		return color.toString();
	}
	
	public static String getDataGroup(Cursor data){
		String group = data.getString(data.getColumnIndexOrThrow("name"));
		return group;
	}
	
	/**
	 * The alias name is the group name, read from the name column.
	 */
	public static String getAliasName(Cursor data){
		String desc = getDataGroup(data);
		return desc;
	}
	
	public static String getAliasDesc(Cursor data){
		String desc = data.getString(data.getColumnIndexOrThrow("desc"));
		return desc;
	}
	
	public static Long getAliasDate(Cursor data){
		Long date = data.getLong(data.getColumnIndexOrThrow("date"));
		return date;
	}

	public static String getDataDate(Cursor data){
		long date = getAliasDate(data);
		// Formats the day without padding, the month with two digits and the year with four, in
		// the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("d/MM/yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		String dateFormat = sdf.format(new Date(date));
		return dateFormat;
	}
	
	public static Double getDataValue(Cursor data){
		int cost = data.getInt(data.getColumnIndexOrThrow("cost"));
		Double value = data.getDouble(data.getColumnIndexOrThrow("value"));
		// Costs are exported as negative amounts. Cost 1 with value 12.5 gives -12.5, while a
		// value already at or below zero is left as it is.
		if(cost == 1 && value > 0){
			value = value * -1;
		}
		return value;
	}
	
	public static Integer isConfirmed(Cursor data){
		Integer isConfirmed = data.getInt(data.getColumnIndexOrThrow("confirm"));
		return isConfirmed;
	}
	
	public static String getDataConfirm(Cursor data){
		int confirm = isConfirmed(data);

		// Only confirm equal to 1 becomes "S". Any other value, including 0, gives "N".
		String status = "N";
		if(confirm == 1){
			status = "S";
		}
		 
		return status;
	}
	
	public static Long getDataLoteID(Cursor data){
		Long loteID = data.getLong(data.getColumnIndexOrThrow("lote__id"));
		return loteID;
	}
	
}
