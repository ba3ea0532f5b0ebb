/*
 * Fetches the text of the most recent tweet for a twitter url in the background and gives it, or
 * null, to the listener on the UI thread through onPostExecute. doInBackground picks the lookup by
 * the url path. One segment is read as a user name whose timeline is fetched, and two as a user
 * and list slug whose list statuses are fetched. More segments are logged and give null, as does
 * any twitter4j error or missing data.
 */
package com.android.bralavio.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.UserList;

/**
 * Asynchronous loading of station's last tweet
 * 
 */
public class LastTweetLoader extends AsyncTask<String, Void, String> {

	private static final String TAG = "LastTweetLoader";
	
	private OnTwitterUpdateRecievedListener mListener;
	
	
	public LastTweetLoader(OnTwitterUpdateRecievedListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute()");
	}
	
	@Override
	protected void onPostExecute(String update) {
		Log.d(TAG, "onPostExecute()");
		if (mListener != null) {
			mListener.onTwitterUpdateRecieved(update);
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		String lastTweet = null;
		twitter4j.Status latestStatus = null;
		// Only the first argument of execute is read; a url with path /someuser/news gives the
		// segments [someuser, news] and takes the list branch.
		Uri twitterUrl = Uri.parse(params[0]);
		List<String> pathSegments = twitterUrl.getPathSegments();
		boolean isList = pathSegments.size() > 1 ? true : false;
		if (isList) {
			Log.e(TAG, "Parsed url segments:");
			for (int i = 0; i < pathSegments.size(); i++) {
				Log.e(TAG, "    segment #" + i + ":" + pathSegments.get(i));
			}
			if (pathSegments.size() == 2) {
				String twitUser = pathSegments.get(0);
				String twitList = pathSegments.get(1);
				Log.e(TAG, "twitter user: " + twitUser);
				Log.e(TAG, "twitter list: " + twitList);
				
				/**
				 * Get lists for user.
				 */
  				Twitter twitter = new TwitterFactory().getInstance();
  				ResponseList<UserList> userList = null;
  				// -1 marks that no list with the slug has been found yet.
  				int listId = -1;
  				Log.e(TAG, "Searching for list with slug: " + twitList);
  				try {
  					userList = twitter.getUserLists(twitUser);
  					int i = 0;
  					for (UserList list : userList) {
  						Log.e(TAG, "List #" + ++i);
  						Log.e(TAG, "    list name: " + list.getName());
  						Log.e(TAG, "    list uri: " + list.getURI());
  						Log.e(TAG, "    list slug: " + list.getSlug());
  						Log.e(TAG, "    list id: " + list.getId());
  						// The slug is compared without case and the loop does not stop on a match,
  						// so if several lists match, the last one's id is kept.
  						if (list.getSlug().equalsIgnoreCase(twitList)) {
  							listId = list.getId();
  							Log.e(TAG, "    !!!!list matched, target id: " + list.getId());
  						}
  					}
  					
  					/**
  					 * Get last tweet
  					 */
  					if (listId != -1) {
  						Log.e(TAG, "ListId for @" + twitUser + "/" + twitList + " is " + listId);
  						
  						// Paging(1, 10) asks for the first page of ten statuses, and the first
  						// entry is taken as the latest.
  						ResponseList<twitter4j.Status> twitterStatusList = twitter.getUserListStatuses(listId, new Paging(1, 10));
  	  					if (twitterStatusList != null && twitterStatusList.size() > 0) {
  	  						latestStatus = twitterStatusList.get(0);
  	  						lastTweet = latestStatus.getText();
  	  					}
  					} else {
  						Log.e(TAG, "ListId for @" + twitUser + "/" + twitList + " was not found.");
  					}
  				} catch (TwitterException te) {
  					Log.e(TAG, "Failed to get timeline: " + te.getMessage());
  				}
			} else {
				Log.e(TAG, "Too much segments in recieved twitter url: " + params[0]);
			}
		} else {
			// With no path at all the last segment is null, TextUtils.isEmpty treats it as empty,
			// and null is returned without any request.
			String twitterUsername = twitterUrl.getLastPathSegment();
			if (!TextUtils.isEmpty(twitterUsername)) {
				Log.e(TAG, "Extracted twitter username: " + twitterUsername);
				Twitter twitter = new TwitterFactory().getInstance();
				ResponseList<twitter4j.Status> timeline = null;
				try {
					timeline = twitter.getUserTimeline(twitterUsername);
				} catch (TwitterException te) {
					Log.e(TAG, "Failed to get timeline: " + te.getMessage());
				}
				if (timeline != null && timeline.size() > 0) {
					latestStatus = timeline.get(0);
					lastTweet = latestStatus.getText();
				}
			}
		}
		return lastTweet;
	}
	
	public interface OnTwitterUpdateRecievedListener {

		public void onTwitterUpdateRecieved(String update);
	}
}
