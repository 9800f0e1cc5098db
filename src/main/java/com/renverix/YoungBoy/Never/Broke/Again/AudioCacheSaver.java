/*
 * Runs one save per intent on IntentService's worker thread. It looks up the map that
 * AudioCacheService holds under the given file name, serialises it with AudioCacheMap.write into
 * the app's private storage and reports the outcome by local broadcast. The service stays in the
 * foreground from onCreate until onDestroy.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the
 * foreground, then broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.";
    /**
     * The player notification uses 1 and the updater uses 3, so each of these notifications keeps
     * its own slot.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so the foreground comes first.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    public void onDestroy() {
        // Noticed only before a save begins, so a stop while the file is being written does not
        // change the outcome.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( null == intent ) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When no map is registered under that name, getCacheMap gives null, result stays ERROR
        // and no file is opened.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if ( cancelled ) {
            result = "CANCELLED";
        }
        else if ( null != cacheMap ) {
            // MODE_PRIVATE replaces whatever the file held before.
            try ( OutputStream out = openFileOutput(filename, MODE_PRIVATE) ) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
