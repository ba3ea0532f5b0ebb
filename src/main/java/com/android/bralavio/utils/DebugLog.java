package com.android.bralavio.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Tuned <code>Log</code> for debug logging.
 * <p/>
 * Includes current date for every log message. Also allows to save all existing
 * debug messages to a text file. To do it use method {@link #saveLogToFile(String)}.
 *
 */
public class DebugLog {

    /** Priority constant for the println method; use Log.v. */
    public static final int VERBOSE = 2;

    /** Priority constant for the println method; use Log.d. */
    public static final int DEBUG = 3;

    /** Priority constant for the println method; use Log.i. */
    public static final int INFO = 4;

    /** Priority constant for the println method; use Log.w. */
    public static final int WARN = 5;

    /** Priority constant for the println method; use Log.e. */
    public static final int ERROR = 6;

    /**
     * Priority constant for the println method.
     */
    public static final int ASSERT = 7;
    
    
    /**
     * Filled by loadLogHistory, which replaces it on every save.
     */
    private static StringBuilder sLogText;

    
    public static int v(String tag, String msg) {
    	return Log.v(tag, addTime(msg));
    }

    
    public static int v(String tag, String msg, Throwable tr) {
    	return Log.v(tag, addTime(msg), tr);
    }


    public static int d(String tag, String msg) {
    	return Log.d(tag, addTime(msg));
    }


    public static int d(String tag, String msg, Throwable tr) {
    	return Log.d(tag, addTime(msg), tr);
    }


    public static int i(String tag, String msg) {
    	return Log.i(tag, addTime(msg));
    }


    public static int i(String tag, String msg, Throwable tr) {
    	return Log.i(tag, addTime(msg), tr);
    }


    public static int w(String tag, String msg) {
    	return Log.w(tag, addTime(msg));
    }


    public static int w(String tag, String msg, Throwable tr) {
    	return Log.w(tag, addTime(msg), tr);
    }


    public static boolean isLoggable(String tag, int level) {
    	return Log.isLoggable(tag, level);
    }


    /**
     * No timestamp here, since there is no message text to append it to.
     */
    public static int w(String tag, Throwable tr) {
        return Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
    	return Log.e(tag, addTime(msg));
    }


    public static int e(String tag, String msg, Throwable tr) {
    	return Log.e(tag, addTime(msg), tr);
    }


    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }


    public static int println(int priority, String tag, String msg) {
    	return Log.println(priority, tag, addTime(msg));
    }

    
    private static String getCurTime() {
		// hh is the 12-hour clock and no AM/PM marker is printed. For example, 13:05 shows as
		// 01:05:00, and month names follow the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy hh:mm:ss");
		return formatter.format(Calendar.getInstance().getTime());
	}
    
    private static String addTime(String msg) {
    	// The time goes after the message, separated by one space.
    	return msg + " " +getCurTime();
    }
    
	private static void loadLogHistory() throws IOException {
	    // -d dumps the current log buffer and exits, so the read loop below reaches end of stream.
	    Process process = Runtime.getRuntime().exec("logcat -d");
	    BufferedReader bufferedReader = new BufferedReader(
	    		new InputStreamReader(process.getInputStream()));
	
	    sLogText = new StringBuilder();
	
	    String line;
	    try {
	        while ((line = bufferedReader.readLine()) != null) {
	            sLogText.append(line).append('\n');
	        }
	    } finally {
	        bufferedReader.close();
	        process.destroy();
	    }
	}
	
	/**
	 * Saves log history as a text file.
	 * 
	 * @param fileName
	 *            file name, relative to the external storage directory
	 * @return true if the log file was saved successfully
	 */
	public static boolean saveLogToFile(String fileName) {
		DebugLog.v("Saving log history to file", "");
		try {
			loadLogHistory();
			// Encoded with the platform default charset.
			byte[] b = sLogText.toString().getBytes();
			// Writes under external storage root, overwriting any existing file of that name.
			FileOutputStream outFile = new FileOutputStream(Environment
					.getExternalStorageDirectory() + File.separator + fileName);
			try {
				outFile.write(b);
				outFile.flush();
			} finally {
				outFile.close();
			}
			return true;
		} catch (IOException e) {
			// An IOException from running logcat, reading or writing ends here and returns false.
			DebugLog.e("DebugLog", "fail: " + e.getMessage());
			return false;
		}
	}
       
}
