/*
 * Robolectric tests of the audio cache service's in-process controller, its DELETE command and
 * AudioCacheMap.merge. Before each test a local broadcast receiver starts recording status-change,
 * deleted and error broadcasts. The service is then created, started with START and bound, and the
 * controller is taken from the LocalBinder it returns. Tests drive the controller or send intents,
 * then idle the main looper until enough broadcasts arrive and compare them with what each step
 * should have sent.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {
    private static final String EXTRA = "com.example.YoungBoy.Never.Broke.Again.extra.";
    private static final String CACHE = "com.example.YoungBoy.Never.Broke.Again.AudioCache.";
    /**
     * Filled by the receiver on the main looper, so it grows only while awaitBroadcasts idles that
     * looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> service;
    private AudioCacheController cache;

    @Before
    public void startAndBindService() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DELETED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        cache = (AudioCacheController) ((LocalBinder<?>) service.get().onBind(service.getIntent())).getService();
    }

    @Test
    public void startedServiceStaysRunningAndBoundControllerSetsAndReadsItemsBroadcastingEachStatusChange() throws Exception {
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        String uri = "http://host/a.mp3";
        assertFalse(cache.hasItem(uri) || cache.isCached(uri));
        cache.setItemCached(uri, true);
        // Of these calls only the two status changes broadcast. The repeated QUEUED, the progress
        // update and setItemCached add nothing, so the list below holds QUEUED then DOWNLOADING.
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.setProgress(uri, 40);
        assertEquals(40, cache.getItem(uri).progress);
        cache.setProgressAndStatus(uri, 90, CacheItem.Status.DOWNLOADING);
        // Set straight on the service's map, after which the controller reports the item cached
        // with that file name.
        service.get().cacheMap.setFileName(uri, "a.mp3");
        assertTrue(cache.hasItem(uri) && cache.isCached(uri));
        assertEquals(90, cache.getItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);
        assertEquals("a.mp3", cache.getItemFileName(uri));
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getFilePath(uri));
        awaitBroadcasts(2);
        List<String> changes = new ArrayList<>();
        for (Intent intent : broadcasts) {
            changes.add(intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "FILE"));
        }
        String change = CACHE + "broadcast.STATUS_CHANGE ";
        assertEquals(Arrays.asList(change + "QUEUED " + uri, change + "DOWNLOADING " + uri), changes);
    }

    @Test
    public void deleteRemovesACachedFileInTheBackgroundRefusesAnItemNotCachedAndReportsAFailedDelete() throws Exception {
        // Three items: b.mp3 exists but is not cached, a.mp3 is cached, and c.mp3 is cached under
        // the name c. That file is swapped below for a directory holding a child, so deleting it
        // fails.
        File notCached = cacheFile("http://host/b.mp3", "b.mp3", false);
        File cached = cacheFile("http://host/a.mp3", "a.mp3", true);
        File undeletable = cacheFile("http://host/c.mp3", "c", true);
        undeletable.delete();
        new File(undeletable, "inside").mkdirs();
        for (String name : new String[] {"b.mp3", "a.mp3", "c.mp3"}) {
            // Each DELETE intent names one item by FROM_URI, and deletion runs in the background,
            // hence the wait.
            service.withIntent(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", "http://host/" + name)).startCommand(0, 2);
        }
        awaitBroadcasts(2);
        // Only two broadcasts arrive: the uncached b.mp3 is refused without one, a.mp3 yields
        // DELETED with its path, and c.mp3 yields ERROR.
        assertEquals(2, broadcasts.size());
        Intent deleted = broadcasts.get(0), error = broadcasts.get(1);
        assertEquals(CACHE + "broadcast.DELETED", deleted.getAction());
        assertEquals("http://host/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cached.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cached.exists() || cache.isCached("http://host/a.mp3"));
        assertTrue(notCached.exists() && cache.hasItem("http://host/b.mp3"));
        assertEquals(CACHE + "broadcast.ERROR", error.getAction());
        assertEquals("http://host/c.mp3", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete file " + undeletable.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves both the directory and the cached flag in place.
        assertTrue(undeletable.exists() && cache.isCached("http://host/c.mp3"));
    }

    @Test
    public void mergeDeletesTheFileOfAReplacedItemOnlyWhenTheNewItemHasAnotherFile() throws Exception {
        List<String> heard = new ArrayList<>();
        // Only this map has a listener, which receives the uri, the path and a success flag for
        // each file merge deletes.
        AudioCacheMap map = new AudioCacheMap(1024, (uri, path, isOK) -> heard.add(uri + " " + path + " " + isOK));
        AudioCacheMap other = new AudioCacheMap(1024, null);
        File replaced = newFile("old.mp3"), kept = newFile("same.mp3");
        map.setFileName("http://host/a.mp3", "old.mp3");
        map.setFileName("http://host/b.mp3", "same.mp3");
        other.setFileName("http://host/a.mp3", "new.mp3");
        other.setFileName("http://host/b.mp3", "same.mp3");
        other.setFileName("http://host/c.mp3", "c.mp3");
        // a changes from old.mp3 to new.mp3, so old.mp3 is deleted and reported once. b keeps
        // same.mp3, so its file stays. c is new and is added.
        map.merge(other);
        assertFalse(replaced.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList("http://host/a.mp3 " + replaced.getPath() + " true"), heard);
        assertEquals("new.mp3", map.getFileName("http://host/a.mp3"));
        assertTrue(map.hasItem("http://host/c.mp3"));
    }

    private File cacheFile(String uri, String fileName, boolean cached) throws Exception {
        service.get().cacheMap.setFileName(uri, fileName);
        cache.setItemCached(uri, cached);
        return newFile(fileName);
    }

    private File newFile(String fileName) throws Exception {
        // Created in AudioCacheMap.NullCache's directory, whose paths match those the service
        // reports. createNewFile must succeed, so each name is used once per test.
        File file = new File(AudioCacheMap.NullCache.getDirectory(), fileName);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    private void awaitBroadcasts(int count) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper every 10 ms so queued broadcasts are
        // delivered. On timeout it just returns, and the caller's assertions fail.
        for (long end = System.currentTimeMillis() + 5000; broadcasts.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
