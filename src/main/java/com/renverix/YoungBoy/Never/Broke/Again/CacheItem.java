package com.renverix.YoungBoy.Never.Broke.Again;

/**
 * One cached URI: the name of its file in the cache folder, whether that file holds the whole
 * download, its download status and progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
