/*
 * Declares what AudioCacheService's clients may do with the cache: start or queue a download for a
 * URI, with an optional overwrite and a PendingIntent for autoplay, ask whether an item exists or
 * is cached, and read or change its file name, path, cached flag, status and progress.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the cache.
 */
public interface AudioCacheController {
    boolean download(String uri);
    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);
    boolean isCached(String uri);
    boolean hasItem(String uri);
    CacheItem getItem(String uri);
    String getItemFileName(String key);
    String getFilePath(String key);
    void setItemCached(String uri, boolean isCached);
    void setItemStatus(String uri, CacheItem.Status status);
    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);
    void setProgress(String uri, int progress);
    String getCacheDirectory();
}
