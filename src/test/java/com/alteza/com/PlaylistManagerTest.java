/*
 * Drives PlaylistManager directly under Robolectric by calling onHandleIntent and then idling, so
 * that the broadcasts it sends land in a recorded list that the tests search by name. Each test
 * starts from AppRunner.reset and a freshly set-up service. The tests cover loading with its
 * FRESH, STALE, NOT_FOUND and ERROR_LOADING outcomes, and expanding a playlist from resource
 * arrays, then saving and reloading it. They also cover a failed save, cancellation, and the
 * status queries. The current playlist is static and shared with AudioService, so tests set it
 * explicitly before any action that builds on it.
 */
package com.alteza.com;

import static com.alteza.com.AppRunner.app;
import static com.alteza.com.AppRunner.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private PlaylistManager manager;
    /**
     * AppRunner.record fills this list as broadcasts arrive; one test clears it so that it counts
     * only what a later call sends.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the service is created, so state left by an earlier test does not
        // carry into this one.
        AppRunner.reset();
        manager = Robolectric.setupService(PlaylistManager.class);
        broadcasts = AppRunner.record();
    }

    /**
     * Runs the work on the test thread instead of through startService, then idles so that any
     * broadcasts it sent reach the recorder before the assertions.
     */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        AppRunner.idle();
    }

    /**
     * Builds an explicit intent for PlaylistManager; the cancel and bare-expand cases pass a null
     * filename.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(action, null, app(), PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    /**
     * Writes a one-track playlist with id id9 and subtitle Sub to app storage; the load test
     * checks exactly these fields after reading it back.
     */
    private static void save(String filename) throws Exception {
        Playlist playlist = new Playlist("id9", "name9", "Title", null, "Sub", null);
        playlist.tracks.add(new AudioItem("http://localhost/a.wav", "A", "first", "audio/wav"));
        new Playlist.PlaylistLoader(playlist).save(app(), filename);
    }

    /**
     * A saved playlist loads FRESH and becomes current; an old one is STALE, none NOT_FOUND.
     */
    @Test
    public void loadsASavedPlaylist() throws Exception {
        save("p9");
        handle(PlaylistManager.createLoadIntent(app(), "p9"));

        assertEquals("id9", last(broadcasts, "PLAYLIST_LOADED").getStringExtra(
                PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Sub", current.subtitle);
        assertEquals("A", current.tracks.get(0).title);
        // Loading must also hand the very same object to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH,
                PlaylistManager.getStatus(manager));

        // Sleeping 5 ms makes the file at least 5 ms old, which exceeds the 1 ms max age passed
        // next, so the same file now counts as STALE.
        Thread.sleep(5);
        handle(intent(PlaylistManager.ACTION_LOAD, "p9").putExtra(
                PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(last(broadcasts, "PLAYLIST_NOT_LOADED")));

        handle(PlaylistManager.createLoadIntent(app(), "none"));
        assertEquals("NOT_FOUND", status(last(broadcasts, "PLAYLIST_NOT_LOADED")));

        // A file that exists but holds plain text separates ERROR_LOADING from NOT_FOUND.
        try (java.io.OutputStream out = app().openFileOutput("p9-text", 0)) {
            out.write("not a playlist".getBytes());
        }
        handle(PlaylistManager.createLoadIntent(app(), "p9-text"));
        assertEquals("ERROR_LOADING", status(last(broadcasts, "PLAYLIST_NOT_LOADED")));
    }

    /**
     * EXPAND makes the tracks from the app's arrays and saves them, and the file loads back.
     */
    @Test
    public void expandsFromTheAppsArraysAndSaves() throws Exception {
        // EXPAND builds on the current playlist; its title Base is what the reloaded file must
        // still carry.
        PlaylistManager.setCurrentPlaylist(
                new Playlist("base", "base", "Base", null, null, null));
        // The four arrays are read by index, so each needs at least as many entries as
        // playlist_files; the loop below compares element i of each array with the url, title,
        // description and type of track i.
        handle(intent(PlaylistManager.ACTION_EXPAND, "p10")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertNotNull(last(broadcasts, "PLAYLIST_EXPANDED"));
        assertNotNull(last(broadcasts, "PLAYLIST_SAVED"));
        Resources res = app().getResources();
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = res.getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            assertArrayEquals(new String[]{files[i], res.getStringArray(R.array.playlist_titles)[i],
                    res.getStringArray(R.array.playlist_descriptions)[i],
                    res.getStringArray(R.array.playlist_track_types)[i]},
                    new String[]{track.url, track.title, track.description, track.type});
        }

        handle(PlaylistManager.createLoadIntent(app(), "p10"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Base", loaded.title);
        // Index 2 requires playlist_files to hold at least three entries.
        assertEquals(files[2], loaded.tracks.get(2).url);
    }

    /**
     * SAVE without a playlist is an error, a CANCEL stops the load, and the stored status
     * answers the queries.
     */
    @Test
    public void savesCancelsAndKeepsItsStatus() throws Exception {
        // With no current playlist, SAVE reports ERROR_SAVING, and the status left behind must not
        // count as saving or expanding.
        PlaylistManager.setCurrentPlaylist(null);
        handle(intent(PlaylistManager.ACTION_SAVE, "p11"));
        assertEquals("ERROR_SAVING", status(last(broadcasts, "ERROR")));
        assertFalse(PlaylistManager.isSavingOrExpanding(manager));

        save("p11");
        // The cancel arrives through onStartCommand while the following load goes through handle;
        // that load then reports CANCELLED_LOADING instead of PLAYLIST_LOADED, and the status
        // stays stored.
        manager.onStartCommand(intent(PlaylistManager.ACTION_CANCEL, null), 0, 1);
        handle(PlaylistManager.createLoadIntent(app(), "p11"));
        assertEquals("CANCELLED_LOADING", status(last(broadcasts, "ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                PlaylistManager.getStatus(manager));
        // An expand after the cancel reports the cancel once.
        PlaylistManager.setCurrentPlaylist(
                new Playlist("base", "base", "Base", null, null, null));
        // Clearing the list first lets the size check prove that the expand sends exactly one
        // broadcast, carrying the earlier cancel instead of an expansion.
        broadcasts.clear();
        handle(intent(PlaylistManager.ACTION_EXPAND, null));
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));

        // Writing STATUS straight into the preferences file lets the query methods be checked
        // without running an expand; all three must treat EXPANDING as a match.
        app().getSharedPreferences("com.alteza.com.Audioplayer_1605162647_d2dabc7e02.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(manager));
        assertTrue(PlaylistManager.isLoadingOrExpanding(manager));
        assertTrue(PlaylistManager.isSavingOrExpanding(manager));
    }
}
