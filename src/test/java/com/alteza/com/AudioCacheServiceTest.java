/*
 * Drives AudioCacheService the way the app does, through intents to onStartCommand and calls on
 * its API. runStartedServices delivers every service the cache starts on the test thread,
 * including the downloader, loader, saver and updater. A local HttpServer on a free port serves
 * the TRACK bytes for any path, labelled text/html for .html paths and audio/wav otherwise. Local
 * broadcasts are recorded from setUp on and looked up with last(). Saved maps are checked by
 * loading the named app file into a fresh AudioCacheMap, apart from the service's in-memory map.
 */
package com.alteza.com;

import static com.alteza.com.AppRunner.app;
import static com.alteza.com.AppRunner.await;
import static com.alteza.com.AppRunner.last;
import static com.alteza.com.AppRunner.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for every path; the downloaded file's bytes are compared with it.
     */
    private static final byte[] TRACK = "RIFF track bytes".getBytes();

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Reset before record() registers its receiver, so receivers left by earlier tests neither
        // hear nor add to this test's broadcasts.
        AppRunner.reset();
        // StorageHelper.isStorageAvailable checks for MEDIA_MOUNTED, and the cache directory lies
        // in external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // create() runs onCreate only; the tests deliver each start themselves through
        // onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = AppRunner.record();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * Sends one action with at most one extra, a String or a Boolean, or none when value is null.
     * It then runs whatever services the start queued. Any other value type fails the Boolean
     * cast.
     */
    private void start(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent("com.alteza.com.AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra("com.alteza.com.extra." + extra, (String) value);
        } else if (value != null) {
            intent.putExtra("com.alteza.com.extra." + extra, (Boolean) value);
        }
        service.onStartCommand(intent, 0, 1);
        runStartedServices(service);
    }

    /**
     * Reads the named file into a new map, showing what was saved rather than what the service
     * holds.
     */
    private static AudioCacheMap loadFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app(), filename, new CancelSignal());
        return map;
    }

    /**
     * Writes a file holding a single READY item under the given key.
     */
    private static void saveFile(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(key, CacheItem.Status.READY);
        map.save(app(), filename, new CancelSignal());
    }

    /**
     * The downloader writes the file, the map marks it cached and DOWNLOADED, the autoplay
     * intent goes out; a second download of it is already in the cache; an html page is refused.
     */
    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // Passing false names j3 as the current file without loading it; the load test passes true
        // and then sees LOADED.
        service.setCurrentFile("j3", false);
        runStartedServices(service);
        String url = base + "track.wav";
        // A test-only action, so the broadcast checked below can only come from the autoplay
        // PendingIntent.
        Intent autoplay = new Intent("com.alteza.com.test.PLAY");
        Intent download = new Intent("com.alteza.com.AudioCache.action.DOWNLOAD")
                .putExtra("com.alteza.com.extra.FROM_URI", url)
                .putExtra("com.alteza.com.extra.AUTOPLAY", true)
                .putExtra("com.alteza.com.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app(), 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        // Delivered directly rather than through start(), so the foreground notification can be
        // checked before the downloader runs.
        service.onStartCommand(download, 0, 1);
        // The download notification keeps the service in the foreground until the download ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices(service);

        File file = new File(service.getItemPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(url, last(broadcasts, "DOWNLOADED").getStringExtra(
                "com.alteza.com.extra.FROM_URI"));
        // The autoplay intent is a global broadcast, so it shows up in the app's broadcast list
        // and not among the recorded local ones.
        assertEquals(autoplay.getAction(),
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download saved the map.
        assertTrue(loadFile("j3").isCached(url));

        // The url is already cached, so the answer is ALREADY_IN_CACHE and the service leaves the
        // foreground without downloading again.
        start("DOWNLOAD", "FROM_URI", url);
        assertNotNull(last(broadcasts, "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = base + "page.html";
        // The request is accepted (true) when queued. The refusal shows only after the downloader
        // fetches the page and gets the text/html content type.
        assertTrue(service.download(page));
        runStartedServices(service);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertNotNull(last(broadcasts, "ERROR"));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    /**
     * Deleting a cached track removes its file and reports it.
     */
    @Test
    public void deletesACachedTrack() throws Exception {
        String key = base + "old.wav";
        File file = new File(service.getCacheDirectory(), "old.wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // The path is set on the map directly, and the flag is set through the service, so the
        // item looks like a finished download.
        service.cache.setItemPath(key, file.getPath());
        service.setItemFlag(key, true);

        start("DELETE", "FROM_URI", key);
        // The delete finishes away from the start call, so the test waits for DELETED before
        // checking the file.
        await(() -> last(broadcasts, "DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(file.getPath(), last(broadcasts, "DELETED").getStringExtra(
                "com.alteza.com.extra.TO_PATH"));

        // A delete that ends after the service is destroyed still updates the map.
        String late = base + "late.wav";
        File lateFile = new File(service.getCacheDirectory(), "late.wav");
        new FileOutputStream(lateFile).close();
        // The map is held before onDestroy, so the late delete's result can still be read from it
        // after the service is gone.
        AudioCacheMap map = service.cache;
        map.setItemPath(late, lateFile.getPath());
        map.setCached(late, true);
        assertTrue(service.delete(late));
        service.onDestroy();
        await(() -> !map.isCached(late));
        assertFalse(lateFile.exists());
    }

    /**
     * SAVE_CACHE writes the map through AudioCacheSaver; ONLY_IF_CHANGED skips an unchanged
     * map.
     */
    @Test
    public void savesTheMap() throws Exception {
        service.setCurrentFile("j5", false);
        runStartedServices(service);
        service.setItemState("k", CacheItem.Status.READY);

        // A null value sends no FILENAME extra; the SAVED broadcast names j5, which shows the save
        // fell back to the current file.
        start("SAVE_CACHE", "FILENAME", null);

        assertEquals("j5", last(broadcasts, "SAVED").getStringExtra("com.alteza.com.extra.FILENAME"));
        assertTrue(loadFile("j5").contains("k"));

        // Cleared so that a missing SAVED reflects only this start, which follows the save above
        // with nothing changed.
        broadcasts.clear();
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(last(broadcasts, "SAVED"));

        // Destroyed while it saves, as a cancel does, the saver leaves the file as it was.
        service.setItemState("unsaved", CacheItem.Status.READY);
        // The saver is built and called directly with j5 as the file to save. Its
        // getFileStreamPath override destroys it during the save.
        Robolectric.buildService(DestroyedSaver.class).create().get().onHandleIntent(
                new Intent().putExtra("com.alteza.com.extra.FILENAME", "j5"));
        assertFalse(loadFile("j5").contains("unsaved"));
    }

    /**
     * The current file's map is loaded through AudioCacheLoader; a missing file is an error;
     * MERGE_AND_DELETE folds another file into the current map and deletes that file.
     */
    @Test
    public void loadsTheCurrentFileAndMergesAnother() throws Exception {
        saveFile("j6", "saved");
        // True loads j6 through AudioCacheLoader, which runs only at runStartedServices below, so
        // the next change lands before the load ends.
        service.setCurrentFile("j6", true);
        // Changed before the load ends: the loaded map takes it in.
        service.setItemState("unsaved", CacheItem.Status.READY);
        runStartedServices(service);

        assertEquals("j6", last(broadcasts, "LOADED").getStringExtra("com.alteza.com.extra.FILENAME"));
        assertTrue(service.hasItem("saved"));
        assertTrue(service.hasItem("unsaved"));
        // The service's map is the very object findCache returns for j6, not a copy.
        assertSame(service.cache, AudioCacheService.findCache("j6"));

        // As in AudioCacheMapTest, loading a missing file throws, and the service turns that into
        // an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "j6-missing");
        assertNotNull(last(broadcasts, "ERROR"));

        saveFile("j6-other", "other");
        Intent merge = new Intent("com.alteza.com.AudioCache.action.LOAD_CACHE")
                .putExtra("com.alteza.com.extra.FILENAME", "j6-other")
                .putExtra("com.alteza.com.extra.MERGE_AND_DELETE", true);
        service.onStartCommand(merge, 0, 1);
        runStartedServices(service);
        // The merged file's deletion can finish after the started services have run, so the test
        // waits for the file to disappear.
        await(() -> !app().getFileStreamPath("j6-other").exists());

        assertTrue(service.hasItem("other"));
        assertTrue(service.hasItem("saved"));
        // Merging keeps j6 as the current map's file and the same map object, now holding
        // j6-other's item as well.
        assertSame(service.cache, AudioCacheService.findCache("j6"));

        // Loading another file makes it the current one.
        saveFile("j6-next", "next");
        start("LOAD_CACHE", "FILENAME", "j6-next");
        assertEquals("j6-next", last(broadcasts, "LOADED").getStringExtra("com.alteza.com.extra.FILENAME"));
        assertEquals("j6-next", service.currentFileName);
        assertTrue(service.hasItem("next"));
    }

    /**
     * A download that finishes after the current file changed is recorded in its own file by
     * AudioCacheUpdater.
     */
    @Test
    public void recordsADownloadInTheFileItBelongsTo() throws Exception {
        service.setCurrentFile("j7", false);
        String url = base + "other.wav";
        // The download is queued while j7 is current, so the item belongs to j7.
        assertTrue(service.download(url));
        // The file changes before the downloader has run.
        service.setCurrentFile("j7-next", false);
        runStartedServices(service);

        AudioCacheMap saved = loadFile("j7");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertTrue(new File(saved.getPath(url)).exists());
        assertNotNull(last(broadcasts, "DOWNLOADED"));
        assertFalse(service.hasItem(url));

        // Destroyed while it loads or saves, as a cancel does, the updater leaves the file as it
        // was.
        saveFile("j7-kept", "kept");
        // Runs twice: once destroyed during the updater's load and once during its save. Either
        // way j7-kept must keep "kept" and gain no "late".
        updateWhileDestroyed(true);
        updateWhileDestroyed(false);
        AudioCacheMap kept = loadFile("j7-kept");
        assertTrue(kept.contains("kept"));
        assertFalse(kept.contains("late"));
    }

    /**
     * whileLoading chooses which hook calls onDestroy: openFileInput, used to read the file, or
     * getFileStreamPath, used for the save.
     */
    private static void updateWhileDestroyed(boolean whileLoading) throws Exception {
        DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class).create().get();
        updater.whileLoading = whileLoading;
        // SET_DOWNLOADED asks the updater to mark key "late" downloaded at the given path in the
        // named file.
        updater.onHandleIntent(new Intent("com.alteza.com.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra("com.alteza.com.extra.AUDIO_CACHE_FILENAME", "j7-kept")
                .putExtra("com.alteza.com.extra.KEY", "late")
                .putExtra("com.alteza.com.extra.PATH", "/late.wav"));
    }

    /**
     * A saver destroyed while its save runs, as a cancel does.
     */
    public static class DestroyedSaver extends AudioCacheSaver {
        /**
         * Any request the saver makes for a file's path first destroys the saver, then still
         * returns the real path, so the save continues after destruction.
         */
        @Override
        public File getFileStreamPath(String name) {
            onDestroy();
            return super.getFileStreamPath(name);
        }
    }

    /**
     * An updater destroyed while its load or its save runs, as a cancel does.
     */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        boolean whileLoading;

        /**
         * The file read goes through openFileInput, so destroying here puts onDestroy inside the
         * load.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (whileLoading) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public File getFileStreamPath(String name) {
            if (!whileLoading) {
                onDestroy();
            }
            return super.getFileStreamPath(name);
        }
    }

    /**
     * A bound caller gets the service and its answers come from the map; a status change is
     * broadcast.
     */
    @Test
    public void answersABoundCaller() throws Exception {
        // onBind returns a ServiceBinder whose getService is the service itself, used here through
        // its AudioCacheApi interface.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app(), AudioCacheService.class))).getService();
        String key = base + "bound.wav";

        api.setItemProgressState(key, 40, CacheItem.Status.DOWNLOADING);
        api.setItemFlag(key, true);
        // No API setter for the file name is used, so the map is set directly; getItemPath then
        // builds the path from that name.
        service.cache.setFileName(key, "bound.wav");
        // The status change is a local broadcast delivered through the main looper, so it is
        // recorded only after idling.
        AppRunner.idle();

        assertTrue(api.hasItem(key));
        assertTrue(api.isCached(key));
        assertEquals(40, api.getItem(key).progress);
        assertEquals("bound.wav", api.getItemFileName(key));
        // An item's path is the cache directory joined with its file name.
        assertEquals(new File(api.getCacheDirectory(), "bound.wav").getPath(), api.getItemPath(key));
        Intent change = last(broadcasts, "STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.alteza.com.extra.STATUS"));
        assertEquals(key, change.getStringExtra("com.alteza.com.extra.FILE"));
    }
}
