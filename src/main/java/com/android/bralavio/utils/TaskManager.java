/*
 * Keeps background tasks by string id in a cache of weak references holding up to 80 entries, so
 * they can be looked up and cancelled together. The entryEvicted hook cancels a task when its
 * entry is evicted, if the task still exists. cancelAllTasks evicts everything at once.
 */
package com.android.bralavio.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TaskManager {

    private static final int MAX_TASKS_NUM = 80;

    private static final String TAG = "TaskManager";

    /**
     * Weak references do not keep a task alive, so an entry may hold a cleared reference after its
     * task is collected.
     */
    private LruCache<String, WeakReference<AsyncTask<?, ?, ?>>> mTasks;

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully constructed object.
     */
    private static volatile TaskManager mTaskManagerInstance;

    /**
     * TaskManager is singleton object
     */
    private TaskManager() {
        mTasks = new LruCache<String, WeakReference<AsyncTask<?, ?, ?>>>(MAX_TASKS_NUM) {
            @Override
            protected void entryEvicted(String key, WeakReference<AsyncTask<?, ?, ?>> value) {
                if (value != null) {
                    AsyncTask<?, ?, ?> task = value.get();
                    if (task != null) {
                        // cancel(true) also allows the thread running the task to be interrupted.
                        task.cancel(true);
                    }
                }
            }
        };
    }

    public static TaskManager getInstance() {
        if (mTaskManagerInstance == null) {
            synchronized (TaskManager.class) {
                if (mTaskManagerInstance == null) {
                    mTaskManagerInstance = new TaskManager();
                }
            }
        }
        return mTaskManagerInstance;
    }

    public void addTask(String id, AsyncTask<?, ?, ?> task) {
        Log.d(TAG, "Adding task " + task.getClass().getName() + " with id " + id);
        mTasks.put(id, new WeakReference<AsyncTask<?, ?, ?>>(task));
    }

    public void removeTask(String id) {
        mTasks.remove(id);
    }

    public AsyncTask<?, ?, ?> getTask(String taskId) {
        WeakReference<AsyncTask<?, ?, ?>> ref = mTasks.get(taskId);
        // Returns null both for an unknown id and for a task that has already been collected.
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    public int getManagedTasksCount() {
        return mTasks.size();
    }

    /**
     * If there are active background tasks, this method cancels all of the running tasks
     */
    public void cancelAllTasks() {
        // The size is read before evictAll empties the cache, so the log shows how many entries
        // were held.
        int finishedTasksCount = mTasks.size();
        mTasks.evictAll();
        Log.d(TAG, finishedTasksCount + " tasks were finished.");
    }
}
