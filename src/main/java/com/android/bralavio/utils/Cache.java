package com.android.bralavio.utils;

import com.android.bralavio.data.BaseModel;
import com.android.bralavio.data.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single process-wide instance, emptied by ActivityManager.finishAllActivities.
 */
public class Cache {

    /**
     * Main Application object's cache
     */
    private Map<String, List<BaseModel>> mCache = new HashMap<String, List<BaseModel>>();
    
    /**
     * Station cache
     */
    private Map<String, Station> mStationCache = new HashMap<String, Station>();

    /**
     * Singleton Cache instance
     */
    private static Cache mCacheInstance;
    
    /**
     * Returns instance of Cache
     *
     * @return cache instance
     */
    public static Cache getInstance() {
        if (mCacheInstance == null) {
            mCacheInstance = new Cache();
        }
        return mCacheInstance;
    }
    
    private Cache() {}

    public void addStation(String id, Station station) {
    	// Replaces any station already stored under the same id.
    	mStationCache.put(id, station);
    }
    
    public Station getStation(String id) {
		return mStationCache.get(id);
    }

    /**
     * Allows to store list of objects in cache.
     *
     * @param key
     * @param list
     */
    public void addList(String key, List<BaseModel> list) {
    	// Substring match: any key containing "Recently Played" is never stored, so getList
    	// returns null for it.
    	if (!key.contains("Recently Played")) { // recently played lists are not cached
    		// The list is stored by reference, and appendToList adds to that same object.
    		mCache.put(key, list);
    	}
    }

    /**
     * Allows to get list of objects from cache.
     *
     * @param key
     * @return
     */
    public List<BaseModel> getList(String key) {
        return mCache.get(key);
    }
    
    public void clear() {
    	if (mCache != null) {
    		mCache.clear();
    		mStationCache.clear();
    	}
    }

    public void appendToList(String key, List<BaseModel> list) {
        // Does nothing for a key that has no list. It never creates one.
        if (mCache != null && mCache.get(key) != null) {
            mCache.get(key).addAll(list);
        }
    }

    public void removeAll(String key) {
        // Keys are collected first, because removing while iterating keySet would throw
        // ConcurrentModificationException.
        List<String> keys = new ArrayList<String>();
        if (mCache != null) {
            for (String k : mCache.keySet()) {
                // Substring match. For example, removeAll("Top") also drops "Top 40" and "Stop".
                if (k.contains(key)) {
                    keys.add(k);
                }
            }
            for (String k : keys) {
                mCache.remove(k);
            }
            DebugLog.e("Cache", "All " + key + " elements were removed");
        }
    }

	public boolean IsEmpty() {
		// Checks only the list cache. Stored stations are not counted.
		return mCache.isEmpty();
	}
}
