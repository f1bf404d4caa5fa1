/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each result
 * by local broadcast. Each step writes a status to private SharedPreferences, which the static
 * helpers read back for other components. LOAD reads a file through a PlaylistLoader and checks
 * its age. EXPAND builds a playlist from the static current playlist plus string-array resources
 * whose ids come as extras, and can save the result. SAVE writes the current playlist. A CANCEL
 * request is handled on the main thread in onStartCommand, which sets a flag and cancels the
 * active loader or expander; the worker checks these after each long step.
 */
package com.alteza.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read when building broadcasts; setStatus also copies it
     * into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance of the service; successful load and expand broadcasts replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so within this instance every later LOAD or EXPAND reports itself
     * cancelled.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here so it exists before onHandleIntent sends its first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader field holds the saving loader from savePlaylist, so a save
        // under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL acts at once instead
        // of waiting behind queued work; the intent is still queued by the superclass and later
        // reaches the empty CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is 86,400,000 ms, one day; createLoadIntent passes
            // 0, which accepts any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 24 * 60 * 60);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after the load returns, so a cancellation discards even a successful result;
            // an expander left from an earlier EXPAND also counts.
            if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers stale, missing and failed files; the NOT_LOADED broadcast
            // carries the status that tells them apart.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Read once, so the base stays the same even if the shared field is replaced during
            // the expansion.
            final Playlist basePlaylist = currentPlaylist;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String basePlaylistId = basePlaylist.id;

            final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean doSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (!cancelled && basePlaylist != null) {
                Resources res = this.getResources();

                if (res != null) {
                    // Kept in the field so that onStartCommand and onDestroy can cancel it while
                    // it builds.
                    expander = new Playlist.PlaylistExpander(
                            basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        String[] trackFiles = res.getStringArray(filesResId);
                        String[] trackTitles = res
                                .getStringArray(titlesResId);
                        String[] trackDescriptions = res
                                .getStringArray(descriptionResId);
                        String[] trackTypes = res
                                .getStringArray(trackTypeResId);

                        expander.title = basePlaylist.title;
                        expander.description = basePlaylist.description;
                        expander.subtitle = basePlaylist.subtitle;
                        expander.artwork = basePlaylist.artwork;
                        playlist = expander
                                .addTracks(trackFiles, trackTitles, trackDescriptions,
                                        trackTypes).build();
                    }
                }
            }

            // A cancellation during the build discards the built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the base playlist, before the broadcast below replaces
                // currentPlaylist with the expanded one; only then does the save run.
                AudioService.onPlaylistExpanded(basePlaylist);

                broadcastPlaylistExpanded(playlist);

                if (doSave)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough;
     * otherwise it sets STALE, ERROR_LOADING or NOT_FOUND, or leaves LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading. Example: a timestamp 1000 ms before now with the one-day
                // default is fresh, while a timestamp after now gives a negative age, which counts
                // as stale unless maxAge is non-positive.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long age = now - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, which is why onDestroy skips cancelling it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference write uses commit, which writes synchronously, so getStatus sees the new
        // value as soon as this returns.
        saveStatus(Keys.STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service can use it;
     * with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(Keys.STATUS)) {
                String s = prefs.getString(Keys.STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.alteza.com.Audioplayer_1605162647_d2dabc7e02.PlaylistManager.";
    }

    private static final String PREFERENCES_NAME = "com.alteza.com.Audioplayer_1605162647_d2dabc7e02.PlaylistManager";

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alteza.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.alteza.com.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alteza.com.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alteza.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alteza.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.alteza.com.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alteza.com.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.alteza.com.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.alteza.com.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    private class Keys {
        static final String STATUS = "STATUS";
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed or was cancelled; filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the shared playlist before the broadcast, as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
