/*
 * Checks DebugLog and MemoryStateLog against Robolectric's log shadow. isLoggable must agree with
 * android.util.Log, and a warning written through DebugLog must appear, with a timestamp, in the
 * file that saveLogToFile writes under external storage. logHeap must write four lines whose Java
 * heap figures match Runtime in megabytes.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void isLoggableAnswersAsTheLog() {
        assertEquals(Log.isLoggable("DebugLogTest", Log.DEBUG),
                DebugLog.isLoggable("DebugLogTest", DebugLog.DEBUG));
    }

    @Test
    public void aLoggedMessageStandsWithItsTimeOnItsOwnLineInTheSavedLog() throws Exception {
        // The saved line is level letter, tag and message, then a time as two-digit day,
        // three-letter month, two-digit year and hh:mm:ss; the regex lets other lines stand before
        // and after it.
        DebugLog.w("DebugLogTest", "saved message");
        assertTrue(DebugLog.saveLogToFile("debug-log.txt"));
        String saved = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "debug-log.txt").toPath()));
        assertTrue(saved.matches(
                "(?s)(.*\n)?W/DebugLogTest: saved message \\d\\d-\\w{3}-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
    }

    @Test
    public void logHeapLogsTheNativeAndJavaHeapsInMegabytes() throws Exception {
        long free;
        do { // until no allocation changed the free figure while it was logged
            ShadowLog.clear();
            free = Runtime.getRuntime().freeMemory();
            MemoryStateLog.logHeap("Player");
        } while (free != Runtime.getRuntime().freeMemory());
        // logHeap tags its lines with its argument followed by " gettings", so "Player" gives
        // "Player gettings".
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Player gettings");
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).msg.startsWith("debug.heap native: allocated "));
        // Splitting on the fixed labels leaves only the numbers: a line such as "debug.memory:
        // allocated: 3.50MB of 256.00MB (1.20MB free)" gives "", "3.50", "256.00", "1.20", so
        // index 2 is the maximum and index 3 the free figure.
        String[] java = lines.get(2).msg.split("debug.memory: allocated: |MB of |MB \\(|MB free\\)");
        NumberFormat format = NumberFormat.getInstance();
        // Figures are bytes over 1048576 shown to two decimals, hence the 0.005 tolerance; parsing
        // uses the default locale's number format.
        assertEquals(Runtime.getRuntime().maxMemory() / 1048576.0, format.parse(java[2]).doubleValue(), 0.005);
        assertEquals(free / 1048576.0, format.parse(java[3]).doubleValue(), 0.005);
    }
}
