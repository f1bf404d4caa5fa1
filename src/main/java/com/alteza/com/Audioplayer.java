/*
 * Shows the current playlist as a grid of tracks and lets the user inspect or cache one. onCreate
 * registers for the playlist manager's broadcasts, binds the cache service and asks for the saved
 * playlist. A NOT_LOADED answer starts an expand from resource arrays, while LOADED or EXPANDED
 * refills the grid from PlaylistManager's current playlist. A tap opens a progress dialog and
 * starts a TrackInfoLoader, whose answer passes through showTrackInfo. That method reads tags off
 * the main thread and posts a runnable that fills the track fields and shows the details dialog or
 * a toast. A long press hands the url to the bound cache service.
 */
package com.alteza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player's screen: a grid of the current playlist's tracks. A tap shows a track's details, a
 * long press downloads it into the cache.
 */
public class Audioplayer extends Activity {

    /**
     * Handed to the cache service as its current file once the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Used for the load in onCreate and again as EXTRA_FILENAME of the expand request, so both ask
     * for the same name.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final int MIN_COLUMNS = 2;

    /**
     * Ids shared by showDialog, removeDialog and onCreateDialog; they must differ, or
     * onCreateDialog would build the same dialog for both.
     */
    private static final int DIALOG_DETAILS = 2;
    private static final int DIALOG_PROGRESS = 3;

    String errorMessage;
    /**
     * Fields of the track last shown in details; TrackTagsListener and ShowUntaggedDetails both
     * overwrite every one of them before showDialog, so nothing carries over between tracks.
     */
    String trackTitle;
    String artist;
    String album;
    String genre;
    String coverUrl;
    String trackUrl;
    boolean showDetails;

    /**
     * The text of the details dialog, put together from the fields above.
     */
    String detailsText = "";
    /**
     * Set per tap in showTrackDetails and cleared by the two details runnables.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the long-press handler
     * checks for that.
     */
    AudioCacheService cacheService;

    /**
     * Backs the adapter; only showPlaylist changes it, and each change must be followed by
     * notifyDataSetChanged for the grid to match.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: the generic type is erased, so only the binder's class is checked at
            // run time, and a binder that is not a ServiceBinder throws ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so the else branch covers LOADED and EXPANDED
            // alike; both show whatever PlaylistManager holds as current.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Every category an intent carries must be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so the answer to that load cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous: cacheService stays null until onServiceConnected, so a long
        // press right after start returns false.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding; leaving either in place would keep this
        // activity referenced after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the app's own arrays make it, and it is saved for the next start.
     */
    private void expandPlaylist() {
        // The playlist becomes current before the expand request is queued, ahead of the EXPANDED
        // broadcast that makes the grid show PlaylistManager's current playlist.
        PlaylistManager.setCurrentPlaylist(new Playlist(
                PLAYLIST_FILE, PLAYLIST_FILE, getString(R.string.app_name), null, null, null));
        Intent intent = new Intent(
                PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        // The four arrays are passed as resource ids, not as their contents.
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the grid empty rather than showing the previous tracks.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The progress dialog shows while the track's headers load; TrackInfoListener takes the
     * answer.
     */
    void showTrackDetails(AudioItem item) {
        // Shown first; the runnable that showTrackInfo posts removes it.
        showDialog(DIALOG_PROGRESS);
        // A new loader per tap, tied to this item through its listener, so the reply is matched
        // with the track that was tapped.
        trackInfoLoader = new TrackInfoLoader(item.url, new TrackInfoListener(this, item));
        trackInfoLoader.start();
    }

    /**
     * On the loader's thread: no answer gives the toast, an audio track its tags, any other
     * content its title and url.
     */
    static void showTrackInfo(Audioplayer audioplayer, AudioItem item, TrackInfo info) {
        if (info == null) {
            audioplayer.runOnUiThread(new ShowTrackInfoError(audioplayer));
        } else if (info.isAudio()) {
            // Read here, off the main thread, because MediaMetadataRetriever fetches the url; only
            // the result goes to the UI thread.
            final TrackMetadata metadata = readMetadata(item.url);
            final MetadataListener listener = new TrackTagsListener(audioplayer, item);
            audioplayer.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadata(metadata);
                }
            });
        } else {
            audioplayer.runOnUiThread(new ShowUntaggedDetails(audioplayer, item));
        }
    }

    /**
     * Null when the tags can't be read.
     */
    private static TrackMetadata readMetadata(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload accepts a remote url; the empty map adds no request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            // extractMetadata gives null for a tag the source lacks, so any of the three fields
            // may be null.
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException such as IllegalArgumentException when the
            // source can't be opened; null makes TrackTagsListener blank the tags.
            return null;
        } finally {
            try {
                // Runs after the returned TrackMetadata is built and on the failure path alike, so
                // the retriever is released either way.
                retriever.release();
            } catch (IOException e) {
                // The tags are already read.
            }
        }
    }

    /**
     * Puts the track's fields into the text of the details dialog.
     */
    static void updateDetailsText(Audioplayer audioplayer) {
        // trackTitle is not among the arguments; onCreateDialog sets it as the dialog's title
        // instead.
        audioplayer.detailsText = audioplayer.getString(R.string.track_details,
                audioplayer.artist, audioplayer.album, audioplayer.genre, audioplayer.trackUrl);
    }

    /**
     * Drops the finished loader.
     */
    static void clearTrackInfoLoader(Audioplayer audioplayer) {
        audioplayer.trackInfoLoader = null;
    }

    /**
     * Removes the old details dialog, so that showDialog builds it with the new details.
     */
    static void removeDetailsDialog(Audioplayer audioplayer) {
        audioplayer.removeDialog(DIALOG_DETAILS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog, so the details dialog reads trackTitle and
        // detailsText only when built here; that is why both details runnables remove it before
        // showing it.
        if (id == DIALOG_DETAILS) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(detailsText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id goes to Activity's default, which returns null.
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        /**
         * bind changes it on each recycle; the click listeners read it when clicked, so they act
         * on the track now shown, not the one bound when the holder was made.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackDetails(item);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false while the service is unbound leaves the long press
                    // unconsumed; otherwise download's answer decides.
                    return cacheService != null && cacheService.download(item.url);
                }
            });
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            description.setText(item.description);
        }
    }

    /**
     * Touches no views: onTrackInfo passes the answer to showTrackInfo, which posts to the UI
     * thread, and onStatus only stores a message.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener {

        final Audioplayer audioplayer;
        final AudioItem item;


        TrackInfoListener(Audioplayer audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            Audioplayer.showTrackInfo(audioplayer, item, info);
        }

        @Override
        public final void onStatus(String message, int status)
        {
            // Only an HTTP error or an unreachable server records the message. Any other status
            // leaves errorMessage unchanged.
            if(status == TrackInfoLoader.STATUS_HTTP_ERROR
                    || status == TrackInfoLoader.STATUS_UNREACHABLE)
                audioplayer.errorMessage = message;
        }
    }

    /**
     * Run on the UI thread from the Runnable posted in showTrackInfo, with the tags read or null.
     */
    static final class TrackTagsListener implements MetadataListener {

        final Audioplayer audioplayer;
        final AudioItem item;

        TrackTagsListener(Audioplayer audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // The progress dialog is removed before the details dialog is shown with this item's
            // details.
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Audioplayer.clearTrackInfoLoader(audioplayer);
            audioplayer.trackTitle = item.title;
            // Null metadata clears artist, album and genre, so a previous track's values don't
            // carry over. coverUrl is always cleared.
            if (metadata != null) {
                audioplayer.artist = metadata.artist;
                audioplayer.album = metadata.album;
                audioplayer.genre = metadata.genre;
            } else {
                audioplayer.artist = "";
                audioplayer.album = "";
                audioplayer.genre = "";
            }
            audioplayer.coverUrl = "";
            audioplayer.trackUrl = item.url;
            Audioplayer.updateDetailsText(audioplayer);
            audioplayer.showDetails = true;
            // Removed after updateDetailsText and before showDialog, so the rebuilt dialog reads
            // the new title and text.
            Audioplayer.removeDetailsDialog(audioplayer);
            audioplayer.showDialog(DIALOG_DETAILS);
        }
    }

    /**
     * Posted for info that is not audio, so no tags are read.
     */
    static final class ShowUntaggedDetails implements Runnable {

        final Audioplayer audioplayer;
        final AudioItem item;

        ShowUntaggedDetails(Audioplayer audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * Shows the details dialog with only the item's title and url set. Artist, album, genre and
         * cover are cleared, so no values from a previous track remain.
         */
        @Override
        public final void run() {
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Audioplayer.clearTrackInfoLoader(audioplayer);
            Audioplayer.removeDetailsDialog(audioplayer);
            audioplayer.trackTitle = item.title;
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
            audioplayer.coverUrl = "";
            audioplayer.trackUrl = item.url;
            Audioplayer.updateDetailsText(audioplayer);
            audioplayer.showDetails = true;
            audioplayer.showDialog(DIALOG_DETAILS);
        }
    }

    /**
     * Posted when the loader answers with no info.
     */
    static final class ShowTrackInfoError implements Runnable {

        final Audioplayer audioplayer;

        ShowTrackInfoError(Audioplayer audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the track fields and trackInfoLoader keep their
            // previous values.
            audioplayer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
