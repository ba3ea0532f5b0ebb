/*
 * Converts the default time zone's current offset from UTC, including any daylight saving in
 * force, into hours.
 */
package com.android.bralavio.utils;

import android.util.Log;

import java.util.TimeZone;

public class DateUtils {

	private static final String TAG = "DateUtils";
	
	/**
	 * @return difference between GMT and user timezone in hours
	 */
	public static int getGMTOffset() {
		final int ONE_HOUR_IN_MILLISECONDS = 1000 * 3600;
	    TimeZone tz = TimeZone.getDefault();
	    // Integer division truncates, so a +5:30 offset gives 5.
	    int delta = tz.getOffset(System.currentTimeMillis()) / ONE_HOUR_IN_MILLISECONDS;
	    Log.e(TAG, "getGMTOffset(), delta: " + delta + " hours");
	    return delta;
	}

}
