/*
 * Robolectric tests that drive the audio cache service with intents against a local HTTP server
 * and check its broadcasts, items and saved files. Each test starts from an empty static cache-map
 * registry, a receiver for the cache broadcasts, and a server that serves a path's own text as
 * audio. Robolectric only records the services the app starts, so run creates and starts the next
 * recorded one. await idles the main looper until a broadcast of the given name arrives, then
 * removes it. Tests cover downloading, failed and cancelled downloads, saving, loading,
 * merge-and-delete loading, and downloads finished after the current cache file changed.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServicesTest {
    private static final String PREFIX = "com.example.YoungBoy.Never.Broke.Again.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, and await takes matching entries out.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        clearCacheMaps();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.contains("missing") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            // .html paths are labelled text/html, which the page.html test expects to end in
            // ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? path.length() : -1);
            if (found) exchange.getResponseBody().write(path.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only tests that started a service have one to destroy.
        if (null != service) cacheController.destroy();
        server.stop(0);
    }

    private static void clearCacheMaps() throws Exception {
        // The static cacheMaps field is nulled by reflection, so maps registered by earlier tests
        // or services don't carry over.
        Field field = AudioCacheService.class.getDeclaredField("cacheMaps");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Destroys any earlier instance and creates a new one without a start command. Given a file
     * name, it registers the new service's map under that name and makes it current.
     */
    private void startCacheService(String currentFile) {
        if (null != service) cacheController.destroy();
        cacheController = Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START")).create();
        service = cacheController.get();
        if (null != currentFile) {
            AudioCacheService.putCacheMap(currentFile, service.cacheMap);
            service.setCurrentFile(currentFile, false);
        }
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // Booleans and strings are the only extra types handled; anything else fails the String
        // cast.
        if (value instanceof Boolean) intent.putExtra(PREFIX + "extra." + extra, (boolean) value);
        else intent.putExtra(PREFIX + "extra." + extra, (String) value);
        cacheController.withIntent(intent).startCommand(0, 1);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the next service the app started, as Android would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) throws InterruptedException {
        // Robolectric records started services without running them. This waits for one, checks
        // its class and runs it with the recorded intent.
        waitFor(() -> null != shadowOf(app).peekNextStartedService());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper so posted work and
        // broadcasts run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the app's AudioCache broadcast of that name and takes it. */
    private String await(String name) throws InterruptedException {
        // A one-slot array carries the match out of the lambda, which cannot assign a local.
        Intent[] found = new Intent[1];
        waitFor(() -> received.stream().filter(i -> i.getAction().endsWith("." + name)).findFirst()
                .map(i -> found[0] = i).isPresent());
        // Removed so that a second await of the same name finds the next broadcast.
        received.remove(found[0]);
        String uri = found[0].getStringExtra(PREFIX + "extra.FROM_URI");
        // Download broadcasts name a URI, while save and load broadcasts name a file.
        return null != uri ? uri : found[0].getStringExtra(PREFIX + "extra.FILENAME");
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        try (InputStream in = app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadStoresBothUrlsMarksThemCachedAndSavesWhenTheLastEnds() throws Exception {
        startCacheService("cache.json");
        // A set, because the two downloads may finish in either order.
        Set<String> uris = Set.of(url("/one.mp3"), url("/two.mp3"));
        for (String uri : uris) command("DOWNLOAD", "FROM_URI", uri);
        // One FileDownloader is started per download command.
        run(FileDownloader.class);
        run(FileDownloader.class);
        Set<String> downloading = new HashSet<>(), downloaded = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            downloading.add(await("DOWNLOADING"));
            downloaded.add(await("DOWNLOADED"));
        }
        assertEquals(uris, downloading);
        assertEquals(uris, downloaded);
        for (String uri : uris) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertEquals(new File(service.getCacheDirectory()), new File(service.getFilePath(uri)).getParentFile());
            assertEquals(uri.substring(uri.lastIndexOf('/')), Files.readString(new File(service.getFilePath(uri)).toPath()));
        }
        // Once both downloads end, the service has left the foreground and started the saver.
        assertTrue(shadowOf(service).isForegroundStopped());
        run(AudioCacheSaver.class);
        assertEquals("cache.json", await("SAVED"));
        assertTrue(readCacheFile("cache.json").isCached(url("/one.mp3")));
        // A repeat download of a cached URI is answered at once with ALREADY_IN_CACHE and starts
        // no service.
        command("DOWNLOAD", "FROM_URI", url("/one.mp3"));
        assertEquals(url("/one.mp3"), await("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrMissingDownloadAnswersErrorAndLeavesNoFile() throws Exception {
        startCacheService("cache.json");
        // missing.mp3 gets a 404 and page.html a text/html body. Each ends as an ERROR item with
        // no file at its path.
        String[] uris = {url("/missing.mp3"), url("/page.html")};
        for (String uri : uris) command("DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        run(FileDownloader.class);
        await("ERROR");
        await("ERROR");
        for (String uri : uris) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri) || new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderStoppedMidDownloadAnswersCancelledAndLeavesNoPartialFile() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // Sends the first 2048 of 4096 bytes, then holds the connection until the latch opens or 5
        // seconds pass.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[2048]);
            exchange.getResponseBody().flush();
            try {
                stopped.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[2048]);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        startCacheService("cache.json");
        String uri = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        File file = new File(service.getFilePath(uri));
        // Waiting for partial data first makes the destroy land mid-download. The server is
        // released afterwards, and the test expects CANCELLED and the partial file removed.
        waitFor(() -> file.length() > 0);
        downloader.destroy();
        stopped.countDown();
        waitFor(() -> CacheItem.Status.CANCELLED == service.getItem(uri).status);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackIntoFreshService() throws Exception {
        startCacheService("cache.json");
        String uri = "http://example.com/a.mp3";
        service.cacheMap.setFileName(uri, "a.mp3");
        service.setProgressAndStatus(uri, 100, CacheItem.Status.DOWNLOADED);
        service.setItemCached(uri, true);
        command("SAVE_CACHE", "FILENAME", "cache.json");
        run(AudioCacheSaver.class);
        assertEquals("cache.json", await("SAVED"));
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
        // Loaded once through setCurrentFile and once by LOAD_CACHE, while no file is current.
        for (boolean byIntent : new boolean[] {false, true}) {
            // Each round starts from a destroyed service, no recorded starts and an empty map
            // registry, so the data can come only from cache.json.
            cacheController.destroy();
            shadowOf(app).clearStartedServices();
            clearCacheMaps();
            startCacheService(null);
            if (byIntent) command("LOAD_CACHE", "FILENAME", "cache.json");
            else service.setCurrentFile("cache.json", false);
            run(AudioCacheLoader.class);
            assertEquals("cache.json", await("LOADED"));
            assertEquals("cache.json", service.currentFileName);
            assertTrue(service.isCached(uri));
            assertEquals("a.mp3", service.getItemFileName(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertEquals(100, service.getItem(uri).progress);
        }
    }

    @Test
    public void loadOfMissingOrUnreadableCacheFileAnswersError() throws Exception {
        startCacheService(null);
        // Truncated JSON, which cannot be read as a cache file.
        try (OutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("{\"http://example.com/a.mp3\": 1".getBytes(UTF_8));
        }
        for (String name : new String[] {"missing.json", "corrupt.json"}) {
            command("LOAD_CACHE", "FILENAME", name);
            run(AudioCacheLoader.class);
            await("ERROR");
            // A failed load registers no map under that name.
            assertNull(AudioCacheService.getCacheMap(name));
        }
    }

    @Test
    public void mergeAndDeleteLoadFoldsFileIntoLiveCacheAndDeletesIt() throws Exception {
        startCacheService("cache.json");
        service.setItemCached("http://example.com/live.mp3", true);
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setCached("http://example.com/old.mp3", true);
        try (OutputStream out = app.openFileOutput("old.json", 0)) {
            old.write(out);
        }
        // The loader is started directly with MERGE_AND_DELETE, not through a cache command.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.json")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        assertEquals("old.json", await("LOADED"));
        assertTrue(service.isCached("http://example.com/old.mp3") && service.isCached("http://example.com/live.mp3"));
        // Entries of old.json are folded into the live map, which stays registered under
        // cache.json, while old.json gets no map of its own.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache.json"));
        assertNull(AudioCacheService.getCacheMap("old.json"));
        // The file is removed asynchronously, hence the wait.
        waitFor(() -> !app.getFileStreamPath("old.json").exists());
    }

    @Test
    public void downloadForCacheFileNoLongerCurrentIsRecordedByUpdater() throws Exception {
        startCacheService("first.json");
        String uri = url("/late.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The current file switches to second.json before the downloader runs.
        AudioCacheService.putCacheMap("second.json", new AudioCacheMap(1024, null));
        service.setCurrentFile("second.json", false);
        run(FileDownloader.class);
        // With first.json no longer current, an AudioCacheUpdater is started to record the result
        // in that file.
        run(AudioCacheUpdater.class);
        assertEquals(uri, await("DOWNLOADED"));
        AudioCacheMap first = readCacheFile("first.json");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertTrue(new File(first.getFilePath(uri)).exists());
        // The live map, now that of second.json, never gets the item.
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
