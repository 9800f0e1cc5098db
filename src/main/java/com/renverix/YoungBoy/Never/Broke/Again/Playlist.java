/*
 * Holds a playlist's metadata and its ordered tracks, plus two helpers that produce one.
 * FileHandler reads a playlist from an app-private file, or writes its own playlist there, as one
 * JSON object with a "tracks" array and a save timestamp. It moves its state from PENDING to
 * RUNNING and then to FINISHED or FAILED. Expander fills a playlist from an id, a name, metadata
 * fields and parallel track arrays. In both helpers CANCELLED is never overwritten by moveTo, and
 * it ends the track loop early.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: who made it and what it holds, and its tracks in order.
 */
public class Playlist {

    /**
     * One entry of the list. A field is null when its key is absent from loaded JSON, and
     * JSONObject.put drops a null value on save, so null survives a round trip.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {}

    /**
     * The playlist that handler loaded.
     */
    public Playlist(FileHandler handler, @SuppressWarnings("unused") Context context) {
        // Needs handler.playlist to be set, either by a load that got past the timestamp or by the
        // constructor taking a playlist. Tracks are copied by reference, so the Track objects are
        // shared with the handler's playlist.
        Playlist loaded = handler.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        imageUrl = loaded.imageUrl;
        author = loaded.author;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Reads a playlist from the app's private file, or writes one there as JSON, with the time of
     * saving.
     */
    public static class FileHandler {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so a CANCELLED written from another thread is seen by the running
         * loop, and moveTo then leaves it in place.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {}

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Moves to the next state unless the handler was cancelled meanwhile.
         */
        private synchronized void moveTo(State next) {
            if ( state != State.CANCELLED ) {
                state = next;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            moveTo(State.RUNNING);
            // A missing file makes openFileInput throw FileNotFoundException, an IOException,
            // which marks the handler FAILED and is rethrown.
            try ( InputStream in = context.openFileInput(fileName) ) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                for ( String line; null != (line = reader.readLine()); ) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // optString with a null fallback turns a missing key into null instead of
                // throwing.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // A missing "tracks" array or "timestamp" value throws JSONException, which is
                // reported as FAILED through the IOException below.
                JSONArray tracks = json.getJSONArray("tracks");
                // Checked before each track. If the load is cancelled after 3 of 10 tracks, it
                // still reads the timestamp and keeps a 3-track playlist, while the state stays
                // CANCELLED because moveTo ignores FINISHED.
                for ( int i = 0; i < tracks.length() && ! isCancelled(); i++ ) {
                    JSONObject value = tracks.getJSONObject(i);
                    Track track = new Track();
                    track.file = value.optString("file", null);
                    track.title = value.optString("title", null);
                    track.description = value.optString("description", null);
                    track.trackType = value.optString("trackType", null);
                    loaded.tracks.add(track);
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every required key was read, so a failed load leaves the
                // previous playlist in place.
                playlist = loaded;
                moveTo(State.FINISHED);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            moveTo(State.RUNNING);
            try ( OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE) ) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from an earlier load.
                for ( Track track : playlist.tracks ) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // Taken before the write, so the handler's timestamp changes even when writing
                // then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                moveTo(State.FINISHED);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id and name, the metadata set in its fields and the tracks
     * added to it.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        /**
         * The same object is returned by every build call, so tracks added later also change a
         * playlist already returned.
         */
        private final Playlist playlist = new Playlist();

        public Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Runs under the lock shared with moveTo, so once cancel returns no later move can replace
         * CANCELLED.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void moveTo(State next) {
            if ( state != State.CANCELLED ) {
                state = next;
            }
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * index; stops when cancelled.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(State.RUNNING);
            // Every other array must be at least as long as files. With two files and one title,
            // the first track is added and indexing then throws at index 1. Extra entries in
            // longer arrays are ignored.
            for ( int i = 0; i < files.length && ! isCancelled(); i++ ) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        public Playlist build() {
            // Metadata is copied at build time, so fields set afterwards reach the playlist only
            // on another build call.
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            moveTo(State.FINISHED);
            return playlist;
        }
    }
}
