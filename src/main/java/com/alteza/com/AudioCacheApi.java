/*
 * Declares the calls a bound caller makes on the cache service, all keyed by a track's url. They
 * start, overwrite or delete downloads, query an item, and set an item's flag, progress and
 * status.
 */
package com.alteza.com;

import android.app.PendingIntent;

/**
 * What a bound caller of AudioCacheService uses.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this after setStatus or setProgressAndStatus, once its lock is released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);

    boolean delete(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.Status state);

    void setItemProgressState(String key, int progress, CacheItem.Status state);

    String getItemPath(String key);

    String getItemFileName(String key);
}
