/*
 * Keeps one process-wide registry of activities in the order they were added, holding each through
 * a weak reference so the registry does not keep a finished activity alive. Callers register
 * activities with addActivity, and the other methods walk the registry to finish, relaunch or trim
 * them. finishAllActivities also empties the shared Cache, and goToHome treats the earliest entry
 * as the main activity.
 */
package com.android.bralavio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manager for activities.
 */
public class ActivityManager {

	private static final String TAG = "ActivityManager";
	
	/** ActivityManager instance */
	private static ActivityManager mActivityManagerInstance;

	/** Map with activities */
	private Map<String, WeakReference<Activity>> mActivities;
	
	/** Index for generation tags for added activities */
	private int mCounter = 0;

	/** @return instance of this activity manager */
	public static ActivityManager getInstance() {
		if (mActivityManagerInstance == null) {
			mActivityManagerInstance = new ActivityManager();
		}
		return mActivityManagerInstance;
	}
	
	private ActivityManager() {
		// LinkedHashMap keeps insertion order, which goToHome needs to find the main activity as
		// the first key.
		mActivities = new LinkedHashMap<String, WeakReference<Activity>>();
	}

	public void addActivity(String tag, Activity activity) {
		// The counter is incremented before the key is built, so the third call with tag "Player"
		// stores under "Player3", and keys stay unique even when a tag repeats.
		Log.d(TAG, "Adding activity #" + (++mCounter) + ":" + activity.getClass().getSimpleName());
		mActivities.put(tag + (mCounter), new WeakReference<Activity>(activity));
	}

	public Activity getActivity(String tag) {
		// The tag must be a full stored key including its counter suffix; the inner get returns
		// null once the activity has been collected.
		return mActivities.get(tag).get();
	}

	public void finishAllActivities() {
		Collection<WeakReference<Activity>> collection = mActivities.values();
		for (WeakReference<Activity> activityReference : collection) {
			Activity activity = activityReference.get();
			if (activity != null) {
				activity.finish();
			}
		}
		mActivities.clear();
		Cache cache = Cache.getInstance();
		cache.clear();
	}
	
	public void restartActivities(Context packageContext) {
		Collection<WeakReference<Activity>> collection = mActivities.values();
		for (WeakReference<Activity> activityReference : collection) {
			Activity activity = activityReference.get();
			if (activity != null) {
				// Each live activity is finished and started again with the same extras, and the
				// registry itself is left unchanged.
				Bundle extras = activity.getIntent().getExtras();
				activity.finish();
				Intent intent = new Intent(packageContext, activity.getClass());
				if (extras != null) {
					intent.putExtras(extras);
				}
				packageContext.startActivity(intent);
			}
		}
	}

	/**
	 * Finish activity and remove it from the list
	 * 
	 * @param tag
	 */
	public void finishActivity(String tag) {
		// An activity that is already gone is only removed.
		Activity activity = getActivity(tag);
		if (activity != null) {
			activity.finish();
		}
		mActivities.remove(tag);
		Log.v(TAG, "Removed: " + tag);
	}
	
	/**
	 * Finishes all activities except main one
	 */
	public void goToHome(Context context) {
		showActivities();
		// first activity is main activity, so we skip it.
		Iterator<WeakReference<Activity>> iterator = mActivities.values().iterator();
		// Skips the first entry; the map must hold at least one activity, or this call throws.
		iterator.next();
		while(iterator.hasNext()) {
			Activity activity = iterator.next().get();
			if (activity != null) {
				Log.v(TAG, "Finished: " + activity.getClass().getSimpleName());
				activity.finish();
			}
		}
		// keep only the main activity in the map
		String mainActivityTag = mActivities.keySet().iterator().next();
		WeakReference<Activity> mainActivity = mActivities.get(mainActivityTag);
		// Rebuilds the map with only the first key, so later calls see the main activity alone.
		mActivities.clear();
		mActivities.put(mainActivityTag, mainActivity);
		showActivities();
	}

	private void showActivities() {
		Log.v(TAG, "Activities:");
		Set<String> keys = mActivities.keySet();
		for (String key: keys) {
			Activity activity = mActivities.get(key).get();
			if (activity != null) {
				Log.v(TAG, key + " : " + activity.getClass().getSimpleName());
			} else {
				Log.v(TAG, key + " : null");
			}
		}
	}

}
