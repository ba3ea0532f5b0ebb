package com.android.bralavio.utils;

public class BaseConstants {
	
    public interface BasePrefs {
    	// Preferences
		public static final String GLOBAL_PREFS = "com.mlsdev.android.bralavio.global";
		public static final String PREFS_KEY_LANGUAGE = GLOBAL_PREFS + ".language";
        public static final String PREFS_LANGUAGES = "languages";
    }
    
    /**
     * Relative paths, except SON_BASE_URL. A value ending in '=' takes its argument appended
     * directly (SIMILAR + id), and one ending in '?' takes a query string. Others need
     * '&'-prefixed parameters.
     */
    public interface Urls {
    	// Login
    	public final static String LOGIN = "asp/browsexml/loginXML.asp?";
    	
    	// Login with 'token=0'
    	public final static String TOKEN = "asp/browsexml/loginXML.asp?token=0";
    	
    	// Station schedule
    	public final static String SCHEDULE = "asp/BrowseXml/schedonnow.asp?";
    	
    	// Similar stations for a given station id
    	public final static String SIMILAR = "asp/browsexml/extdxml.asp?extd=recoi&id=";
    	
    	/**
    	 * The search term is appended raw, so it must already be URL-encoded.
    	 */
    	public final static String SEARCH_STATION = "asp/browsexml/Search.asp?sSearchtype=2&search=";
    	
    	public final static String SIMILAR_TARGET = "asp/browsexml/extdxml.asp?extd=recou";
    	
    	// Stations near a given lat long, using the extra "extd=latlon" parameter
    	public final static String STATION_BY_LATLONG = "asp/browsexml/extdXML.asp?extd=latlon";
    	
    	// Nearby stations based on IP address
    	public final static String STATION_BY_IP = "asp/browsexml/localipus.asp?";
    	
    	// Best of now
    	public final static String BEST_OF_NOW = "asp/browsexml/bestof.asp?";
    	
    	// Popular stations
    	public final static String POPULAR_NOW = "asp/browsexml/buzz.asp?";
    	
    	// The schedule search step 1
    	public final static String SCHEDULE_ON_NOW_SEARCH = "asp/browsexml/schedonnowsearch.asp?";
    	
    	// The schedule search step 2
    	public final static String SCHEDULE_ON_NOW = "asp/browsexml/schedonnow.asp?";
    	
    	// The schedule days named
    	public final static String SCHEDULE_DAYS = "asp/browsexml/scheddays.asp?";
    	
    	// Schedule search
    	public final static String SCHEDULE_SEARCH = "asp/browsexml/schedsearch.asp?";
    	
    	public final static String SHOW_BOOKMARK = "asp/browsexml/FavXML.asp?";   
    	
    	/**
    	 * Absolute URL, unlike the other paths.
    	 */
    	public final static String SON_BASE_URL = "http://son.bralavio.com/setupapp/son/search.asp?";
    }
    
}
