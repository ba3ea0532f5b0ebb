/*
 * Lets subclasses react to evictions through entryEvicted, which receives the evicted key and its
 * old value.
 */
package com.android.bralavio.utils;

/**
 * {@link android.util.LruCache} that tells its subclasses of evicted entries only: an entry
 * trimmed away or dropped by {@link #evictAll()}, not one removed or replaced.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Final, so removals and replacements never reach subclasses.
     */
    @Override
    protected final void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        if (evicted) {
            entryEvicted(key, oldValue);
        }
    }

    /**
     * Called for each evicted entry.
     */
    protected void entryEvicted(K key, V value) {
    }
}
