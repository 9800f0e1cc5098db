/*
 * Keeps per-URI download state in a ConcurrentHashMap and names the files on external storage that
 * hold the audio. The setters create an item on first use, while the getters fall back to a
 * detached default, so reading never grows the map. merge brings in items from another map and
 * deletes the files that they replace. write and read turn the whole map into one JSON object and
 * back.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each URI with its CacheItem. Files live in getDirectory(); the map itself is
 * written to and read from a stream as JSON, one object per URI.
 */
public class AudioCacheMap {

    /**
     * Called from merge with the URI, the full path of the old file and whether File.delete
     * returned true.
     */
    public interface DeleteCallback {
        void onResult(String uri, String path, boolean isOK);
    }

    /**
     * Has a zero buffer size and no callback; lookups work, but read and write pass the zero size
     * to buffered streams, which take only positive sizes.
     */
    static final AudioCacheMap NullCache = new AudioCacheMap(0, null);

    /**
     * Told only from setStatus, and only when the status really changes; while it is null no one
     * is told.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int bufferSize;
    /**
     * A ConcurrentHashMap takes no null key or value, which is why hasItem checks the URI for null
     * before looking it up.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(int bufferSize, DeleteCallback deleteCallback) {
        this.bufferSize = bufferSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The item of uri, made and added when there is none.
     */
    private CacheItem item(String uri) {
        // Only the setters come through here; getItem and getFileName never add an entry.
        CacheItem item = items.get(uri);
        if ( null == item ) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    boolean hasItem(String uri) {
        return null != uri && items.containsKey(uri);
    }

    boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).cached;
    }

    void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the status it already has changes nothing and fires no listener call.
        if ( item.status != status ) {
            item.status = status;
            if ( null != statusListener ) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    CacheItem getItem(String uri) {
        // For an unknown URI this is a new default item (empty file name, not cached, READY,
        // progress 0) that is not stored, so changing it does not reach the map.
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * A file name for uri that no file in the cache folder has yet, keeping the URI's extension.
     */
    String makeFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // getFileExtensionFromUrl may give null or an empty string, and both mean no extension;
        // otherwise a dot is put in front, so mp3 becomes .mp3.
        extension = null == extension || extension.length() == 0 ? "" : "." + extension;
        long stamp = System.currentTimeMillis();
        String fileName;
        do {
            // The name is the URI's hash in hex, an underscore and the time in milliseconds in
            // base 36; if that file exists, the stamp goes up by one and the loop tries again, so
            // a taken ..._abc is followed by ..._abd.
            fileName = Integer.toHexString(uri.hashCode()) + "_" + Long.toString(stamp++, 36) + extension;
        } while ( new File(getDirectory(), fileName).exists() );
        return fileName;
    }

    String getFilePath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    String getDirectory() {
        // A fixed AudioCache folder at the top of external storage; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Adds the items of other to this map. An item of this map that is replaced by one with
     * another file loses its file, and deleteCallback hears the result.
     */
    void merge(AudioCacheMap other) {
        for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
            String uri = entry.getKey();
            String oldFileName = getFileName(uri);
            // The old file goes only when this map already has the URI with a non-empty file name
            // that differs from the incoming name; an unknown URI gives an empty name, and the
            // same name keeps the file.
            if ( hasItem(uri) && oldFileName.length() > 0 && ! oldFileName.equals(entry.getValue().fileName) ) {
                File oldFile = new File(getDirectory(), oldFileName);
                if ( oldFile.exists() ) {
                    boolean isOK = oldFile.delete();
                    if ( null != deleteCallback ) {
                        deleteCallback.onResult(uri, oldFile.getPath(), isOK);
                    }
                }
            }
            // The incoming CacheItem object itself is stored, so while both maps hold it, a change
            // made through one shows in the other.
            items.put(uri, entry.getValue());
        }
    }

    void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("file", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // The writer is flushed but not closed, so out stays open and its closing is left to
            // the caller.
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), bufferSize);
            writer.write(json.toString());
            writer.flush();
        } catch (JSONException e) {
            // A JSON failure is wrapped so that callers only ever handle IOException.
            throw new IOException(e);
        }
    }

    void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), bufferSize);
        StringBuilder text = new StringBuilder();
        // Lines are joined with no separator; what write produces is a single line, so nothing is
        // lost.
        for ( String line; null != (line = reader.readLine()); ) {
            text.append(line);
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            for ( Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject value = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.fileName = value.getString("file");
                item.cached = value.getBoolean("cached");
                // An unknown status name makes valueOf throw IllegalArgumentException, which
                // becomes an IOException like a JSON error; items read before it stay in the map.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
