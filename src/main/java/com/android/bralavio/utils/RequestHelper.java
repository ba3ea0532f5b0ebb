/*
 * Builds a primary and a backup request URL for each server call and starts one background task
 * per call, handing it both addresses. Each method takes the shared UrlBuilder and sets its
 * request parameters from the context. It then asks getUrl for the same endpoint twice, once with
 * false for the address passed first and once with true for the one passed second, and adds the
 * call's own arguments. Finally it starts a new LoadingAndParsingTask or TokenLoadingTask with the
 * caller's callback. Results reach the app only through that callback; nothing is returned, and
 * nothing is stored beyond the singleton.
 */
package com.android.bralavio.utils;

import android.content.Context;
import android.util.Log;

import com.android.bralavio.async.LoadingAndParsingTask;
import com.android.bralavio.async.TokenLoadingTask;

/**
 * This class is simple helper interface between loading/parsing tasks and app
 */
public class RequestHelper {

    /**
     * The single shared instance, created by instance(). SongOnNowRequestHelper keeps its own
     * separate one.
     */
    private static RequestHelper requestHelper;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static RequestHelper instance() {
        if (requestHelper == null) {
            requestHelper = new RequestHelper();
        }
        return requestHelper;
    }

    public void login(Context mContext, LoadingAndParsingTask.LoadingParsingCallback callback) {
        UrlBuilder ub = UrlBuilder.getInstance();
        // Request parameters are set on the shared builder before any URL is built from it. The
        // other request methods follow the same order, except retreiveToken.
        ub.setRequestParameters(mContext);
        String url = ub.getRequestUrlAndr(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.LOGIN, false));
        Log.v("Goog URL", url);
        // The second getUrl call, with true, yields the address that the task receives second,
        // after the primary.
        String urlBackUp = ub.getRequestUrlAndr(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.LOGIN, true));
        // Login passes an empty curList and isManageable false, while the list requests below
        // forward the caller's values.
        LoadingAndParsingTask mLoadingParsingTask = new LoadingAndParsingTask(callback, "", false);
        mLoadingParsingTask.execute(url, urlBackUp);
    }

    /**
     * Unlike the other requests, this sets no request parameters on the builder. It hands the raw
     * getUrl results to the task without wrapping them in getRequestUrlAndr.
     */
    public void retreiveToken(Context mContext, TokenLoadingTask.TokenLoadingCallback callback) {
        TokenLoadingTask mTokenLoadingTask = new TokenLoadingTask(callback);
        mTokenLoadingTask.execute(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.TOKEN, false), UrlBuilder.getInstance()
                .getUrl(mContext, BaseConstants.Urls.TOKEN, true));
    }

    public void loadStationLikeThisWithStationId(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String stationId) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        // The station id is concatenated to the end of each getUrl result with nothing added in
        // between. Only then is each string wrapped by getRequestUrlAndr in the execute call.
        String url = UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SIMILAR, false) + stationId;
        String urlBackUp = UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SIMILAR, true) + stationId;
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(ub.getRequestUrlAndr(url), ub.getRequestUrlAndr(urlBackUp));
    }

    /**
     * Takes both addresses ready-made from the caller and only wraps each with getRequestUrlAndr
     * before starting the task. curList and isManageable go to the task unchanged.
     */
    public void loadFromUrl(Context mContext, LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String url, String urlBackUp) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(ub.getRequestUrlAndr(url), ub.getRequestUrlAndr(urlBackUp));
    }

    public void getScheduleForStation(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback, String curList
            , boolean isManageable, String stationID) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        // getScheduleOnNow combines each endpoint with the station id. Both results are wrapped by
        // getRequestUrlAndr only when the task is started.
        String url = ub.getScheduleOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE, false), stationID);
        String urlBackUp = ub.getScheduleOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE, true), stationID);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(ub.getRequestUrlAndr(url), ub.getRequestUrlAndr(urlBackUp));
    }

    /**
     * The parameter order differs from the neighbouring methods: stationID comes before
     * isManageable, and the day index comes last.
     */
    public void getFullDayScheduleForStation(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, String stationID, boolean isManageable, int day) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        // The station id gets a literal X appended before it goes to getFullDayShowsOnNow,
        // together with the day and the offset from DateUtils.getGMTOffset(). These URLs are
        // passed to the task without getRequestUrlAndr.
        String url = ub.getFullDayShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_DAYS, false), stationID + "X", day, DateUtils.getGMTOffset());
        String urlBackUp = ub.getFullDayShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_DAYS, true), stationID + "X", day, DateUtils.getGMTOffset());
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }

    /**
     * Short form of the overload below, with minutes fixed at 0. The backup URL is built first
     * here, but the task still receives the primary first and the backup second.
     */
    public void getShowsOnNowWithStation(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String stationId, int gmtoffset) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String urlBackUp = ub.getShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_ON_NOW, true), stationId, 0, gmtoffset);
        String url = ub.getShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_ON_NOW, false), stationId, 0, gmtoffset);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }

    /**
     * Passes minutes and gmtoffset straight through to getShowsOnNow. As in the short form, the
     * URLs go to the task without getRequestUrlAndr.
     */
    public void getShowsOnNowWithStation(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String stationId, int minutes, int gmtoffset) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_ON_NOW, false), stationId, minutes, gmtoffset);
        String urlBackUp = ub.getShowsOnNow(UrlBuilder.getInstance().getUrl(mContext,
                BaseConstants.Urls.SCHEDULE_ON_NOW, true), stationId, minutes, gmtoffset);
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }

    public void searchWithQuery(Context mContext, LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String query) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        // getQueryUrl merges the query into the search-station endpoint before getRequestUrlAndr
        // wraps it. The same steps are repeated for the backup endpoint.
        String url = ub.getRequestUrlAndr(ub.getQueryUrl(
                ub.getUrl(mContext, BaseConstants.Urls.SEARCH_STATION, false), query));
        String urlBackUp = ub.getRequestUrlAndr(ub.getQueryUrl(
                ub.getUrl(mContext, BaseConstants.Urls.SEARCH_STATION, true), query));
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }

    public void searchShowsOnNowWithShow(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String query, int minutes, int gmtoffset) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        // The nesting is reversed here. getSearchShowOnNow first builds a value from the search
        // constant, query, minutes and offset, and that result is given to getUrl in place of an
        // endpoint constant.
        String url = ub.getRequestUrlAndr(ub.getUrl(mContext, ub.getSearchShowOnNow(
                BaseConstants.Urls.SCHEDULE_ON_NOW_SEARCH, query, minutes, gmtoffset), false));
        String urlBackUp = ub.getRequestUrlAndr(ub.getUrl(mContext, ub.getSearchShowOnNow(
                BaseConstants.Urls.SCHEDULE_ON_NOW_SEARCH, query, minutes, gmtoffset), true));
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }

    /**
     * Same request as the overload above, with minutes fixed at 0.
     */
    public void searchShowsOnNowWithShow(Context mContext,
            LoadingAndParsingTask.LoadingParsingCallback callback,
            String curList, boolean isManageable, String query, int gmtoffset) {
        UrlBuilder ub = UrlBuilder.getInstance();
        ub.setRequestParameters(mContext);
        String url = ub.getRequestUrlAndr(ub.getUrl(mContext, ub.getSearchShowOnNow(
                BaseConstants.Urls.SCHEDULE_ON_NOW_SEARCH, query, 0, gmtoffset), false));
        String urlBackUp = ub.getRequestUrlAndr(ub.getUrl(mContext, ub.getSearchShowOnNow(
                BaseConstants.Urls.SCHEDULE_ON_NOW_SEARCH, query, 0, gmtoffset), true));
        LoadingAndParsingTask loadingAndParsingTask = new LoadingAndParsingTask(callback, curList,
                isManageable);
        loadingAndParsingTask.execute(url, urlBackUp);
    }
}
