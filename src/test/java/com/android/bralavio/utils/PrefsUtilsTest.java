package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void languageCodeForLocalSettingsComesFromTheLanguagesArray() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ja", PrefsUtils.getLanguageCodeForLocalSettings(context, "Japanese"));
        assertEquals("zh", PrefsUtils.getLanguageCodeForLocalSettings(context, "Chinese - Simplified"));
        assertEquals("Klingon", PrefsUtils.getLanguageCodeForLocalSettings(context, "Klingon"));
    }
}
