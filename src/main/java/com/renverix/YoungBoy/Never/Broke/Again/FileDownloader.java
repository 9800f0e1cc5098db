/*
 * Handles each intent as one HTTP request on IntentService's single worker thread, so queued
 * downloads run in order. It reports through broadcasts: DOWNLOADING first, PROGRESS after each
 * buffer written, then DOWNLOADED, CANCELLED or ERROR. createBroadcast stamps each of them with
 * the request's URI, target path and cache file name, so a receiver can match them to the item.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and tells AudioCacheService how it goes
 * through local broadcasts. A download that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * The extra prefix is the same string AudioCacheUpdater uses, so keys such as
     * AUDIO_CACHE_FILENAME and AUTOPLAY mean the same in both.
     */
    private static final String EXTRA_PREFIX = "com.example.YoungBoy.Never.Broke.Again.extra.";
    private static final String BROADCAST_PREFIX = "com.example.YoungBoy.Never.Broke.Again.FileDownloader.broadcast.";

    /**
     * Set when the service is stopped; the running download checks it between reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( null == intent ) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // Sent before connecting, so a receiver sees DOWNLOADING even for a request that then
        // fails.
        broadcast(createBroadcast(intent, "DOWNLOADING"));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if ( null != accept ) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException and so an ERROR broadcast with
            // the code in its message.
            if ( code < 200 || code > 299 ) {
                throw new IOException(fromUri + ": HTTP " + code);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if ( null != contentType && null != unacceptableMimeTypes ) {
                for ( String mimeType : unacceptableMimeTypes ) {
                    // The header is lowercased but the entries are compared as given, so an entry
                    // matches by prefix only in lowercase; text/ turns away text/html;
                    // charset=utf-8.
                    if ( contentType.toLowerCase().startsWith(mimeType) ) {
                        throw new IOException(fromUri + ": unacceptable content type " + contentType);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or beyond int range, and
            // TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try ( InputStream in = connection.getInputStream();
                  OutputStream out = new FileOutputStream(file) ) {
                // One buffer of the service's size is reused for every read, and each read sends
                // one PROGRESS broadcast, so a smaller buffer means more broadcasts.
                byte[] buffer = new byte[AudioCacheService.getBufferSize()];
                for ( int count; -1 != (count = in.read(buffer)); ) {
                    // A stop is seen only after a read returns, and that last chunk is not
                    // written.
                    if ( cancelled ) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = createBroadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcast(progress);
                }
            }
            // The try-with-resources has closed the file by now, so the partial file is deleted
            // after closing.
            if ( cancelled ) {
                file.delete();
                broadcast(createBroadcast(intent, "CANCELLED"));
            }
            else {
                Intent downloaded = createBroadcast(intent, "DOWNLOADED");
                // Only DOWNLOADED carries the autoplay flag and PendingIntent, copied from the
                // request as they came.
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
                broadcast(downloaded);
            }
        } catch (IOException e) {
            // Any IOException, from connecting, the checks or the copy, deletes the file at
            // TO_PATH, including one that already existed there before the request.
            file.delete();
            Intent error = createBroadcast(intent, "ERROR");
            // String.valueOf turns a null message into the text null, so the extra is always
            // present.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast(error);
        } finally {
            // Runs after success, cancellation and error alike.
            if ( null != connection ) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the three identifying extras from the request so every broadcast of one download can
     * be matched to its cache item; AUDIO_CACHE_FILENAME is passed on though this class never
     * reads it.
     */
    private Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
