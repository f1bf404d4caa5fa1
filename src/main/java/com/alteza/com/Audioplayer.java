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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player's screen: a grid of the current playlist's tracks. A tap shows a track's details, a
 * long press downloads it into the cache.
 */
public class Audioplayer extends Activity {

    static final String CACHE_FILE = "audio_cache";
    static final String PLAYLIST_FILE = "playlist";
    static final int MIN_COLUMNS = 2;

    private static final int DIALOG_DETAILS = 2;
    private static final int DIALOG_PROGRESS = 3;

    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String coverUrl;
    String trackUrl;
    boolean showDetails;

    /**
     * The text of dialog 2, put together from the fields above.
     */
    String detailsText = "";
    TrackInfoLoader trackInfoLoader;
    AudioCacheService cacheService;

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
        RecyclerView grid = (RecyclerView) findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the app's own arrays make it, and it is saved for the next start.
     */
    private void expandPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist(
                PLAYLIST_FILE, PLAYLIST_FILE, getString(R.string.app_name), null, null, null));
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Dialog 3 shows while the track's headers load; Audioplayer$16 takes the answer.
     */
    void showTrackDetails(AudioItem item) {
        showDialog(DIALOG_PROGRESS);
        trackInfoLoader = new TrackInfoLoader(item.url, new Audioplayer$16(this, item));
        trackInfoLoader.start();
    }

    /**
     * On the loader's thread: no answer gives the toast, an audio track its tags, any other
     * content its title and url.
     */
    static void access$2900(Audioplayer audioplayer, AudioItem item, TrackInfo info) {
        if (info == null) {
            audioplayer.runOnUiThread(new Audioplayer$19(audioplayer));
        } else if (info.isAudio()) {
            final TrackMetadata metadata = readMetadata(item.url);
            final MetadataListener listener = new Audioplayer$17(audioplayer, item);
            audioplayer.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadata(metadata);
                }
            });
        } else {
            audioplayer.runOnUiThread(new Audioplayer$18(audioplayer, item));
        }
    }

    /**
     * Null when the tags can't be read.
     */
    private static TrackMetadata readMetadata(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are already read.
            }
        }
    }

    /**
     * Puts the track's fields into the text of dialog 2.
     */
    static void access$4300(Audioplayer audioplayer) {
        audioplayer.detailsText = audioplayer.getString(R.string.track_details,
                audioplayer.artist, audioplayer.album, audioplayer.genre, audioplayer.trackUrl);
    }

    /**
     * Drops the finished loader.
     */
    static void access$4500(Audioplayer audioplayer) {
        audioplayer.trackInfoLoader = null;
    }

    /**
     * Removes the old dialog 2, so that showDialog(2) builds it with the new details.
     */
    static void access$4700(Audioplayer audioplayer) {
        audioplayer.removeDialog(DIALOG_DETAILS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackDetails(item);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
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
}
