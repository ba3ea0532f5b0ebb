/*
 * Writes one debug log block with native heap and Java heap figures, in megabytes with exactly two
 * decimals, tagged with the given class name.
 */
package com.android.bralavio.utils;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * Utility for logging information about apps memory usage.
 */
public class MemoryStateLog {

	public static void logHeap(String className) {
		// Bytes are divided by 1048576 (2^20), so 3145728 bytes prints as 3.00.
		double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;

		double available = Debug.getNativeHeapSize() / 1048576.0;
		double free = Debug.getNativeHeapFreeSize() / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d(className + " gettings", "debug. =================================");
		Log.d(className + " gettings", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		// Runtime.totalMemory is the heap the VM has currently reserved, and maxMemory is the
		// limit it may grow to.
		Log.d(className + " gettings", "debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576.0) + "MB free)");

		Log.d(className + " gettings", "debug. =================================");
	}
}
