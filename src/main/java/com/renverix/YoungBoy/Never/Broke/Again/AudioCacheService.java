/*
 * Keeps one in-memory audio cache map as the current one, sends download, load and save work to
 * other services, and turns their local broadcast results into status updates, a foreground
 * progress notification and AudioCache broadcasts for the app. onCreate registers four receivers,
 * for downloader, saver, loader and updater events, and they all share the same fields: the
 * current, loading, saving and pending file names, the set of pending URLs and an active download
 * count. A static table of maps keyed by file name lets other code find a map by name; startSaver
 * registers the map before starting the saver, and setCurrentFile and mergeAndDeleteTo read maps
 * from it. When the active download count drops to zero, the cache is saved if lastChangeTime is
 * later than lastSaveTime, and the foreground notification is removed.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheController methods near the end of the class pass straight through to cacheMap and
 * return an empty default (false, "" or CacheItem.empty()) once onDestroy has set cacheMap to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static, so it outlives any one service instance and is shared with all code that calls
     * getCacheMap. It is created lazily by putCacheMap. Because it is a ConcurrentHashMap, it
     * cannot hold null keys or values, which is why putCacheMap removes the entry instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reacts only to saver results for the name held in savingFileName, so a late result from an
     * earlier save of another name is ignored. All three outcomes clear savingFileName, which lets
     * startSaver accept that name again, and then start any load that is waiting in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.SAVED".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( null != fileName &&
                        fileName.equals(savingFileName) ) {
                    // Only a successful save moves lastSaveTime forward, to the time the save was
                    // started, so a change made while it ran still counts. After CANCELLED or
                    // ERROR the cache still counts as changed, so the next saveCurrentCache tries
                    // again.
                    lastSaveTime = saveStartTime;
                    // App listeners hear SAVED only after lastSaveTime has moved, so a save that a
                    // listener triggers on SAVED compares against the new time.
                    broadcastSaved( fileName );
                    savingFileName = "";
                    if ( null != pendingFileName &&
                            pendingFileName.length() > 0) {
                        // A load queued behind this save is started now that the save has ended;
                        // startLoad also clears pendingFileName when the names match.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.CANCELLED".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( null != fileName &&
                        fileName.equals(savingFileName) ) {
                    broadcastCancelled( fileName );
                    savingFileName = "";
                    if ( null != pendingFileName &&
                            pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.ERROR".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( null != fileName &&
                        fileName.equals(savingFileName) ) {
                    // Unlike SAVED and CANCELLED, the app-facing error carries an empty FILE
                    // extra, not the saved file name.
                    broadcastError();
                    savingFileName = "";
                    if ( null != pendingFileName &&
                            pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results, which arrive in one of two modes. With MERGE_AND_DELETE set, the
     * loaded file is folded into the current cache and then removed. Without it, the result
     * completes an ordinary load and counts only when it matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.LOADED".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( null != fileName &&
                        fileName.length() > 0 ) {
                    // The merge path neither checks nor clears loadingFileName. Whether LOADED is
                    // broadcast depends only on mergeAndDeleteTo succeeding.
                    if ( intent.getBooleanExtra( "com.example.YoungBoy.Never.Broke.Again.extra.MERGE_AND_DELETE", false ) ) {
                        // This fails for the current file name or when no map is registered under
                        // fileName; in that case nothing is broadcast and lastChangeTime stays as
                        // it is.
                        if ( mergeAndDeleteTo(fileName) ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( fileName );
                        }
                    }
                    else {
                        // A load result for a file that is no longer loading is ignored.
                        // setCurrentFile makes the loaded file current and merges the entries
                        // already in the current map into the loaded one.
                        if ( fileName.equals(loadingFileName) ) {
                            setCurrentFile(fileName, true);
                            if ( fileName.equals(pendingFileName) ) {
                                pendingFileName = "";
                            }
                            // Marking the cache as changed makes the next saveCurrentCache or
                            // ONLY_IF_CHANGED save write out the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( fileName );
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.CANCELLED".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( null != fileName &&
                        fileName.equals(loadingFileName) ) {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionName) ) {
                // In merge mode, a missing file is only recorded through markNotFound and the app
                // gets no broadcast. In a normal load, it ends the load the same way an error
                // does.
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                if ( intent.getBooleanExtra( "com.example.YoungBoy.Never.Broke.Again.extra.MERGE_AND_DELETE", false ) ) {
                    markNotFound( AudioCacheService.this, fileName );
                }
                else {
                    if ( null != fileName &&
                            fileName.equals(loadingFileName) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.ERROR".equals(actionName) ) {
                String fileName = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME" );
                // Loader errors in merge mode are dropped without any broadcast or state change.
                if ( ! intent.getBooleanExtra( "com.example.YoungBoy.Never.Broke.Again.extra.MERGE_AND_DELETE", false ) ) {
                    if ( null != fileName &&
                            fileName.equals(loadingFileName) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records items for cache files other than the
     * current one. Only keys that are in pendingUrls count down activeDownloads; other keys
     * produce at most a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.SAVED".equals(actionName) ) {
                String key = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.KEY" );
                if ( null != key &&
                        key.length() > 0 ) {
                    String path = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.PATH" );
                    if ( intent.getBooleanExtra( "com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY", false ) ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY_INTENT" );
                        if ( null != autoplayIntent ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // pendingUrls is reset to null once it is empty, and isPending and
                    // addPendingUrl both accept that state.
                    if ( isPending(key) ) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove( key );
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        // Example: two started downloads make activeDownloads 2; the first result
                        // brings it to 1 and nothing else happens; the second brings it to 0,
                        // saves the cache if it changed and calls stopForeground(true), which also
                        // removes the notification. Clamping to 0 keeps an extra result from
                        // driving the count negative.
                        if ( --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                    else {
                        broadcastDownloaded( key, path );
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.CANCELLED".equals(actionName) ) {
                String key = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.KEY" );
                if ( null != key &&
                        key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove( key );
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        if ( --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.ERROR".equals(actionName) ) {
                String key = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.KEY" );
                if ( null != key &&
                        key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove( key );
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        if ( --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates FileDownloader broadcasts into cache status changes and app broadcasts. A result
     * is applied to the current map when the download was requested for the current file, or when
     * the current map already holds the URI. Results that belong to another file are also handed
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set when this event ends a download that was counted in activeDownloads, so that
            // only those events lower the count.
            boolean countOff = false;
            String actionName = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the value of currentFileName when enqueueDownload sent the
            // request. If the current file has changed since then, the result is no longer treated
            // as current.
            boolean isCurrent = (null != audioCacheFileName &&
                            audioCacheFileName.equals(currentFileName));
            if ( "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.DOWNLOADING".equals( actionName ) ) {
                String fromUri = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI");
                if (null != fromUri &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Downloads started elsewhere for a URI in this map also become pending here,
                    // so their end can lower activeDownloads even though enqueueDownload never
                    // counted them.
                    addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.DOWNLOADING" );
                    downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    downloadingIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI", fromUri );
                    downloadingIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH", toPath );
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if, not part of the chain above, but the actions differ, so at
            // most one branch runs for any intent.
            if ( "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.DOWNLOADED".equals( actionName ) ) {
                String fromUri = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI");
                if (null != fromUri &&
                        fromUri.length() > 0) {
                    if (isCurrent ||
                            cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Example: a finished download for another file whose URI is in the
                        // current map but not in pendingUrls updates the map and broadcasts, but
                        // leaves activeDownloads unchanged.
                        if ( isCurrent ||
                                isPending(fromUri) ) {
                            countOff = true;
                        }
                        // The URI leaves pendingUrls before broadcastDownloaded, so a listener
                        // that calls isPending during the broadcast already sees false.
                        if ( null != pendingUrls ) {
                            pendingUrls.remove( fromUri );
                            if ( pendingUrls.isEmpty() ) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded( fromUri, toPath );
                        if ( countOff ) {
                            if ( --activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground( true );
                            }
                        }
                    }
                    // Runs whether or not the current map held the URI, so a result for another
                    // file can both update the current map and be sent to the updater.
                    if ( !isCurrent ) {
                        // items of another cache file are recorded by the updater service
                        String path = intent.getStringExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH" );
                        if ( null != audioCacheFileName &&
                                audioCacheFileName.length() > 0 &&
                                null != fromUri &&
                                fromUri.length() > 0 &&
                                null != path &&
                                path.length() > 0 ) {
                            Intent updaterIntent = new Intent( "com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class );
                            if ( null != intent ) {
                                // All the downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three puts that follow then set the file
                                // name, key and path explicitly.
                                updaterIntent.putExtras( intent.getExtras() );
                            }
                            updaterIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.AUDIO_CACHE_FILENAME", audioCacheFileName );
                            updaterIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.KEY", fromUri );
                            updaterIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.PATH", path );
                            // AudioCacheUpdater is started as a foreground service, so the start
                            // is allowed while the app is in the background on newer Android
                            // versions.
                            ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
                        }
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.PROGRESS".equals( actionName ) ) {
                String fromUri = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI");
                if (null != fromUri &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromUri))) {
                    // Missing extras default to 0, so the bar is drawn with max 0 and progress 0.
                    long currentProgress = intent.getLongExtra("com.example.YoungBoy.Never.Broke.Again.extra.PROGRESS_BYTES", 0);
                    long currentTotal = intent.getLongExtra("com.example.YoungBoy.Never.Broke.Again.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH");
                    // The label is the last segment of TO_PATH. Example: "/a/b/song.mp3" gives
                    // "song.mp3", "a\\b.mp3" gives "b.mp3", and "song.mp3" stays as it is; a
                    // missing TO_PATH leaves the label empty.
                    String fileName = "";
                    if ( null != toPath ) {
                        fileName = toPath;
                        int lastSlashPos = toPath.lastIndexOf('/');
                        if ( lastSlashPos < 0 ) {
                            lastSlashPos = toPath.lastIndexOf('\\');
                        }
                        if ( lastSlashPos >= 0 ) {
                            fileName = toPath.substring( lastSlashPos + 1 );
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) currentTotal, (int) currentProgress, false)
                            .build();
                    // This uses the same id that startForeground uses, so each progress update
                    // replaces the foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.CANCELLED".equals( actionName ) ) {
                String fromUri = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI");
                if (null != fromUri &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromUri))) {
                    // As with a finished download, a cancelled one is always dropped from
                    // pendingUrls but lowers activeDownloads only when countOff is set.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if ( isCurrent ||
                            isPending(fromUri) ) {
                        countOff = true;
                    }
                    if ( null != pendingUrls ) {
                        pendingUrls.remove( fromUri );
                        if ( pendingUrls.isEmpty() ) {
                            pendingUrls = null;
                        }
                    }
                    if ( countOff ) {
                        if ( --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.ERROR".equals( actionName ) ) {
                String fromUri = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI");
                if (null != fromUri &&
                        fromUri.length() > 0 &&
                        (isCurrent || cacheMap.hasItem(fromUri))) {
                    // Status ERROR goes through the map's status listener, which sends its own
                    // STATUS_CHANGE broadcast before the error broadcast below.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.ERROR_MESSAGE");
                    // When the downloader sends a message, a dedicated error broadcast carries it
                    // with the failing URI as FILE. Otherwise the generic error with an empty FILE
                    // extra is sent.
                    if ( null != errorMessage &&
                            errorMessage.length() > 0 ) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.ERROR" );
                        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        errorIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.ERROR_MESSAGE", errorMessage );
                        errorIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILE", fromUri );
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if ( isCurrent ||
                            isPending(fromUri) ) {
                        countOff = true;
                    }
                    if ( null != pendingUrls ) {
                        pendingUrls.remove( fromUri );
                        if ( pendingUrls.isEmpty() ) {
                            pendingUrls = null;
                        }
                    }
                    if ( countOff ) {
                        if ( --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed to every AudioCacheMap this service creates and exposed through getBufferSize.
     */
    private final static int BUFFER_SIZE = 1024;

    static int getBufferSize() { return BUFFER_SIZE; }

    /**
     * Ignores a null or empty name. A null map removes any entry for that name, and any other map
     * replaces the entry. The second null check is always true at that point.
     */
    public static void putCacheMap( String filename,  AudioCacheMap cacheMap ) {
        if ( null != filename &&
                filename.length() > 0 ) {
            if ( null == cacheMaps ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( null != cacheMaps ) {
                if ( null != cacheMap ) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the boolean "notfound_" + filename as true in the private "AudioCacheService"
     * preferences. apply() stores it in memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ( null != filename &&
                filename.length() > 0 ) {
            SharedPreferences sharedPreferences = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( null != sharedPreferences ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if ( null != editor ) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when no entry exists,
     * and callers treat null as "not loaded".
     */
    public static AudioCacheMap getCacheMap( String filename ) {
        AudioCacheMap cacheMap = null;
        if ( null != filename &&
                filename.length() > 0 &&
                null != cacheMaps ) {
            cacheMap = cacheMaps.get( filename );
        }
        return cacheMap;
    }

    private NotificationManager notificationManager;

    /**
     * Built once and reused for every notification, so text set by one caller, such as a progress
     * file name, stays until another caller overwrites it. enqueueDownload clears it with
     * setContentText("").
     */
    private NotificationCompat.Builder notificationBuilder;

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Empty until setCurrentFile runs. It is stamped into each download request and compared with
     * AUDIO_CACHE_FILENAME in FileDownloaderReceiver.
     */
    String currentFileName = "";
    /**
     * Name of the load in flight, or "" when there is none; startLoad drops a repeat request for
     * this name. It is null until onCreate registers the loader receiver.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or "" when there is none; startSaver refuses a second save of
     * this name while one is running.
     */
    private String savingFileName;
    private String pendingFileName = "";

    /**
     * Updated on every status change and after each load or merge. isChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when the saver starts, and copied into lastSaveTime only when SAVED arrives.
     */
    private long saveStartTime;

    /**
     * URIs whose downloads this service is waiting for. The set is null rather than empty when
     * nothing is pending.
     */
    private Set<String> pendingUrls;

    private StatusListener statusListener;

    /**
     * Attached to every map that becomes current. Each status change marks the cache as changed,
     * sends STATUS_CHANGE to the app and is then passed on to statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged( filename, status );
            if ( null != statusListener ) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Given to each map this service creates or adopts; it reports the result of a map-driven
     * deletion as DELETED or as an error with a message.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onResult(String uri, String path, boolean isOK) {
            if (isOK) {
                broadcastDeleted(uri, path);
            } else {
               broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private and replaced whenever another file becomes current. It is set to null in
     * onDestroy, after which the controller methods return defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(BUFFER_SIZE, deleteListener);

    /**
     * Raised once per started download by startForegroundNotification and lowered by counted
     * results. It is clamped at 0.
     */
    private int activeDownloads;

    /**
     * Receivers and onStartCommand run on the main thread through LocalBroadcastManager, which is
     * why the shared fields are used without locking.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        // Notification channels exist only from API 26 on. The "audio_cache" id must match the id
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The NullCache sentinel is swapped for a working map so downloads have somewhere to
        // record status.
        if ( null == cacheMap ||
                cacheMap == AudioCacheMap.NullCache ) {
            cacheMap = new AudioCacheMap(BUFFER_SIZE, deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null, so a receiver is never registered twice.
        if ( null == downloaderReceiver ) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( null != downloaderReceiver ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if ( null == saverReceiver ) {
            IntentFilter saverIntentFilter = new IntentFilter("com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( null != saverReceiver ) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Clears any save or load name left over from an earlier instance only at the
                // moment the receiver that would report its end is registered.
                savingFileName = "";
            }
        }
        if ( null == loaderReceiver ) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( null != loaderReceiver ) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if ( null == updaterReceiver ) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.example.YoungBoy.Never.Broke.Again.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( null != updaterReceiver ) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.START".equals( intentAction ) ) {
            // nothing to do, the service only needs to be running
        }
        else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.SAVE_CACHE".equals( intentAction ) ) {
            String filename = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; if that is also empty,
            // startSaver drops the request.
            if ((null == filename || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.example.YoungBoy.Never.Broke.Again.extra.ONLY_IF_CHANGED", false);
            if ( ! ifChanged ||
                    isChangedSinceSave() ) {
                // The current in-memory map is saved even when filename names a different file,
                // and startSaver registers that map under filename as well.
                saveCache( filename );
            }
        }
        else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.LOAD_CACHE".equals( intentAction ) ) {
            String filename = intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad( filename );
        }
        else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.SET_ITEM".equals( intentAction ) ) {
            // not handled
        }
        else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.DOWNLOAD".equals( intentAction ) ) {
            enqueueDownload(
                    intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.YoungBoy.Never.Broke.Again.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY_INTENT"));
        }
        else if ( "com.example.YoungBoy.Never.Broke.Again.AudioCache.action.DELETE".equals( intentAction ) ) {
            deleteItem( intent.getStringExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI") );
        }
        // After being killed, the service is not restarted until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and it gives the caller direct access to this
        // instance.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for later binds after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so that no result arrives halfway through teardown. The
     * save is started while cacheMap is still set, and only after that are the map's listeners
     * detached and the field cleared.
     */
    @Override
    public void onDestroy() {
        if ( null != downloaderReceiver ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( null != saverReceiver ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( null != loaderReceiver ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( null != updaterReceiver ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if ( null != cacheMap ) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean download( String uri ) {
        // A plain download: no overwrite and no autoplay.
        return enqueueDownload( uri, false, false, null );
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. It returns false for a null or empty URI, when the device is offline, or when
     * cacheMap is null.
     */
    @Override
    public boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent
            autoPlayIntent) {
        boolean isOK = false;
        // A repeat request for a URL in flight returns true without starting a second download or
        // raising activeDownloads again.
        if (isPending(uri)) {
            isOK = true;
        }
        else {
            if (null != cacheMap) {
                boolean skipDownload = false;
                if (null != uri &&
                        uri.length() > 0) {
                    skipDownload = true;
                    // An overwrite request or an uncached item is downloaded. A cached item whose
                    // file still exists is reported as already in cache with status READY. A
                    // cached item whose file is gone is downloaded again.
                    if (overwrite ||
                            !cacheMap.isCached(uri)) {
                        skipDownload = false;
                    } else {
                        String path = cacheMap.getFilePath(uri);
                        if (new File(path).exists()) {
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                            isOK = true;
                            broadcastAlreadyInCache(uri, path);
                        } else {
                            skipDownload = false;
                        }
                    }
                    if (!skipDownload) {
                        // When offline the request fails and the item's status stays as it was,
                        // not QUEUED.
                        if (ConnectivityUtil.isOnline()) {
                            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                            File folder = new File(cacheMap.getDirectory());
                            folder.mkdirs();
                            // The generated name is stored in the map first, so that TO_PATH is
                            // read back through getFilePath from the stored name.
                            String toPath = cacheMap.makeFileName(uri);
                            cacheMap.setFileName(uri, toPath);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI", uri);
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH", cacheMap.getFilePath(uri));
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY", autoplay);
                            // The current file name at request time lets FileDownloaderReceiver
                            // tell whether the result still belongs to the current map.
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TIMESTAMP", System.currentTimeMillis() );
                            if( autoPlayIntent != null )
                                intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            // The downloader is always told not to overwrite; the overwrite
                            // argument only decides above whether to download at all.
                            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.example.YoungBoy.Never.Broke.Again.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableMimeTypes);
                            // Only a download that is started raises activeDownloads.
                            startForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                            // activeDownloads was already raised and the notification shown before
                            // the start, and the URL is marked pending right after it. A result
                            // can only come back through a later broadcast, so the order of these
                            // three steps does not change what the receiver sees.
                            startService(intent);
                            addPendingUrl(uri);
                            isOK = true;
                        }
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * Returns false when cacheMap is null, the URI is empty, the device is offline or the item is
     * not cached, and true otherwise. A true result means the deletion was accepted, not that it
     * finished; the outcome comes later as DELETED or as an error.
     */
    public boolean deleteItem(final String uri) {
        boolean isOK = false;
        if ( null != cacheMap ) {
            if ( null != uri && uri.length() > 0 ) {
                isOK = true;
                if ( !ConnectivityUtil.isOnline() ) {
                    isOK = false;
                }
                else if ( ! cacheMap.isCached(uri) ) {
                    isOK = false;
                }
                else {
                    final String filePath = cacheMap.getFilePath(uri);
                    if ( null != filePath &&
                            filePath.length() > 0 ) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // FileDeleteTask works asynchronously; the map is updated and the
                            // broadcast sent only in its callback.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                                @Override
                                public final void onResult(boolean isOK) {
                                    if ( isOK ) {
                                        cacheMap.setCached(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, filePath);
                                    } else {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                        else {
                            // A cached entry whose file is already gone is simply marked uncached
                            // and READY, without any DELETED broadcast.
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return isOK;
    }

    @Override
    public boolean isCached(String uri) {
        boolean isOK = false;
        if ( null != cacheMap ) {
            isOK = cacheMap.isCached(uri);
        }
        return isOK;
    }

    @Override
    public boolean hasItem(String uri) {
        boolean isOK = false;
        if ( null != cacheMap ) {
            isOK = cacheMap.hasItem(uri);
        }
        return isOK;
    }

    /**
     * Never returns null from here: when cacheMap is null, an empty item is returned.
     */
    @Override
    public CacheItem getItem(String uri) {
        CacheItem item;
        if ( null != cacheMap ) {
            item = cacheMap.getItem(uri);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public String getItemFileName(String key) {
        String filename = "";
        if ( null != cacheMap ) {
            filename = cacheMap.getFileName(key);
        }
        return filename;
    }

    @Override
    public String getFilePath(String key) {
        String path = "";
        if ( null != cacheMap ) {
            path = cacheMap.getFilePath(key);
        }
        return path;
    }

    @Override
    public void setItemCached(String uri, boolean isCached) {
        if ( null != cacheMap ) {
            cacheMap.setCached(uri, isCached);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        if ( null != cacheMap ) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if ( null != cacheMap ) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        if ( null != cacheMap ) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public String getCacheDirectory() {
        String path = "";
        if ( null != cacheMap ) {
            path = cacheMap.getDirectory();
        }
        return path;
    }

    /**
     * When no map is registered under filename, a fresh empty map is registered, becomes current
     * and starts loading, and the old current map's entries are not merged into it. When a map
     * exists, it adopts this service's listeners and absorbs the old current map if merge is set.
     * currentFileName is updated in both cases.
     */
    final void setCurrentFile( String filename, boolean merge ) {
        AudioCacheMap targetCache = getCacheMap( filename );
        if ( null == targetCache ) {
            cacheMap = new AudioCacheMap( BUFFER_SIZE, deleteListener );
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap( filename, cacheMap );
            startLoad( filename );
        }
        else {
            targetCache.deleteCallback = deleteListener;
            targetCache.statusListener = cacheStatusListener;
            if ( merge &&
                    null != cacheMap &&
                    targetCache != cacheMap ) {
                targetCache.merge(cacheMap);
            }
            cacheMap = targetCache;
        }
        currentFileName = filename;
    }

    /**
     * Built lazily on the "audio_cache" channel as an ongoing notification that alerts only once,
     * so repeated progress updates do not make a sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void broadcastStatusChanged(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is sent by its enum name, so receivers must parse it with
        // CacheItem.Status.valueOf.
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.STATUS", status.name() );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILE", filename );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILE", file );
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE and no ERROR_MESSAGE, for failures that have no specific item or
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILE", "" );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms with the last save at 900 ms gives true; equal times give
     * false, so a change made in the same millisecond a save started is not counted.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves only when something has changed since the last successful save, and always under the
     * current file name.
     */
    private void saveCurrentCache() {
        if ( isChangedSinceSave() ) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Unconditional: startSaver's own checks are the only filter.
     */
    final void saveCache( String filename ) {
        startSaver( filename, cacheMap );
    }

    /**
     * Drops null or empty names, a null map, and a second save of a name already being saved. The
     * map is registered under filename before the saver starts, so a lookup of that name through
     * getCacheMap finds it.
     */
    private void startSaver(String filename, AudioCacheMap sourceMap) {
        if ( null != filename &&
                filename.length() > 0 &&
                null != sourceMap &&
                ! filename.equals(savingFileName) ) {
            Intent saverIntent = new Intent( this, AudioCacheSaver.class );
            putCacheMap( filename, sourceMap );
            saverIntent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME", filename );
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService( AudioCacheService.this, saverIntent );
        }
    }

    /**
     * Takes the registered map of another file, merges the current map's entries into it and makes
     * it the current map under currentFileName. It then deletes the other file from app storage,
     * marks it not found and drops its entry. It returns false for the current name or an
     * unregistered name.
     */
    private boolean mergeAndDeleteTo(String filename) {
        boolean success = false;
        if ( null != filename &&
                filename.length() > 0 &&
                ! filename.equals(currentFileName) ) {
            AudioCacheMap targetCache = getCacheMap(filename);
            if (null != targetCache) {
                targetCache.deleteCallback = deleteListener;
                targetCache.statusListener = cacheStatusListener;
                if ( targetCache != cacheMap &&
                        null != cacheMap ) {
                    targetCache.merge(cacheMap);
                }
                cacheMap = targetCache;
                // Because filename never equals currentFileName here, removing filename below
                // leaves the newly registered current entry in place.
                putCacheMap(AudioCacheService.this.currentFileName, cacheMap);
                success = true;
                // Resolves the name inside the app's private files directory.
                final File targetFile = getFileStreamPath(filename);
                final String path = targetFile.getAbsolutePath();
                if ( targetFile.exists() ) {
                    // The outcome of the delete is not reported; the not-found mark is written
                    // either way.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                        @Override
                        public final void onResult(boolean isOK) {
                        }
                    }).execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (null != cacheMaps &&
                        filename.length() > 0) {
                    cacheMaps.remove(filename);
                }
            }
        }
        return success;
    }

    /**
     * Drops null or empty names and repeat requests for the name already loading. loadingFileName
     * is set before the loader starts, so its result can be matched.
     */
    final void startLoad( String filename ) {
        if (null != filename &&
                filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    private void addPendingUrl(String url) {
        if ( null == pendingUrls ) {
            // Created on first use, since pendingUrls is null whenever nothing is pending;
            // ArraySet ignores a URL that is already present.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe for both the set and the URI, and returns false in either case.
     */
    final boolean isPending(String uri) {
        boolean isPending = false;
        if ( null != pendingUrls && null != uri && pendingUrls.contains(uri) ) {
            isPending = true;
        }
        return isPending;
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI", uri );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI", uri );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FROM_URI", uri );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.example.YoungBoy.Never.Broke.Again.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.YoungBoy.Never.Broke.Again.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call raises activeDownloads by one. Calling startForeground again with the same id
     * updates the shown notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

}
