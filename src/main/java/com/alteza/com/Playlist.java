package com.alteza.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks. It is saved as one JSON object in the app's files folder; a null
 * field is saved as a missing key and read back as null.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Takes the playlist that the loader has loaded. The loader's state must be DONE.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.name, loader.playlist.title,
                loader.playlist.description, loader.playlist.subtitle, loader.playlist.artwork);
        tracks.addAll(loader.playlist.tracks);
    }

    Playlist(String id, String name, String title, String description, String subtitle,
            String artwork) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.artwork = artwork;
    }

    static class PlaylistLoader {

        enum LoaderState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * The manager sets CANCELLED from another thread by writing this field, so the loader
         * changes it only by compareAndSet, which never overwrites CANCELLED.
         */
        volatile LoaderState state = LoaderState.PENDING;

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class,
                        "state");

        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * The playlist to save, or the one loaded.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Content that is not a saved playlist sets FAILED instead of throwing. A load cancelled
         * before it starts reads nothing.
         */
        void load(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
                return;

            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                text = out.toString("UTF-8");
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }

            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "name"),
                        getString(json, "title"), getString(json, "description"),
                        getString(json, "subtitle"), getString(json, "artwork"));
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(getString(item, "url"),
                            getString(item, "title"), getString(item, "description"),
                            getString(item, "type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         */
        void save(Context context, String filename) throws IOException {
            JSONObject json = new JSONObject();
            try {
                // put removes the key for a null value, and load reads a missing key as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                json.put("timestamp", System.currentTimeMillis());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("url", track.url);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("type", track.type);
                    items.put(item);
                }
                json.put("tracks", items);
            } catch (JSONException e) {
                throw new IOException(e);
            }

            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    static class PlaylistExpander {

        enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Changed only while holding this expander's lock, so a cancel is never overwritten.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        public String title;
        public String description;
        public String subtitle;
        public String artwork;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per file. Titles, descriptions and types are matched by index; an index
         * past the end of a shorter array gives null.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            synchronized (this) {
                if (state == ExpanderState.PENDING)
                    state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        at(types, i)));
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name, title, description, subtitle, artwork);
            playlist.tracks.addAll(tracks);
            synchronized (this) {
                if (isCancelled())
                    return null;
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
