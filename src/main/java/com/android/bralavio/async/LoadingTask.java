package com.android.bralavio.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.android.bralavio.utils.TaskManager;
import com.github.droidfu.cachefu.ImageCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class loads and caches thumbnails in background.
 */
public class LoadingTask extends AsyncTask<String, Object, Drawable> {
    private static final String TAG = "LoadingTask";

    private static final int DEFAULT_POOL_SIZE = 3;

    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;

    private static final int DEFAULT_NUM_RETRIES = 3;

    private static final int DEFAULT_TTL_MINUTES = 24 * 60;

    private static long expirationInMinutes = DEFAULT_TTL_MINUTES;

    private static ImageCache imageCache;

    private LoadingCallback mCallback;

    private boolean mIsException = false;

    private Context mContext;

    private TaskManager mTaskManager;

    private String mId;

    private int mListNum;

    private Bundle mBundle;

    /**
     * Interface for callback passed to this task, to notify when it done or failed.
     */
    public interface LoadingCallback {

        /**
         * Called when async image loading and parsing are finished.
         *
         * @param drawable bitmap drawable set to thumbnail field of data object
         */
        void setDrawable(Drawable drawable, int listNum, Bundle bundle);
    }

    /**
     * Simple constructor.
     *
     * @param context       context of this task, used for getting resources and creating drawable
     * @param lcb           callback
     */
    public LoadingTask(Context context, LoadingCallback lcb, boolean isManageable) {
        this(context, lcb, 0, null, isManageable);
    }

    /**
     * Constructor with a Bundle to be passed back to the callback.
     *
     * @param context       context of this task, used for getting resources and creating drawable
     * @param lcb           callback
     * @param bundle        extras to be set back to calling activity
     */
    public LoadingTask(Context context, LoadingCallback lcb, Bundle bundle, boolean isManageable) {
        this(context, lcb, 0, bundle, isManageable);
    }

    /**
     * Simple constructor.
     *
     * @param context       context of this task, used for getting resources and creating drawable
     * @param lcb           callback
     */
    public LoadingTask(Context context, LoadingCallback lcb, int listNum, Bundle bundle,
            boolean isManageable) {
        mContext = context;
        mCallback = lcb;
        mListNum = listNum;
        mBundle = bundle;
        // The cache is static, so the first task creates it and all later tasks share it. Its
        // expiration defaults to 24 * 60 = 1440 minutes.
        if (imageCache == null) {
            imageCache = new ImageCache(25, expirationInMinutes, DEFAULT_POOL_SIZE);
            imageCache.enableDiskCache(mContext, 1);
        }

        if (isManageable) {
            mTaskManager = TaskManager.getInstance();
            mId = "task_id_" + System.currentTimeMillis();
            mTaskManager.addTask(mId, this);
        }
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String url = params[0];
        BitmapDrawable d = null;
        // Only the in-memory cache is checked here, under the cache lock. On a miss, the image is
        // downloaded.
        synchronized (imageCache) {
            if (imageCache.containsKeyInMemory(url)) {
                Log.e(TAG, "Memory cache was hit for " + url);
                Bitmap b = imageCache.getBitmap(url);
                d = new BitmapDrawable(mContext.getResources(), b);
            }
        }
        // If the download fails, b is null. onPostExecute then passes null instead of this
        // drawable, because mIsException is set.
        if (d == null) {
            Bitmap b = downloadImage(url);
            d = new BitmapDrawable(mContext.getResources(), b);
        }
        return d;
    }

    protected Bitmap downloadImage(String url) {
        int timesTried = 1;
        // There are up to 3 attempts with a 1000 ms sleep after each failure, so there are about 3
        // s of waiting before giving up.
        while (timesTried <= DEFAULT_NUM_RETRIES) {
            try {
                byte[] imageData = retrieveImageData(url);
                // A null result (no Content-Length) ends the loop without retrying, but still
                // counts as a failure.
                if (imageData == null)
                    break;
                // Only bytes that decode are cached. Any Throwable from this point, bytes that
                // do not decode included, triggers a retry.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bitmap == null)
                    throw new IOException("Undecodable image from " + url);
                synchronized (imageCache) {
                    imageCache.put(url, imageData);
                }
                return bitmap;
            } catch (Throwable e) {
                Log.w(TAG, "download for " + url + " failed (attempt " + timesTried + ")");
                e.printStackTrace();
                SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
                timesTried++;
            }
        }
        mIsException = true;
        return null;
    }

    private byte[] retrieveImageData(String url) throws IOException {
        URL urlObject = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
        // The connection is closed on every way out, a failed read included.
        try {
            int fileSize = connection.getContentLength();
            // A response with no declared length (-1) yields null, and no image is loaded.
            if (fileSize < 0)
                return null;
            Log.d(TAG, "fetching image " + url + " (" + fileSize + ")");
            BufferedInputStream istream = new BufferedInputStream(connection.getInputStream());
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream imageData =
                    new ByteArrayOutputStream(Math.min(fileSize, buffer.length));
            int bytesRead;
            int offset = 0;
            // Reading stops at the declared length or at end of stream, whichever comes first. A
            // short stream yields fewer bytes than fileSize.
            while (offset < fileSize
                    && (bytesRead = istream.read(buffer, 0,
                            Math.min(buffer.length, fileSize - offset))) != -1) {
                imageData.write(buffer, 0, bytesRead);
                offset += bytesRead;
            }

            istream.close();
            return imageData.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Drawable result) {
        // Any failed download is reported to the callback as a null drawable.
        if (mIsException) {
            mCallback.setDrawable(null, mListNum, mBundle);
        } else {
            mCallback.setDrawable(result, mListNum, mBundle);
        }
        // The callback is dropped after delivery so the task no longer references it.
        mCallback = null;

        if (mId != null) {
            mTaskManager.removeTask(mId);
        }
    }
}
