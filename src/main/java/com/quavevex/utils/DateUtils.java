/*
 * Turns millisecond timestamps and Date values into display strings, fills duration templates, and
 * computes upcoming clock times for scheduling. parseDate reformats a Date by splitting its
 * textual form on spaces and turning the month abbreviation into a two-digit number through
 * getMonth. The duration helpers break a millisecond count into days, hours, minutes and seconds
 * and hand the numbers to StringUtils.populateResourceString. The clock-time helpers work on a
 * Calendar in the default time zone, and no method keeps state between calls.
 */
package com.quavevex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class DateUtils
{
	private static final String TAG = "DateUtils";
	public enum DateFormat
	{
		DATE_FORMAT_ISO, DATE_FORMAT_FILE_BACKUP
	}
	
	// date in toString method is Sat Jul 17 11:54:23 EDT 2011
	// convert this date-string to 20110717T155423Z (ISO, in UTC) or 07/17/2011 (file backup)
	public static String parseDate(long lDate, DateFormat dtFormat)
	{
		return parseDate(new Date(lDate), dtFormat);
	}
	
	/**
	 * Reads fields from Date.toString in the default time zone, or in UTC for the ISO form,
	 * "EEE MMM dd HH:mm:ss zzz yyyy": split on spaces, month is at 1, day at 2, time at 3 and
	 * year at 5.
	 */
	public static String parseDate(Date date, DateFormat dtFormat)
	{
		StringBuffer strDateBuf = new StringBuffer(16);
		String year;
		String mnth;
		String day;
		String time;
		
		try
		{
			String dateString = date.toString();
			// The ISO form ends in Z, so its fields are read in UTC.
			if (dtFormat == DateFormat.DATE_FORMAT_ISO)
			{
				// Locale.US keeps the day and month names in English, so getMonth can still match
				// them on devices set to other languages.
				SimpleDateFormat dateFormatGmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
				dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
				dateString = dateFormatGmt.format(date);
			}
			// Fewer than six fields means the text did not have the expected shape, and an empty
			// string is returned.
			Vector<String> vSplit = StringUtils.SplitString(dateString, ' ');
			if (vSplit.size() < 6)
			{
				DebugUtils.DebugLog(TAG, "parseDate :: Error in parsing date - " +
									dateString);
				return "";
			}
	
			year = vSplit.elementAt(5);
			mnth = getMonth(vSplit.elementAt(1));
			// getMonth returns an empty string for a name it does not know, which makes the whole
			// result empty.
			if (mnth.equals(""))
				return "";
	
			day = vSplit.elementAt(2);
			time = vSplit.elementAt(3);
	
			if (dtFormat == DateFormat.DATE_FORMAT_ISO)
			{
				strDateBuf.append(year);
				strDateBuf.append(mnth);
				strDateBuf.append(day);
				strDateBuf.append("T");
				// The time field is HH:mm:ss, so removing the colons leaves six digits, for
				// example 15:54:23 becomes 155423.
				strDateBuf.append(StringUtils.Replace(time, ":", ""));
				strDateBuf.append("Z");
			}
			else if (dtFormat == DateFormat.DATE_FORMAT_FILE_BACKUP)
			{
				// The file-backup form ends with a space after the year.
				strDateBuf.append(mnth + "/");
				strDateBuf.append(day + "/");
				strDateBuf.append(year + " ");

			}
		}

		catch ( Exception e)
		{
			// The error is logged and whatever the buffer holds is returned, which is empty if the
			// failure came before any append.
			DebugUtils.ErrorLog(TAG, "parseDate :: Exception thrown while parsing " + date.toString() +
					". Exception - ", e);
		}

		return strDateBuf.toString();
	}
	
	// 1:4:27 will convert to 1:4:27 AM
	private static String ConvertTimeTOAMPM(String time)
	{
		StringBuffer strTimeBuf = new StringBuffer(9);	
		Vector<String> vSplit = StringUtils.SplitString(time, ':');
		boolean isAM = true;
		int hh = 0;
		
		// Hours above 12 lose 12 and are marked PM, so 15:04:27 gives 3:04:27 PM; hours up to 12
		// keep their value and are marked AM.
		hh = Integer.parseInt(vSplit.elementAt(0));
		if (hh > 12)
		{
			isAM = false;
			hh = hh - 12;
		}
		
		strTimeBuf.append(hh + ":");
		strTimeBuf.append(vSplit.elementAt(1) + ":");
		strTimeBuf.append(vSplit.elementAt(2) + " ");
		strTimeBuf.append((isAM ? "AM" : "PM"));
		
		return strTimeBuf.toString();
	}
	
	private static String getMonth(String month)
	{
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		String strMonth;
		
		// Matching is exact and case-sensitive; the index plus one is padded to two digits, so Jul
		// at index 6 gives 07.
		for (int i = 0, len = months.length; i < len; i++)
			if (month.equals(months[i]))
			{
				strMonth = String.valueOf(i + 1);
				if (strMonth.length() == 1)
					strMonth = "0" + strMonth;

				return strMonth;
			}
		
		return "";
	}
	
	public static String convertTimeToDaysHrsMinSecs(String strTime, long lTime)
	{
		// Example: 90061000 ms is 90061 s, which gives 1 day with 3661 s left, then 1 hour with 61
		// left, then 1 minute and 1 second.
		lTime /= 1000;
		long lDays, lHrs, lMin, lSec;
		
		lDays = lTime / (24 * 60 * 60);
		lTime -= (lDays * 24 * 60 * 60);
		
		lHrs = lTime / (60 * 60);
		lTime -= (lHrs * 60 * 60);
		
		lMin = lTime / 60;
		lTime -= (lMin * 60);
		
		lSec = lTime;

		// The values go in the order days, hours, minutes, seconds.
		strTime = StringUtils.populateResourceString(strTime, new String[]
		{ String.valueOf(lDays), String.valueOf(lHrs), String.valueOf(lMin), String.valueOf(lSec) });
		
		return strTime;
	}
	
	public static String convertTimeToDays( String strTime, long lTime )
	{
		lTime /=1000;

		// Only whole days fill the template, so 172800000 ms gives 2.
		long lDay = lTime / (24 * 60 * 60 );
		long lHr = ( lTime - lDay * 24 * 60 * 60 ) / ( 60 * 60 );

		strTime = StringUtils.populateResourceString(strTime, new String[]
		 { String.valueOf(lDay) } );
		return strTime;
	}

	public static long getNextDateAsLong(String time, long lTime)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( lTime );
		// Seconds are cleared before comparing, so only hour and minute decide the day. With time
		// 09:15, a start of 14:30 gives tomorrow at 09:15, a start of 08:00 gives today at 09:15,
		// and a start of exactly 09:15 moves to tomorrow.
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 1 );
		// The time string must hold a colon with numbers on both sides, or the split or the parse
		// throws.
		int nHour = Integer.valueOf(time.split(":")[0]);
		int nMinutes = Integer.valueOf(time.split(":")[1]);
		if(calendar.get(Calendar.HOUR_OF_DAY) > nHour) {
			calendar.add(Calendar.DATE, 1);
		}
		else if(calendar.get(Calendar.HOUR_OF_DAY) == nHour && calendar.get(Calendar.MINUTE) >= nMinutes) {
			calendar.add(Calendar.DATE, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, nHour);
		calendar.set(Calendar.MINUTE, nMinutes);
		// Clearing the milliseconds makes the result land exactly on the minute.
		calendar.set( Calendar.MILLISECOND, 0 );
		DebugUtils.DebugLog(TAG, "Time returned from getNextDateAsLong was " + calendar.getTime().toString() + 
								" after " + lTime);
		return calendar.getTime().getTime();
	}
	
	public static long getNextNoon() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		// From 12:00 on this gives tomorrow's noon; before 12:00 it gives today's noon.
		if(calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		else {
			calendar.set(Calendar.HOUR_OF_DAY, 12);
		}
		DebugUtils.DebugLog(TAG, "Last midnight was " + calendar.getTime().toString());
		return calendar.getTime().getTime();
	}
	
	public static long getTodaysDateAsLong(String time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		int nHour = Integer.valueOf(time.split(":")[0]);
		int nMinutes = Integer.valueOf(time.split(":")[1]);
		
		// Unlike getNextDateAsLong, the result stays on today's date even when that hour and
		// minute have already passed.
		calendar.set(Calendar.HOUR_OF_DAY, nHour);
		calendar.set(Calendar.MINUTE, nMinutes);
		DebugUtils.DebugLog(TAG, "Time returned from getTodaysDateAsLong was " + calendar.getTime().toString());
		return calendar.getTime().getTime();
	}
	
	// get the current UTC date timestamp as string
	public static String getCurrentUTCDate()
	{
		SimpleDateFormat dateFormatGmt;

		// Month comes first, then day, for example 07/17/2011 15:54:23 in GMT.
		dateFormatGmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormatGmt.format(new Date());
	}
}
