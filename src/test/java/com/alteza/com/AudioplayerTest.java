/*
 * Launches the Audioplayer activity against a real AudioCacheService created by Robolectric. The
 * app's bindService is told to hand back that service's binder, so the activity talks to the same
 * instance the test inspects. A local HttpServer answers every request with an empty body, typed
 * audio/wav for .wav paths and text/plain otherwise; TrackInfo.isAudio reads that type when
 * showing track details. The last tests measure ColumnGridLayoutManager's span count at two screen
 * widths.
 */
package com.alteza.com;

import static com.alteza.com.AppRunner.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private AudioCacheService cacheService;
    private Audioplayer audioplayer;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        AppRunner.reset();
        cacheService = Robolectric.setupService(AudioCacheService.class);
        // Without this mapping, the activity's bind to AudioCacheService would not reach
        // cacheService.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
        audioplayer = Robolectric.setupActivity(Audioplayer.class);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().endsWith(".wav");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/wav" : "text/plain");
            // A length of -1 sends no body; TrackInfoLoader's HEAD request needs only the status
            // and headers.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Launched, the screen lists the tracks of the app's own playlist. Run alone with the
     * stubs/ server up, it is the app's start (see the README).
     */
    @Test
    public void listsThePlaylistsTracks() throws Exception {
        // Delivers the cache and playlist work the launch started, so the grid is filled before it
        // is read.
        AppRunner.runStartedServices(cacheService);

        RecyclerView grid = audioplayer.findViewById(R.id.track_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText()
                    .toString());
        }
        System.out.println("Audioplayer lists: " + titles);
        // Compared in order against the titles resource, one title per grid child.
        assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.playlist_titles)),
                titles);
        assertSame(cacheService.cache, AudioCacheService.findCache(Audioplayer.CACHE_FILE));
        assertTrue(app().getFileStreamPath(Audioplayer.PLAYLIST_FILE).exists());

        // A long press asks the cache to download the track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted just before the long press; only queueing is checked. FileDownloader
        // is recorded as started but is not run.
        assertTrue(grid.getChildAt(0).performLongClick());
        String url = app().getResources().getStringArray(R.array.playlist_files)[0];
        assertEquals(CacheItem.Status.QUEUED, cacheService.getItem(url).status);
        assertEquals(FileDownloader.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * showTrackDetails first shows a progress dialog, then fetches headers on trackInfoLoader's
     * thread. The join waits up to 5 s for that thread, and idling delivers what it posted to the
     * main thread, so the latest alert dialog is the result.
     */
    private AlertDialog details(String url) throws Exception {
        audioplayer.showTrackDetails(new AudioItem(url, "Title", null, null));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        audioplayer.trackInfoLoader.join(5000);
        AppRunner.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * An audio track shows its tags, other content its title and url, and a server that
     * can't be reached a toast.
     */
    @Test
    public void showsATracksDetails() throws Exception {
        String track = base + "tagged.wav";
        // Robolectric's retriever metadata is keyed by the track's url, so only this url reports
        // tags.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        AlertDialog dialog = details(track);
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: Artist\nAlbum: Album\nGenre: Genre\n" + track,
                shadowOf(dialog).getMessage().toString());

        // text/plain is not audio, so no tags are read and each tag prints empty, followed by the
        // url.
        String page = base + "notes.txt";
        assertEquals("Artist: \nAlbum: \nGenre: \n" + page,
                shadowOf(details(page)).getMessage().toString());
        // Audio with no metadata registered gives the same empty tags.
        String untagged = base + "untagged.wav";
        assertEquals("Artist: \nAlbum: \nGenre: \n" + untagged,
                shadowOf(details(untagged)).getMessage().toString());

        // With the server stopped, the HEAD request fails, TrackInfoLoader reports
        // STATUS_UNREACHABLE and passes null, and the activity shows the toast and keeps the
        // message.
        server.stop(0);
        details(base + "gone.wav");
        assertEquals(app().getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(audioplayer.errorMessage);
    }

    /**
     * Builds a grid with a minimum of 3 columns in a plain activity at the given width, in pixels
     * at mdpi, and returns the column count after layout.
     */
    private static int spanCountAtWidth(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        AppRunner.idle();
        // Detached and attached again, the grid keeps its count.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        AppRunner.idle();
        return manager.getSpanCount();
    }

    /**
     * On a wide screen of 1200 px the 2000 px grid takes the columns nearest to 400 px, the
     * example of computeSpanCount's comment.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void addsColumnsOnAWideScreen() {
        // 2000 px divided into columns nearest 400 px gives 2000 / 400 = 5.
        assertEquals(5, spanCountAtWidth(2000));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void keepsTheMinimumColumnsOnANarrowScreen() {
        // On a 400 dp screen the same grid keeps its minimum of 3.
        assertEquals(3, spanCountAtWidth(2000));
    }
}
