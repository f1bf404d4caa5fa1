/*
 * Tests AudioCacheMap on its own, with no service running. The tests cover eviction past a
 * capacity with its listener, naming new files in the map's directory, saving to and loading from
 * named app files under a CancelSignal, and merging. Each test builds its own maps. A save is
 * checked by loading the same name into a fresh map, so only what reached the file can pass.
 * Robolectric's app() is the context whose files those names refer to.
 */
package com.alteza.com;

import static com.alteza.com.AppRunner.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Past capacity the least recently used item goes, its cached file deleted and reported.
     */
    @Test
    public void evictsTheLeastRecentlyUsedItem() throws Exception {
        // The listener fills this list later, not during setStatus, which is why the test waits at
        // the await below before reading it.
        final List<String> reported = new ArrayList<>();
        // With capacity 2, "a" and "b" fill the map, so adding "c" as a third item must evict one
        // of them.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) ->
                reported.add(key + " " + path + " " + deleted));
        // An empty real file under the map's directory gives the eviction something to delete, so
        // the reported flag can be true and the file's absence can be checked.
        File file = new File(map.getDirectory(), "b.wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setStatus("a", CacheItem.Status.READY);
        map.setItemPath("b", file.getPath());
        map.setCached("b", true);
        // Touching "a" makes "b" the least recently used item even though "b" was added later: the
        // use order goes from a, b to b, a, so adding "c" evicts "b".
        map.getItem("a");

        map.setStatus("c", CacheItem.Status.QUEUED);
        // Eviction is reported asynchronously; await idles the main looper for up to 5 s until the
        // listener has run.
        AppRunner.await(() -> !reported.isEmpty());

        assertEquals("b " + file.getPath() + " true", reported.get(0));
        assertFalse(file.exists());
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
    }

    /**
     * A new file name takes neither an existing file's name nor another item's.
     */
    @Test
    public void createsUniqueFileNames() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        File taken = new File(map.getDirectory(), "song.wav");
        taken.getParentFile().mkdirs();
        // Occupying "song.wav" on disk forces the first name to be de-duplicated.
        new FileOutputStream(taken).close();

        // The expected "song_1.wav" shows that the name comes from the path's last segment with
        // the query dropped, and that "_1" goes before the extension because song.wav exists.
        String first = map.createFileName("http://one/song.wav?x=1");
        // Recording the name against an item means the second url must avoid it too, even though
        // no song_1.wav exists on disk.
        map.setFileName("http://one/song.wav?x=1", first);
        // A different host with the same file name, so only the de-duplication keeps it apart from
        // the first name.
        String second = map.createFileName("http://two/song.wav");

        assertEquals("song_1.wav", first);
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".wav"));
    }

    /**
     * Cancelled, a save leaves the file as it was and a load reads nothing; a missing file throws.
     */
    @Test
    public void stopsWhenCancelled() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("kept", CacheItem.Status.READY);
        // This save uses a live signal, so the file holds "kept" only.
        map.save(app(), "cancelled", new CancelSignal());
        // "new" is added after that save and could reach the file only through the cancelled save
        // below.
        map.setStatus("new", CacheItem.Status.READY);
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();

        map.save(app(), "cancelled", cancelled);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app(), "cancelled", new CancelSignal());
        AudioCacheMap notLoaded = new AudioCacheMap();
        // A fresh map loaded with the cancelled signal must stay empty even though the file holds
        // "kept".
        notLoaded.load(app(), "cancelled", cancelled);

        assertTrue(loaded.contains("kept"));
        assertFalse(loaded.contains("new"));
        assertFalse(notLoaded.contains("kept"));
        try {
            // A name with no file behind it throws FileNotFoundException rather than giving an
            // empty map.
            loaded.load(app(), "no-such-file", new CancelSignal());
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the loader reports FILE_NOT_FOUND
        }
    }

    /**
     * Every field round-trips through a save; merging keeps both maps' keys, other's item winning.
     */
    @Test
    public void savesEveryFieldAndMergesOthersItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Status, progress, file name and cached flag are each set to a non-default value, so each
        // one's round trip is checked.
        map.setProgressAndStatus("both", 30, CacheItem.Status.DOWNLOADING);
        map.setFileName("both", "both.wav");
        map.setCached("both", true);
        map.setStatus("mine", CacheItem.Status.READY);
        map.save(app(), "fields", new CancelSignal());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app(), "fields", new CancelSignal());
        CacheItem item = loaded.getItem("both");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(30, item.progress);
        assertEquals("both.wav", item.fileName);
        assertTrue(item.cached);

        AudioCacheMap other = new AudioCacheMap();
        // "both" is in both maps with different statuses, so the merged status shows which side
        // wins.
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        other.setStatus("theirs", CacheItem.Status.READY);
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
        assertTrue(map.contains("mine"));
        assertTrue(map.contains("theirs"));
    }
}
