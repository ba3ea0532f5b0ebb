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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void isLoggableAnswersAsTheLog() {
        assertEquals(Log.isLoggable("DebugLogTest", Log.DEBUG),
                DebugLog.isLoggable("DebugLogTest", DebugLog.DEBUG));
    }

    @Test
    public void aLoggedMessageStandsWithItsTimeInTheSavedLog() throws Exception {
        DebugLog.w("DebugLogTest", "saved message");
        assertTrue(DebugLog.saveLogToFile("debug-log.txt"));
        String saved = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "debug-log.txt").toPath()));
        assertTrue(saved, saved.matches(
                "(?s).*W/DebugLogTest: saved message \\d\\d-\\w{3}-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void logHeapLogsTheNativeAndJavaHeaps() {
        MemoryStateLog.logHeap("Player");
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Player gettings");
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).msg.startsWith("debug.heap native: allocated "));
        assertTrue(lines.get(2).msg.startsWith("debug.memory: allocated: "));
    }
}
