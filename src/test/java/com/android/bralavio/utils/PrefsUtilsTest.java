/*
 * Checks how PrefsUtils maps language display names to codes. Two-letter locale codes come from
 * the app's languages array, three-letter codes are used in requests, and the configured language
 * is read from the global prefs, where it is English until one is saved. A locale set on an
 * activity must also read back as its two-letter code.
 */
package com.android.bralavio.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void languageCodeForLocalSettingsComesFromTheLanguagesArray() {
        assertEquals("ja", PrefsUtils.getLanguageCodeForLocalSettings(context, "Japanese"));
        assertEquals("zh", PrefsUtils.getLanguageCodeForLocalSettings(context, "Chinese - Simplified"));
        // A name missing from the languages array comes back unchanged.
        assertEquals("Klingon", PrefsUtils.getLanguageCodeForLocalSettings(context, "Klingon"));
    }

    @Test
    public void languageCodesOfTheConfiguredLanguage() {
        assertEquals("English", PrefsUtils.getConfigLanguage(context));
        // Writes the same prefs file and key that getConfigLanguage reads; commit writes at once,
        // so the next call already sees Japanese.
        context.getSharedPreferences(BaseConstants.BasePrefs.GLOBAL_PREFS, Context.MODE_PRIVATE).edit()
                .putString(BaseConstants.BasePrefs.PREFS_KEY_LANGUAGE, "Japanese").commit();
        assertEquals("Japanese", PrefsUtils.getConfigLanguage(context));
        assertEquals("jpn", PrefsUtils.getLanguageCode("Japanese"));
        assertEquals("chs", PrefsUtils.getLanguageCode("Chinese - Simplified"));
        assertEquals("eng", PrefsUtils.getLanguageCode("English"));
    }

    @Test
    public void theLocaleSetOnAnActivityIsReadBack() {
        // The default locale is restored in finally so a locale set here cannot carry into later
        // tests in the same JVM.
        Locale before = Locale.getDefault();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            PrefsUtils.setLocaleLanguage(activity, "Japanese");
            assertEquals("ja", PrefsUtils.getLocaleLanguage(activity));
        } finally {
            Locale.setDefault(before);
        }
    }
}
