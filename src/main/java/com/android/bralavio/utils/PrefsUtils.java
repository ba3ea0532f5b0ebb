/*
 * Reads the saved UI language and turns language names into codes for requests and for the app's
 * locale. setLocaleLanguage resolves a code through the languages_for_local_settings array. It
 * applies that code to the default locale and to the base context's resources, which
 * getLocaleLanguage then reads back.
 */
package com.android.bralavio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.android.bralavio.R;

import java.util.Locale;

public class PrefsUtils {
	public static final String TAG = "PrefsUtils";

	public static String getConfigLanguage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseConstants.BasePrefs.GLOBAL_PREFS, Context.MODE_PRIVATE);
		// Falls back to "English" when nothing is saved.
		return prefs.getString(BaseConstants.BasePrefs.PREFS_KEY_LANGUAGE, "English");
	}
	
	public static String getLanguageCode(String language) {
		if (language.equals("Japanese")) {
			return("jpn");
			
		} else if (language.equals("Chinese - Simplified")) {
			return("chs");
		
		} else {
			// Otherwise the first three letters in lower case are used, so "English" gives "eng";
			// names shorter than three characters throw.
			return(language.toLowerCase().substring(0, 3));
		}
	}

	public static String getLanguageCodeForLocalSettings(Context context,
			String lang) {
		// Finds the first entry containing the language name and returns the
		// text between its parentheses; otherwise the name is returned unchanged.
		String localeLang = lang;
		String arrValues[] = context.getResources().getStringArray(R.array.languages_for_local_settings);
		for (String value : arrValues) {
			// Matching is by substring, so the first entry containing the name wins.
			if (value.contains(lang)) {
				DebugLog.v(TAG, "Choosen language: " + value);
				int begin = value.indexOf("(");
				int end = value.indexOf(")");
				localeLang = value.substring(begin + 1, end);
				break;
			}
		}
		return localeLang;
	}
	
	public static void setLocaleLanguage(Activity context, String lang) {
		Locale locale = new Locale(getLanguageCodeForLocalSettings(context,lang));
		Locale.setDefault(locale);
		Resources baseContextResources = context.getBaseContext().getResources();
		// A copy of the current configuration is changed, so only the locale differs; null display
		// metrics keep the current ones.
		Configuration configuration = new Configuration(baseContextResources.getConfiguration());
		configuration.locale = locale;
		baseContextResources.updateConfiguration(configuration, null);
	}

	public static String getLocaleLanguage(Activity context) {
		DebugLog.v(TAG, "Language: " + context.getBaseContext().getResources().getConfiguration().locale.getLanguage());
		return context.getBaseContext().getResources().getConfiguration().locale.getLanguage();
	}
}
