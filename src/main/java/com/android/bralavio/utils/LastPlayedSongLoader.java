/*
 * Fetches the last played song of one station and hands it to a listener. The constructor builds
 * the search url for the station id and at once starts a LoadingAndParsingTask, with this object
 * as its callback. onLoaded and onFailed both end in songLoaded. It passes a SongItem or null to
 * whichever listener is attached at that moment, so after detachListener a late result is dropped.
 */
package com.android.bralavio.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.bralavio.async.LoadingAndParsingTask;
import com.android.bralavio.data.BaseModel;
import com.android.bralavio.data.Display;
import com.android.bralavio.data.SongItem;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class LastPlayedSongLoader implements LoadingAndParsingTask.LoadingParsingCallback {
	
	private final static String TAG = "LastPlayedSongLoader";
	
	private final static String SONG_REQUEST_URL = "http://son.bralavio.com/setupapp/son/search.asp?id=";
	
	private OnSongLoadedListener mListener;
	
	private Context mContext;
	
	public LastPlayedSongLoader(Context context, OnSongLoadedListener listener, String stationId) {
		mContext = context;
		mListener = listener;

		UrlBuilder ub = UrlBuilder.getInstance();
		ub.setRequestParameters(mContext);
		String primaryUrl = SONG_REQUEST_URL + stationId;
		primaryUrl = ub.getRequestUrlFVer3(primaryUrl);
		
		/**
		 * Get Last Played Song
		 */
		try {
			// If the task is rejected, neither callback runs and the listener is never told.
			new LoadingAndParsingTask(this, "", true).execute(primaryUrl);
		} catch (RejectedExecutionException e) {
			// the request is silently dropped
		}
	}
	
	public void attachListener(OnSongLoadedListener listener) {
		mListener = listener;
	}
	
	public void detachListener() {
		mListener = null;
	}

	@Override
	public void onLoaded(List<BaseModel> modelsList, String curList, boolean isFirst, JSONObject jObj, Bundle b) {
		/**
		 * drop the first two items of the results list
		 */
		if (modelsList.size() > 1) {
			// Trace: three items [a, b, song] leave [song]; two items leave an empty list, which
			// ends in null; a single item is kept as it is.
			modelsList.remove(0);
			modelsList.remove(0);
		}

		// A Display as the first remaining item, or any item that is not a SongItem, is reported
		// as null.
		if (modelsList.size() > 0 && !(modelsList.get(0) instanceof Display)) {
			Log.e(TAG, "Last played song loaded successfully");
			if (modelsList.get(0) instanceof SongItem) {
				SongItem songItem = (SongItem) modelsList.get(0);
				songLoaded(songItem);

			} else
				songLoaded(null);
		} else {
			Log.e(TAG, "Info about last played song not available.");
			songLoaded(null);
		}
	}

	private void songLoaded(SongItem songItem) {
		if (mListener != null) {
			mListener.onSongLoaded(songItem);
		}	
	}

	@Override
	public void onFailed(Throwable except, String curList, boolean isFirst, Bundle b) {
		Log.e(TAG, "ERROR occured while loading last played song: " + except.toString());
		songLoaded(null);
	}
	
	public interface OnSongLoadedListener {
		
		/**
		 * Called when last played song loaded and parsed successfully, or
		 * when song unavailable or loading error occurs.
		 * 
		 * @param song - last played song item, or null.
		 */
		public void onSongLoaded(SongItem song);
	}
}
