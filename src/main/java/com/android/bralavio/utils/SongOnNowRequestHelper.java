/*
 * Extends the request helper with song, artist, genre and location lookups, each sending a single
 * URL with no backup. Every method sets the shared UrlBuilder's request parameters from the
 * context and has one UrlBuilder method build the full URL from its arguments. It then starts a
 * new LoadingAndParsingTask with the caller's callback, curList and isManageable. This class keeps
 * its own singleton, separate from the one in RequestHelper, and its static instance() returns
 * that subclass object.
 */
package com.android.bralavio.utils;

import android.content.Context;
import android.util.Log;

import com.android.bralavio.async.LoadingAndParsingTask;

public class SongOnNowRequestHelper extends RequestHelper {
    /**
     * Separate from RequestHelper's field, so RequestHelper.instance() and this class's accessors
     * return different objects.
     */
    private static SongOnNowRequestHelper songOnNowRequestHelper;

    /**
     * Creates the subclass instance on the first call and returns that same object afterwards.
     */
    public static SongOnNowRequestHelper getSongOnNowInstance() {
        if (songOnNowRequestHelper == null) {
            songOnNowRequestHelper = new SongOnNowRequestHelper();
        }
        return songOnNowRequestHelper;
    }

    // /////////////////////////////////////////// SongOnNow/Search
    // ///////////////////////////////////////////////////////////////////

    public void searchSonByStationID(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String stationId, String curList, boolean isManageable) {
        // Unlike the RequestHelper methods, the URL here comes straight from one builder call with
        // no getUrl or getRequestUrlAndr step, and execute receives only one address.
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getSonByStationID(stationId);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * This overload also passes a minutes value to getLastSonsByStationID; sonnum goes through
     * unchanged in both forms.
     */
    public void searchLastSonsByStationID(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String stationId, int minutes, int sonnum, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getLastSonsByStationID(stationId, minutes, sonnum);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Same request without minutes, using the builder's two-argument form.
     */
    public void searchLastSonsByStationID(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String stationId, int sonnum, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getLastSonsByStationID(stationId, sonnum);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * The station id is the only input; the builder forms the whole URL from it.
     */
    public void searchArtistsTopByStations(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String stationId, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getArtistsTopByStations(stationId);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Looks up by artist name, whereas the two methods below take an artist id.
     */
    public void searchStationsForArtist(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String atristName, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getStationsForArtist(atristName);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Takes an artist id and passes it to getStationPlayArtistMost unchanged.
     */
    public void searchStationPlayArtistMost(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String atristId, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getStationPlayArtistMost(atristId);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Logs the id and the built URL at error level before starting the task. Otherwise it matches
     * the method above, apart from the builder call.
     */
    public void searchRecomendedStationsPlayArtistMost(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback, String atristId, String curList,
            boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        Log.e("RequestHelper", "atristId " + atristId);
        String url = ub.getRecomendedStationsPlayArtistMost(atristId);
        Log.e("RequestHelper", "url " + url);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Takes no search input, so the URL depends only on the builder and the request parameters set
     * just before.
     */
    public void searchListOfAvaibleGenres(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getListOfAvaibleGenres();
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Takes a genre name, which is the counterpart of the genre list request above.
     */
    public void searchSongsOfAvaibleGenre(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String genreName, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getSongsOfAvaibleGenre(genreName);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Like the genre list, this takes no search input beyond the context.
     */
    public void searchListOfAvaibleLocations(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getListOfAvaibleLocations();
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Takes a location name, which is the counterpart of the location list request above.
     */
    public void searchSongsOfAvaibleLocation(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String locationName, String curList, boolean isManageable) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getSongsOfAvaibleLocation(locationName);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url);
    }

    /**
     * Hides RequestHelper.instance(): a call through this class returns the subclass singleton
     * typed as RequestHelper, while RequestHelper.instance() still returns the base one. Static
     * methods are not overridden, so the class named in the call decides which one runs.
     */
    public static RequestHelper instance() {
        return getSongOnNowInstance();
    }

}
