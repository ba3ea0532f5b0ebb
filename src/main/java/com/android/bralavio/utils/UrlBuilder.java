/*
 * Builds request URLs for the radio directory service by appending query parameters to a base or
 * given URL, and keeps the device-specific values those parameters carry. A single shared instance
 * caches an encrypted device value, a language code and the last known latitude and longitude.
 * setRequestParameters fills these fields, and setMacValue derives the device value from a server
 * token and stores it. Many builders end with the mac, language and client-version keys, while the
 * builders based on the son base URL add only their own keys. Helpers also turn the stored stream
 * quality and the connection type into short query fragments.
 */
package com.android.bralavio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.bralavio.blowfish.BlowFishAlg;
import com.android.bralavio.service.GPSTracker;

import java.net.URLEncoder;

public class UrlBuilder {

	/**
	 * Name of the private preferences file where setMacValue stores the device value and
	 * setRequestParameters reads it back.
	 */
	private static final String URL_BUILDER_PREFERENCES = "UrlBuilderPrefs";
	private static final String TAG = "Url builder";
	/**
	 * Also used as the preference key under which the device value is saved, so the stored key is
	 * literally "&mac=".
	 */
	private static final String MAC = "&mac=";
	/**
	 * Fallback sent in place of the hardware address when Wi-Fi reports none.
	 */
	private static final String DEFAULT_MAC = "000f17105004";
	private static final String LANGUAGE = "&dlang=";
	private static final String FVER_ANDR1 = "&fver=andr1";
	private static final String FVER_3 = "&fver=3";
	private static final String LATITUDE = "&lat=";
	private static final String LONGITUE = "&lon=";

	private static final String SORT = "&sort=";
	private static final String ID = "&id=";
	private static final String NAVIGATION = "nav=";

	/**
	 * Serves both as the preferences file name and as the key inside that file for the stored
	 * stream quality.
	 */
	private static final String STREAM_QUALITY_PREF_KEY = "com.mlsdev.android.bralavio.car.ui.SettingsStreamQuality.key";

	/**
	 * Created on the first getInstance call; its fields are shared by every caller.
	 */
	private static UrlBuilder instance;

	// some keys used in the request
	private String macValue;
	/**
	 * Stays null until setRequestParameters runs, like macValue, and StringBuilder then appends
	 * the text "null" in its place.
	 */
	private String langValue;
	/**
	 * Latitude and longitude as strings, set only when GPSTracker can report a location, otherwise
	 * keeping earlier values.
	 */
	private String latValue;
	private String longValue;

	/**
	 * Creates the single instance on the first call and returns that same one afterwards.
	 */
	public static UrlBuilder getInstance() {
		if (instance == null)
			instance = new UrlBuilder();
		return instance;
	}

	private static final String NEXT = "&next=Y";
	private static final String STATION_ID = "stationid=";
	private static final String MINUTES = "&minutes=";

	private static final String SONNUM = "&sonnum=";

	private static final String DEVICE_GMT_OFF = "&devicegmtoff=";
	private static final String DAY = "&day=";
	private static final String TYPE = "&type=";
	private static final String SEARCH = "search=";
	private static final String ARTISR_ID = "aid=";
	private static final String PERSONAL = "per=Y";

	/**
	 * Values for the sort key in getStationsByIpAdress; NULL is checked by reference, so only a
	 * real null selects the alphabetical default.
	 */
	public interface SortType {
		/**
		 * Sorting station list by alphabetical order.
		 * 
		 * */
		public String ALPHABETICAL = "a";

		/**
		 * Sorting station list by popularity.
		 * 
		 * */
		public String POPULARITY = "p";

		/**
		 * Sorting station list by distance from current location.
		 * 
		 * */
		public String DISTANCE = "d";

		/**
		 * No sort type given; alphabetical order is used.
		 * 
		 * */
		public String NULL = null;
	}

	/**
	 * Values for the nav key; getBestOfNow and getPopularNow replace any other non-null value with
	 * LOCATION.
	 */
	public interface Navigation {
		/**
		 * 
		 * Geographical position of a radio station (location).
		 * 
		 * */
		public String LOCATION = "l";

		/**
		 * Musical genre of the radio station (genre).
		 * 
		 * */
		public String GENRE = "g";

		/**
		 * The entire nav= key will be dropped.
		 * **/
		public String NULL = null;
	}

	/**
	 * Reads the base address from default preferences under BASE, or BASE_BACKUP when isBackUp is
	 * true, and appends urlConstant; an unset base gives "", so urlConstant comes back unchanged.
	 */
	public String getUrl(Context context, String urlConstant, boolean isBackUp) {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
		String base;
		if (!isBackUp) {
			base = sPref.getString("BASE", "");
		} else {
			base = sPref.getString("BASE_BACKUP", "");
		}
		return base + urlConstant;
	}

	/**
	 * Must run before builders that append mac or language: it refreshes the language code and
	 * location, then reloads the saved device value, which is "" if setMacValue never stored one.
	 */
	public void setRequestParameters(Context context) {
		setLangValue(context);
		getLatitudeLongitude(context);
		SharedPreferences prefs = context.getSharedPreferences(URL_BUILDER_PREFERENCES,
				Context.MODE_PRIVATE);
		macValue = prefs.getString(MAC, "");
	}

	public String getMacValue() {
		return macValue;
	}

	/**
	 * Appends only the device value, then turns each space into %20, so "a b" plus "&mac=x"
	 * becomes "a%20b&mac=x"; no other builder does this replacement.
	 */
	public String getRequestBookmarkUrl(String url) {
		DebugLog.v(TAG, "url: " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(MAC).append(macValue);

		return sb.toString().replace(" ", "%20");
	}

	/**
	 * Appends device value, language and the andr1 client version; getRequestUrlFVer3 differs only
	 * in sending fver=3.
	 */
	public String getRequestUrlAndr(String url) {
		DebugLog.v(TAG, "url: " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue).append(FVER_ANDR1);

		return sb.toString();
	}

	public String getRequestUrlFVer3(String url) {
		DebugLog.v(TAG, "url: " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue).append(FVER_3);
		return sb.toString();
	}

	/**
	 * SORT loses its leading "&" so sort is written as the first parameter after url; with url
	 * "u?" and a null sort type the result is "u?sort=a&mac=<value>&fver=andr1".
	 */
	public String getStationsByIpAdress(String url, String sort_type) {
		DebugLog.v(TAG, "url (ip): " + url);
		StringBuilder sb = new StringBuilder(url);
		// Reference comparison with null: an empty string is not treated as missing and is sent as
		// "sort=".
		if (sort_type == SortType.NULL) {
			sb.append(SORT.replace("&", "")).append(SortType.ALPHABETICAL)
					.append(MAC).append(macValue).append(FVER_ANDR1);
		} else {
			sb.append(SORT.replace("&", "")).append(sort_type).append(MAC)
					.append(macValue).append(FVER_ANDR1);
		}
		return sb.toString();
	}

	/**
	 * stationId goes directly after url with no key added here, followed by device value, language
	 * and version.
	 */
	public String getRecommendedStationBase(String url, String stationId) {
		DebugLog.v(TAG, "url (station base): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(stationId)
				.append(MAC).append(macValue).append(LANGUAGE).append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	public String getRecommendedTargetBase(String url) {
		DebugLog.v(TAG, "url (target base): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue).append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * navigation must not be null, since toLowerCase is called on it; anything other than l or g,
	 * compared without case, becomes "l", and an accepted value keeps its case, so "G" is sent as
	 * nav=G. No language key is sent.
	 */
	public String getBestOfNow(String url, String navigation) {
		DebugLog.v(TAG, "url (best of now): " + url);
		StringBuilder sb = new StringBuilder(url);
		if (!(navigation.toLowerCase().equalsIgnoreCase(Navigation.LOCATION))
				&& !(navigation.toLowerCase().equalsIgnoreCase(Navigation.GENRE))) {
			navigation = Navigation.LOCATION;
		}
		sb.append(NAVIGATION).append(navigation).append(MAC)
				.append(macValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	public String getPopularNow(String url, String navigation) {
		DebugLog.v(TAG, "url (whats popular now): " + url);
		StringBuilder sb = new StringBuilder(url);
		// Only a real null takes this branch, which sends no nav key and uses fver=3 instead of
		// andr1.
		if (navigation == Navigation.NULL) {
			sb.append(MAC).append(macValue).append(LANGUAGE)
					.append(langValue).append(FVER_3);
		} else {
			// Same normalisation as getBestOfNow, so "x" becomes "l".
			if (!(navigation.toLowerCase().equalsIgnoreCase(Navigation.LOCATION))
					&& !(navigation.toLowerCase().equalsIgnoreCase(Navigation.GENRE)))
				navigation = Navigation.LOCATION;
			sb.append(NAVIGATION).append(navigation).append(MAC)
					.append(macValue).append(LANGUAGE)
					.append(langValue).append(FVER_ANDR1);
		}
		return sb.toString();
	}

	/**
	 * search is appended without URL encoding, unlike getQueryUrl; minutes and gmtoffset are
	 * written as decimal integers.
	 */
	public String getSearchShowOnNow(String url, String search, int minutes, int gmtoffset) {
		DebugLog.v(TAG, "url (Search Shows On Now): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(SEARCH)
				.append(search)
				.append(MINUTES).append(minutes)
				.append(DEVICE_GMT_OFF).append(gmtoffset)
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * Adds no device or language keys; the window is fixed at 1440 minutes, one full day, and the
	 * offset comes from DateUtils rather than a parameter.
	 */
	public String getScheduleOnNow(String schedUrl, String stationId) {
		StringBuilder sb = new StringBuilder(schedUrl);
		sb.append(STATION_ID);
		sb.append(stationId);
		// the station id is sent with an "X" suffix
		sb.append("X")
				.append(MINUTES).append("1440")
				.append(DEVICE_GMT_OFF).append(DateUtils.getGMTOffset());
		return sb.toString();
	}

	/**
	 * Like getSearchShowOnNow but keyed by station, and adds next=Y after the offset.
	 */
	public String getShowsOnNow(String url, String stationId, int minutes, int gmtoffset) {
		DebugLog.v(TAG, "url (Shows On Now): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(STATION_ID).append(stationId)
				.append(MINUTES).append(minutes)
				.append(DEVICE_GMT_OFF).append(gmtoffset)
				.append(NEXT)
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * Asks for a whole day by day number instead of a minute window; day is passed through
	 * unchecked.
	 */
	public String getFullDayShowsOnNow(String url, String stationId, int day, int gmtoffset) {
		DebugLog.v(TAG, "url (Full Day Shows On Now): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(STATION_ID).append(stationId)
				.append(DAY)
				.append(day)
				.append(DEVICE_GMT_OFF).append(gmtoffset)
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * Writes "type=show" without a leading "&", so it is the first parameter after url.
	 */
	public String getBookmarkedShowsOnNow(String url) {
		DebugLog.v(TAG, "url (Personal Shows On Now): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append("type=show")
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
	 * "+", so "rock and roll" is appended as "rock+and+roll".
	 */
	public String getQueryUrl(String searchUrl, String query) {
		final StringBuilder sb = new StringBuilder(searchUrl);
		String encodedQuery = URLEncoder.encode(query);
		sb.append(encodedQuery);
		DebugLog.v("Searcher", sb.toString());
		return sb.toString();
	}

	public String getAllShows(String url, String search, int gmtoffset) {
		DebugLog.v(TAG, "url (All Shows): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(SEARCH).append(search)
				.append(DEVICE_GMT_OFF).append(gmtoffset)
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * Builders from SON_BASE_URL add no device or language keys; their keys start with "&" except
	 * search= and aid=, which are written without one.
	 */
	public String getSonByStationID(String stationId) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(ID).append(stationId);
		return sb.toString();
	}

	/**
	 * Keys appear in the order id, minutes, sonnum; the overload below leaves out minutes.
	 */
	public String getLastSonsByStationID(String stationId, int minutes, int sonnum) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(ID).append(stationId)
				.append(MINUTES).append(minutes)
				.append(SONNUM).append(sonnum);
		return sb.toString();
	}

	public String getLastSonsByStationID(String stationId, int sonnum) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(ID).append(stationId)
				.append(SONNUM).append(sonnum);
		return sb.toString();
	}

	public String getStationsForArtist(String atristName) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		// The name is URL-encoded, so a space becomes "+" and "&" becomes "%26".
		sb.append(SEARCH).append(URLEncoder.encode(atristName));
		return sb.toString();
	}

	/**
	 * type is written before id here, as in "&type=topbystation&id=42".
	 */
	public String getArtistsTopByStations(String stationId) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(TYPE).append("topbystation")
				.append(ID).append(stationId);
		return sb.toString();
	}

	public String getStationPlayArtistMost(String atristId) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(ARTISR_ID).append(atristId);
		return sb.toString();
	}

	/**
	 * Adds type=recoi after the artist id, giving for example "aid=7&type=recoi".
	 */
	public String getRecomendedStationsPlayArtistMost(String atristId) {
		Log.i("RequestHelper", "atristId " + atristId);
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(ARTISR_ID)
				.append(atristId)
				.append(TYPE)
				.append("recoi");
		return sb.toString();
	}

	public String getListOfAvaibleGenres() {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(TYPE).append("topbygenre");
		return sb.toString();
	}

	/**
	 * The genre name is URL-encoded before type=topbygenre is added; getListOfAvaibleGenres sends
	 * the same type with no name.
	 */
	public String getSongsOfAvaibleGenre(String genreName) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(SEARCH).append(URLEncoder.encode(genreName))
				.append(TYPE).append("topbygenre");
		return sb.toString();
	}

	public String getListOfAvaibleLocations() {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(TYPE).append("topbyloca");
		return sb.toString();
	}

	/**
	 * Same pattern for locations, using type=topbyloca.
	 */
	public String getSongsOfAvaibleLocation(String locationName) {
		final StringBuilder sb = new StringBuilder(BaseConstants.Urls.SON_BASE_URL);
		sb.append(SEARCH).append(URLEncoder.encode(locationName))
				.append(TYPE).append("topbyloca");
		return sb.toString();
	}

	/**
	 * per=Y has no leading "&", so it comes first after url, followed by offset, device value,
	 * language and version.
	 */
	public String getAllBookmarkShows(String url, int gmtoffset) {
		DebugLog.v(TAG, "url (All Bookmark Shows): " + url);
		StringBuilder sb = new StringBuilder(url);
		sb.append(PERSONAL).append(DEVICE_GMT_OFF).append(gmtoffset)
				.append(MAC).append(macValue).append(LANGUAGE)
				.append(langValue)
				.append(FVER_ANDR1);
		return sb.toString();
	}

	/**
	 * Decrypts token with the key and IV from default preferences, prefixes the hardware address,
	 * and re-encrypts the joined text with the same key and IV. The result becomes macValue and is
	 * committed to the private preferences so setRequestParameters can reload it later.
	 */
	public void setMacValue(Activity context, String token) {

		DebugLog.v(TAG, "token: " + token);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		String key = sp.getString("key", "");
		String IV = sp.getString("IV", "");
		String encodedCombinedString = null;
		try {
			DebugLog.v(TAG, "Encrypted token: " + token);
			String decryptedToken = BlowFishAlg.decodeBlowfish(key, IV, token);
			String macAdress = getMacAdress(context);
			DebugLog.v(TAG, "mac adress: " + macAdress);

			// Address first, token second: "aabbccddeeff" followed by the decrypted token.
			String combinedString = macAdress + decryptedToken;

			encodedCombinedString = BlowFishAlg.encodeBlowfish(key, IV,
					combinedString);
			DebugLog.v(TAG, "Encrypted combined string: "
					+ encodedCombinedString);

		} catch (Exception e) {
			// If decryption, address lookup or encryption throws, the trace is printed and
			// encodedCombinedString stays null, so null becomes macValue and is what gets
			// committed.
			e.printStackTrace();
		}

		macValue = encodedCombinedString;

		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(
				URL_BUILDER_PREFERENCES, Context.MODE_PRIVATE).edit();
		prefsEditor.putString(MAC, macValue).commit();
	}

	/**
	 * Reads the Wi-Fi address and strips colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a
	 * null address gives DEFAULT_MAC.
	 */
	private String getMacAdress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAdress = wifiInf.getMacAddress();
		if (macAdress == null) {
			macAdress = DEFAULT_MAC;
		} else {
			macAdress = macAdress.replace(":", "");
		}
		return macAdress;
	}

	/**
	 * Returns nothing; it writes latValue and longValue only when GPSTracker reports it can get a
	 * location.
	 */
	public void getLatitudeLongitude(Context context) {
		GPSTracker gps = new GPSTracker(context);
		if (gps.canGetLocation()) {
			Log.d("GPS", String.valueOf(gps.getLatitude()) + " -- "
					+ String.valueOf(gps.getLongitude()));
			latValue = String.valueOf(gps.getLatitude());
			longValue = String.valueOf(gps.getLongitude());
		}
	}

	/**
	 * Stores the quality as an int under the same key it uses as the file name, then logs the
	 * value read back.
	 */
	private static void setSelectedQuality(Context context, int quality) {
		SharedPreferences prefs = context.getSharedPreferences(
				STREAM_QUALITY_PREF_KEY, Context.MODE_PRIVATE);
		prefs.edit().putInt(STREAM_QUALITY_PREF_KEY, quality).commit();
		Log.d(TAG, "Quality: " + getSelectedQuality(context));
	}

	/**
	 * Returns 0 when no quality has been stored.
	 */
	private static int getSelectedQuality(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				STREAM_QUALITY_PREF_KEY, Context.MODE_PRIVATE);
		return prefs.getInt(STREAM_QUALITY_PREF_KEY, 0);
	}

	/**
	 * Converts the configured language into the code sent as dlang.
	 */
	private void setLangValue(Context context) {
		langValue = PrefsUtils.getLanguageCode(PrefsUtils
				.getConfigLanguage(context));
	}

	/**
	 * Gives a fragment such as "&Q=0" when nothing is stored; callers append it themselves.
	 */
	public String getStreamQuality(Context context) {
		return "&Q=" + getSelectedQuality(context);
	}

	/**
	 * Returns "&C=W" for an active Wi-Fi network, "&C=M" for any other active type, and "" when
	 * there is no active network.
	 */
	public String getConnectionType(Context context) {

		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeConnection = connectManager.getActiveNetworkInfo();

		return activeConnection != null ? "&C="
				+ (activeConnection.getType() == ConnectivityManager.TYPE_WIFI ? "W"
						: "M")
				: "";
	}

}
