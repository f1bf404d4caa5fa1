package com.alteza.com;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (a track's url), at most capacity of them: past that the least
 * recently used item is dropped and its cached file deleted. Every method locks the map, because
 * AudioCacheSaver saves it on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder on external storage that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The cache directory and the item's file name; empty when the item has no file.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * Keeps the file name of a full path in the cache directory.
     */
    public synchronized void setItemPath(String key, String path) {
        setFileName(key, new File(path).getName());
    }

    /**
     * A name for the key's file, made from the url's last segment, that neither a file in the
     * cache directory nor another item holds.
     */
    public synchronized String createFileName(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; new File(getDirectory(), candidate).exists() || holdsFileName(candidate); i++) {
            candidate = stem + "_" + i + extension;
        }
        return candidate;
    }

    private boolean holdsFileName(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings in other's items; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot()) {
            synchronized (this) {
                copy(entry.getValue(), obtain(entry.getKey()));
            }
        }
    }

    /**
     * Writes the items to the app's files folder. A cancelled save stops and leaves the file as
     * it was.
     */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File file = context.getFileStreamPath(filename);
        File part = new File(file.getPath() + ".part");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(part)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
            }
        }
        if (task.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads the items that save wrote, least recently used first. A missing file throws
     * FileNotFoundException; a cancelled load stops with the items read so far.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                synchronized (this) {
                    copy(item, obtain(key));
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            copy(entry.getValue(), item);
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), item));
        }
        return entries;
    }

    private static void copy(CacheItem from, CacheItem to) {
        to.status = from.status;
        to.cached = from.cached;
        to.progress = from.progress;
        to.fileName = from.fileName;
    }

    /**
     * The key's item, made when missing. A new item past capacity drops the least recently used
     * one and deletes its cached file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> dropped = eldest.next();
                eldest.remove();
                if (dropped.getValue().cached) {
                    deleteFile(dropped.getKey(), new File(getDirectory(),
                            dropped.getValue().fileName).getAbsolutePath());
                }
            }
        }
        return item;
    }

    private void deleteFile(final String key, final String path) {
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public void onComplete(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
