/*
 * Robolectric tests for the playlist manager's save, load, expand and cancel actions and its
 * status helpers. Each test builds a manager, hands one intent to `onHandleIntent` on the test
 * thread, then drains the main looper so that local broadcasts arrive. The test compares the
 * broadcasts it collected with an expected list. The loaded playlist is set through static methods
 * and outlives any single manager, so `setUp` clears it before each test. Results are also checked
 * against files in the app's files dir, the stored status, and the playlist field that
 * `AudioService` reads by reflection.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import static com.renverix.YoungBoy.Never.Broke.Again.Audioplayer_1594060532_29f87ef5d8_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key the manager reads or writes, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.renverix.YoungBoy.Never.Broke.Again.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last `handle` call, each as "<NAME> <STATUS>".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The static loaded playlist would otherwise carry one test's playlist into the next.
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A filter rejects any intent category it does not list, so this keeps broadcasts that
        // carry the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(getActionPrefix() + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The added 10 is the length of "broadcast.", so
                // "<prefix>broadcast.PLAYLIST_SAVED" with no STATUS extra is stored as
                // "PLAYLIST_SAVED null".
                broadcasts.add(intent.getAction().substring(getActionPrefix().length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private static ServiceController<Audioplayer_1594060532_29f87ef5d8_PlaylistManager> newManager() {
        // `create()` runs the service's `onCreate`, so the manager is ready to handle intents.
        return Robolectric.buildService(Audioplayer_1594060532_29f87ef5d8_PlaylistManager.class).create();
    }

    /** Runs the intent as the manager's worker thread would, and gives the broadcasts it sent. */
    private String handle(ServiceController<Audioplayer_1594060532_29f87ef5d8_PlaylistManager> manager, Intent intent) {
        // Called directly and synchronously, so the work is finished before the looper is drained.
        manager.get().onHandleIntent(intent);
        // Local broadcasts reach receivers through the main looper, so nothing is recorded until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the form "[A, B]", in the order the broadcasts were sent; clearing afterwards
        // keeps one call's broadcasts out of the next.
        String result = broadcasts.toString();
        broadcasts.clear();
        return result;
    }

    private static Intent intent(String action, String fileName) {
        // The action is "<prefix>action.<name>", and the file name travels in the FILENAME extra,
        // which may be null or empty.
        return new Intent(getActionPrefix() + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent expandAndSaveIntent(String fileName) {
        // Uses the same four resource arrays as `playlist(true)`, so expanding `playlist(false)`
        // should give an equal playlist; SAVE_AFTER_EXPANDING makes one intent produce both an
        // expand broadcast and a save broadcast.
        return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a playlist with fixed metadata; tracks come from the resource arrays only when
     * `withTracks` is true.
     */
    private Playlist playlist(boolean withTracks) {
        Playlist.Expander expander = new Playlist.Expander("playlist-1", "Name");
        expander.description = "Description";
        expander.imageUrl = "image.png";
        expander.author = "Author";
        expander.category = "Category";
        Resources resources = app.getResources();
        if (withTracks)
            expander.addTracks(resources.getStringArray(R.array.soundboard_files), resources.getStringArray(R.array.soundboard_titles),
                    resources.getStringArray(R.array.soundboard_descriptions), resources.getStringArray(R.array.soundboard_track_types));
        return expander.build();
    }

    /**
     * Flattens every field and track into one string, so two playlists can be compared by value
     * without relying on `Playlist.equals`.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.description + "|"
                + playlist.imageUrl + "|" + playlist.author + "|" + playlist.category);
        for (Playlist.Track track : playlist.tracks)
            text.append("|").append(track.file).append(",").append(track.title).append(",").append(track.description).append(",").append(track.trackType);
        return text.toString();
    }

    @Test
    public void loadGivesSavedPlaylistToManagerAndPlaybackService() throws Exception {
        Playlist saved = playlist(true);
        setLoadedPlaylist(saved);
        // A SAVE with a playlist already loaded writes "list.json"; clearing the playlist
        // afterwards makes the LOAD below prove that it reads from the file.
        assertEquals("[PLAYLIST_SAVED null]", handle(newManager(), intent("SAVE", "list.json")));
        setLoadedPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null]", handle(newManager(), createLoadIntent(app, "list.json")));
        Playlist loaded = getLoadedPlaylist();
        assertEquals(describe(saved), describe(loaded));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        // Loading must also hand the very same object to `AudioService`, not a copy.
        assertSame(loaded, playbackPlaylist());
    }

    private static Object playbackPlaylist() throws Exception {
        // Reads the private static field by reflection; `get(null)` works because the field
        // belongs to the class, not to an instance.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return playlist.get(null);
    }

    @Test
    public void loadReportsMissingUnreadableAndUnnamedFiles() throws Exception {
        // A missing file is reported as not loaded with NOT_FOUND, while content that cannot be
        // parsed gives ERROR_LOADING.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(newManager(), createLoadIntent(app, "missing.json")));
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(newManager(), createLoadIntent(app, "broken.json")));
        // An empty file name is reported as a general ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR ERROR_LOADING]", handle(newManager(), createLoadIntent(app, "")));
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        Playlist.FileHandler saver = new Playlist.FileHandler(playlist(true));
        saver.save(app, "list.json");
        // Waits until strictly more than 20 ms have passed since the save, so the 20 ms maximum
        // age below has surely run out.
        while (System.currentTimeMillis() <= saver.timestamp + 20)
            Thread.sleep(5);
        Intent load = intent("LOAD", "list.json");
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(newManager(), load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L)));
        assertNull(getLoadedPlaylist());
        // `putExtra` replaces the earlier age on the same intent; with one hour the file is still
        // young enough to load.
        assertEquals("[PLAYLIST_LOADED null]", handle(newManager(), load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L)));
    }

    @Test
    public void expandAddsResourceTracksAndSaves() throws Exception {
        setLoadedPlaylist(playlist(false));
        // One intent yields two broadcasts, expand and then save, in that order.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", handle(newManager(), expandAndSaveIntent("expanded.json")));
        assertEquals(describe(playlist(true)), describe(getLoadedPlaylist()));
        assertSame(getLoadedPlaylist(), playbackPlaylist());
        assertTrue(new File(app.getFilesDir(), "expanded.json").isFile());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void saveWithoutPlaylistIsError() {
        // With no loaded playlist, SAVE reports ERROR_SAVING and writes no file.
        assertEquals("[ERROR ERROR_SAVING]", handle(newManager(), intent("SAVE", "list.json")));
        assertFalse(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.FileHandler(playlist(true)).save(app, "list.json");
        ServiceController<Audioplayer_1594060532_29f87ef5d8_PlaylistManager> manager = newManager();
        // CANCEL goes through the service start path, while the later intents go to
        // `onHandleIntent`; the test expects that one cancel to stop both the load and the expand
        // that follow on the same manager.
        manager.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        assertEquals("[ERROR CANCELLED_LOADING]", handle(manager, createLoadIntent(app, "list.json")));
        assertNull(getLoadedPlaylist());
        Playlist unexpanded = playlist(false);
        setLoadedPlaylist(unexpanded);
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle(manager, expandAndSaveIntent("expanded.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // A cancelled expand leaves the unexpanded playlist loaded, as the same object.
        assertSame(unexpanded, getLoadedPlaylist());
    }

    @Test
    public void statusQueriesAnswerFromSavedStatus() {
        // Nothing has been stored yet in a fresh test, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Stores each status by name under "STATUS"; `commit()` writes synchronously, so
            // `readStatus` sees the new value at once.
            app.getSharedPreferences("com.renverix.YoungBoy.Never.Broke.Again.Audioplayer_1594060532_29f87ef5d8.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus(app));
            // `isExpanding` holds only for EXPANDING, and EXPANDING also counts as loading and as
            // saving in the two combined queries.
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, isSavingOrExpanding(app));
        }
    }
}
