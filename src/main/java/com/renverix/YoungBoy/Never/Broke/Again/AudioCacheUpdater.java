/*
 * Handles only the SET_DOWNLOADED action, one intent at a time, in the foreground. It takes the
 * map that AudioCacheService holds under the given file name. If there is none, it loads the map
 * from private storage, or starts an empty one when that file does not exist. It then marks the
 * key as downloaded and writes the whole map back, so the saved file holds the change even for a
 * map that was never registered.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked cached
 * with the file PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one saved in
 * the file, else a new one), and the file is saved. Then SAVED, ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.example.YoungBoy.Never.Broke.Again.extra.";
    private static final String BROADCAST_PREFIX = "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.";
    /**
     * Its own notification id, apart from the player's 1 and the saver's 2.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no broadcast is sent at all.
        if ( null == intent ||
                ! "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A map loaded here is not registered with AudioCacheService; it lives only for this
            // one save.
            if ( null == cacheMap ) {
                cacheMap = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
                // A missing file is not an error, because the map stays empty and the write below
                // creates the file; any other read or parse failure falls to the outer catch and
                // gives ERROR.
                try ( InputStream in = openFileInput(filename) ) {
                    cacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Checked after loading and before any change, so a stopped service neither edits a
            // registered map nor writes the file.
            if ( cancelled ) {
                result = "CANCELLED";
            }
            else {
                // Only the last segment of PATH is stored, because getFilePath joins the cache
                // folder with the stored name; a path ending in /AudioCache/x.mp3 stores x.mp3.
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setCached(key, true);
                // setStatus notifies the map's status listener when it has one; a map created here
                // never has one.
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                try ( OutputStream out = openFileOutput(filename, MODE_PRIVATE) ) {
                    cacheMap.write(out);
                }
                // Reached only when writing and closing the stream threw no IOException.
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        // Only SAVED passes on PATH, the autoplay flag and the PendingIntent from the request,
        // unchanged.
        if ( "SAVED".equals(result) ) {
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
