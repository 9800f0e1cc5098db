/*
 * Handles one intent at a time on IntentService's worker thread. It parses a saved JSON cache file
 * into a fresh AudioCacheMap and, on success, hands that map to AudioCacheService's registry. It
 * then reports the outcome through a local broadcast, whose action ends in the result word.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it with
 * AudioCacheService under that name, then broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. FILENAME and MERGE_AND_DELETE go back as received.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.YoungBoy.Never.Broke.Again.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set while the service is being destroyed; onHandleIntent checks it only after the read,
        // so a load stopped midway ends as CANCELLED and its map is dropped.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( null == intent ) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Built with no delete callback, so no one hears about files that a later merge of this
        // map deletes.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
        String result;
        // FileNotFoundException is a subclass of IOException, so it must be caught first; a JSON
        // error from read also arrives as IOException and ends as ERROR.
        try ( InputStream in = openFileInput(filename) ) {
            cacheMap.read(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if ( cancelled ) {
            result = "CANCELLED";
        }
        else if ( "LOADED".equals(result) ) {
            AudioCacheService.putCacheMap(filename, cacheMap);
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
