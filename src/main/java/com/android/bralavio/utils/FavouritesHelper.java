/*
 * Rewrites a favourites bookmark url between its add and remove forms and sends it.
 * changeBookmarkUrl swaps the script name and id parameters. addRemoveFavourite builds the full
 * request through the shared UrlBuilder and runs it in a LoadingAndParsingTask, which reports to
 * the caller's callback.
 */
package com.android.bralavio.utils;

import android.content.Context;

import com.android.bralavio.async.LoadingAndParsingTask;

public class FavouritesHelper {

	public String changeBookmarkUrl(String bookmarkUrl, boolean isFavorite) {
		DebugLog.v("RadioPanel", "Bookmark Url before: " + bookmarkUrl);
		// Switch the bookmark url between its "add favourite" and "remove favourite" form
		if (!isFavorite) {
			if (bookmarkUrl.contains("ShowID")) {
				// Every "ID" is replaced, so "ShowID" also becomes "Showstationid"; the next line
				// removes that parameter by its rewritten name.
				bookmarkUrl = bookmarkUrl.replace("ID", "stationid");
				bookmarkUrl = bookmarkUrl.replace("&Showstationid=0&sFavName=My%5F%5FFavorites", "");
			} else {
				bookmarkUrl = bookmarkUrl.replace("ID", "showid");
				bookmarkUrl = bookmarkUrl.replace("&sFavName=My%5F%5FFavorites", "");
			}
			bookmarkUrl = bookmarkUrl.replace("RemoveFavs.asp", "AddFav.asp");
		} else {
			if (bookmarkUrl.contains("stationid")) {
				bookmarkUrl = bookmarkUrl.replace("stationid", "ID");
				// This undoes the add branch, putting back the parameters that branch strips.
				bookmarkUrl += "&ShowID=0&sFavName=My%5F%5FFavorites";
			} else {
				bookmarkUrl = bookmarkUrl.replace("showid", "ID");
				bookmarkUrl += "&sFavName=My%5F%5FFavorites";
			}
			bookmarkUrl = bookmarkUrl.replace("AddFav.asp", "RemoveFavs.asp");
		}
		DebugLog.v("RadioPanel", "Bookmark Url after: " + bookmarkUrl);
		return bookmarkUrl;
	}

	public void addRemoveFavourite(Context mContext, LoadingAndParsingTask.LoadingParsingCallback callback, String curList, boolean isManageable, String bookmarkUrl) {
		UrlBuilder ub = UrlBuilder.getInstance();
		// The builder is set up from this context before the request url is built.
		ub.setRequestParameters(mContext);
		String url = ub.getRequestUrlAndr(bookmarkUrl);
		new LoadingAndParsingTask(callback, curList, isManageable).execute(url);
	}
}
