/*
 * Callback receiving a file name and the CacheItem status it now has.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.Status status);
}
