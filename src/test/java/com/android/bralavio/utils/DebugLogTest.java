package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void isLoggableAnswersAsTheLog() {
        assertEquals(Log.isLoggable("DebugLogTest", Log.DEBUG),
                DebugLog.isLoggable("DebugLogTest", DebugLog.DEBUG));
    }
}
