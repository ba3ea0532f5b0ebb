/*
 * Stand-in for droid-fu's ImageCache, which no package registry serves: a small working
 * replacement with only the members this library calls. Image bytes are kept in memory until they
 * expire and, once the disk cache is enabled, also in a folder of the context's cache dir.
 */
package com.github.droidfu.cachefu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {

    private final Map<String, byte[]> mData;

    private final Map<String, Long> mStoredAt = new HashMap<String, Long>();

    private final long mExpirationMillis;

    private File mDiskDir;

    public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
        mData = new HashMap<String, byte[]>(initialCapacity);
        mExpirationMillis = expirationInMinutes * 60 * 1000;
    }

    /**
     * storageDevice is ignored in this stub, which always uses the context's cache dir; droid-fu's
     * cache picks internal storage or the SD card by it.
     */
    public void enableDiskCache(Context context, int storageDevice) {
        mDiskDir = new File(context.getCacheDir(), "droidfu/imagecache");
        mDiskDir.mkdirs();
    }

    public synchronized boolean containsKeyInMemory(Object key) {
        Long storedAt = mStoredAt.get(key);
        if (storedAt != null && System.currentTimeMillis() - storedAt > mExpirationMillis) {
            mData.remove(key);
            mStoredAt.remove(key);
        }
        return mData.containsKey(key);
    }

    public synchronized Bitmap getBitmap(Object key) {
        byte[] data = containsKeyInMemory(key) ? mData.get(key) : null;
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public synchronized byte[] put(String key, byte[] value) {
        mStoredAt.put(key, System.currentTimeMillis());
        if (mDiskDir != null) {
            File file = new File(mDiskDir, Integer.toHexString(key.hashCode()));
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(value);
                out.close();
            } catch (IOException e) {
                file.delete();
            }
        }
        return mData.put(key, value);
    }
}
