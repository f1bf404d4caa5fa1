/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI and drives the downloader,
 * saver, loader and updater services through intents, then reacts to their local broadcasts in
 * four inner receivers. A download shows a foreground notification and raises activeDownloads and
 * the pendingUrls set. Each finished, cancelled or failed pending download lowers both again, and
 * when the count reaches zero the map is saved if it changed since the last save, and the service
 * leaves the foreground. The static cacheMaps registry ties file names to maps, so the separate
 * saver and loader services can reach a map by its file name. Every outcome is republished as an
 * AudioCache broadcast through the local broadcast manager.
 */
package com.alteza.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Assigned in onCreate; every incoming and outgoing broadcast uses it, so no receiver or
     * notify method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload and not yet ended. It is raised only in
     * showForegroundNotification and lowered by the receivers, clamped at zero so late or repeated
     * end broadcasts cannot push it negative. Reaching zero triggers the save check and
     * stopForeground.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose map is in use; empty until setCurrentFile runs. It is also sent with
     * each download, so results can be matched back to the file they belong to.
     */
    String currentFileName = "";
    /**
     * A file to load once the save in progress ends; the saver receiver starts it and clears it,
     * and startLoading clears it when it loads that name itself.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in progress, empty when none. Saver broadcasts for any other name are
     * ignored, and startSaving drops a second request for the same name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, empty when none; loader broadcasts for other names are ignored
     * unless they concern currentFileName or carry the merge flag.
     */
    private String loadingFileName;

    /**
     * needsSave compares these two times. lastUpdateTime is stamped on every status change and
     * every accepted load, and lastSaveTime when the saver reports success. Example: a change at
     * 1000 after a save at 900 makes needsSave true; a save reported at 1100 makes it false again.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads were started or reported as downloading and have not ended. It is
     * created lazily and set back to null whenever the last key is removed, so every reader checks
     * it for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Static, so one registry serves every instance of the service in the process. It is keyed by
     * cache file name and created lazily by registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service adopts, so delete results reported by a map become DELETED
     * broadcasts or ERROR broadcasts carrying the formatted unable-to-delete message.
     */
    private AudioCacheMap.DeleteListener deleteListener =  new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, path);
            } else {
                notifyErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the default capacity of 1024. It is replaced by setCurrentFile
     * and by merge loads, and set to null in onDestroy, which is why every public accessor tests
     * it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to the current map as its status listener. Each change stamps lastUpdateTime, which
     * is what makes needsSave true, then broadcasts STATUS_CHANGE, then calls statusListener when
     * one is set.
     */
    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            notifyStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handles results from the AudioCacheUpdater, which FileDownloaderReceiver starts for
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alteza.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.KEY");
                // A missing or empty key ends handling without any broadcast.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.alteza.com.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.alteza.com.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the bookkeeping. A cancelled pending
                    // intent is skipped, and the download is still recorded.
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra(
                                "com.alteza.com.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key in pendingUrls touches the counter; a key that is not pending is
                    // just rebroadcast as DOWNLOADED, so listeners still receive its path.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads--;
                        // The clamp keeps the counter at zero on extra end events. At zero, the
                        // map is saved if it changed and the foreground notification is removed,
                        // because stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.alteza.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.alteza.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the AudioCacheSaver. Each branch acts only when the reported file name equals
     * savingFileName, so reports from an older or replaced save are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alteza.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                if (current != null && current.equals(savingFileName)) {
                    // Stamping lastSaveTime makes needsSave false until the next status change.
                    // Example: update 1000, save reported at 1200, so the next
                    // saveCurrentIfChanged does nothing.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.alteza.com.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.alteza.com.extra.FILENAME", current);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later save under the same name is accepted by startSaving. Only
                    // after that does the queued load start, so a load never begins while that
                    // save is still in progress.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.alteza.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                if (current != null && current.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so needsSave stays true and
                    // the next check saves again.
                    notifyCancelled(current);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.alteza.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                if (current != null && current.equals(savingFileName)) {
                    // A failed save also keeps needsSave true; the plain error broadcast carries
                    // an empty FILE extra.
                    notifyError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to the AudioCacheLoader, both for plain loads and for merge loads that fold another
     * file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alteza.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                // Set only when a merge load adopts a map, so LOADED is broadcast after the merge
                // bookkeeping.
                boolean wasMerged = false;
                if (current != null && current.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.alteza.com.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the current file itself is ignored. If no map is
                        // registered under the loaded name, nothing happens and no LOADED
                        // broadcast is sent.
                        if (!current.equals(currentFileName)) {
                            final AudioCacheMap other = findCache(current);
                            if (other != null) {
                                other.deleteListener = deleteListener;
                                other.statusListener = broadcastListener;
                                // The in-memory map's entries are merged into the loaded map,
                                // which then becomes current. It is registered under
                                // currentFileName so later saves of the current file write the
                                // merged contents.
                                if (other != cache && cache != null) {
                                    other.mergeFrom(cache);
                                }
                                cache = other;
                                registerCache(currentFileName, cache);
                                final File cacheFile = getFileStreamPath(current);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The merged cache file is removed; the result is not needed.
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }
                                    ).execute(filePath);
                                }
                                // The merged file is recorded as not found in preferences and its
                                // registry entry is dropped. After this, the merged name no longer
                                // resolves through findCache.
                                markNotFound(AudioCacheService.this, current);
                                if (current != null && current.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(current);
                                }
                                wasMerged = true;
                            }
                        }
                    } else if (current.equals(currentFileName) || current.equals(loadingFileName)) {
                        setCurrentFile(current, true);
                        if (current.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        notifyLoaded(current);
                        loadingFileName = "";
                    }
                }
                if (wasMerged) {
                    lastUpdateTime = System.currentTimeMillis();
                    notifyLoaded(current);
                }
            } else if ("com.alteza.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                // Only the load in progress can be cancelled; the cancellation is rebroadcast and
                // the slot is freed for the next startLoading.
                if (current != null && current.equals(loadingFileName)) {
                    notifyCancelled(current);
                    loadingFileName = "";
                }
            } else if ("com.alteza.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                // For a merge load, a missing file is only recorded in preferences. No error is
                // broadcast and loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.alteza.com.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, current);
                    return;
                }
                if (current == null || !current.equals(loadingFileName)) {
                    return;
                }
                notifyError();
                loadingFileName = "";
            } else if ("com.alteza.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String current = intent.getStringExtra("com.alteza.com.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast; errors of the load in
                // progress send a plain error and free the loading slot.
                if (intent.getBooleanExtra("com.alteza.com.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (current == null || !current.equals(loadingFileName)) {
                    return;
                }
                notifyError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Reacts to the FileDownloader. An event is applied to the current map when the download was
     * started for the current file, or when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String current = intent.getStringExtra("com.alteza.com.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file that is loaded right now
            final boolean currentIsLoaded = current != null && current.equals(currentFileName);
            // Marks the key as downloading and pending. Adding a key that is already pending
            // changes nothing, since pendingUrls is a set.
            if ("com.alteza.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentIsLoaded || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.alteza.com.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    notifyDownloading(key, path);
                }
            }
            if ("com.alteza.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Records the file as cached with status DOWNLOADED; the setStatus call also
                    // stamps lastUpdateTime through the status listener.
                    if (currentIsLoaded || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.alteza.com.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.alteza.com.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra(
                                    "com.alteza.com.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed from pendingUrls, since the removal would
                        // make isPending false. Downloads started for the current file always
                        // count, even when the key is not pending.
                        final boolean isPending = currentIsLoaded || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is passed to AudioCacheUpdater as
                    // a foreground service, with all original extras plus the file name, key and
                    // path. This also runs when the current map holds the same key and was updated
                    // above.
                    if (!currentIsLoaded) {
                        final String path = intent.getStringExtra("com.alteza.com.extra.TO_PATH");
                        if (current != null && !current.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.alteza.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(
                                    "com.alteza.com.extra.AUDIO_CACHE_FILENAME", current);
                            serviceIntent.putExtra(
                                    "com.alteza.com.extra.KEY", key);
                            serviceIntent.putExtra(
                                    "com.alteza.com.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.alteza.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the same notification id as the foreground notification, so progress
                // replaces its text and bar in place.
                final String key = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentIsLoaded || cache.contains(key))) {
                    // Missing byte extras read as 0, which gives setProgress(0, 0, false).
                    final long progressBytes = intent.getLongExtra(
                            "com.alteza.com.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "com.alteza.com.extra.TOTAL_BYTES", 0);
                    final String fullPath = intent.getStringExtra("com.alteza.com.extra.TO_PATH");
                    // Shows only the last path segment, split on '/' and then '\\'. Example:
                    // "/data/audio/a.mp3" gives "a.mp3"; a path with neither separator is shown
                    // whole.
                    String fileName = "";
                    if (fullPath != null) {
                        int index = fullPath.lastIndexOf('/');
                        if (index < 0) {
                            index = fullPath.lastIndexOf('\\');
                        }
                        fileName = index < 0 ? fullPath : fullPath.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.alteza.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentIsLoaded || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // A cancelled download for the current file, or a pending one, ends like a
                    // finished one, including the save check at zero.
                    if (currentIsLoaded || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alteza.com.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentIsLoaded || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty downloader message is broadcast in the FILE extra; a missing or
                    // empty one gives the plain error broadcast with an empty FILE.
                    final String error = intent.getStringExtra("com.alteza.com.extra.ERROR_MESSAGE");
                    if (error == null || error.length() <= 0) {
                        notifyError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alteza.com.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.alteza.com.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (currentIsLoaded || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the notification channel, makes sure a usable map exists, and registers the four
     * receivers with the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Its id "audio_cache" must match the id used in
        // getNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one, so the status listener
        // is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = broadcastListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter =
                    new IntentFilter("com.alteza.com.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alteza.com.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alteza.com.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alteza.com.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alteza.com.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);

        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.alteza.com.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alteza.com.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alteza.com.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // The saving and loading names start empty, so the first startSaving and startLoading
            // calls are not mistaken for repeats.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.alteza.com.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alteza.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alteza.com.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alteza.com.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter =
                    new IntentFilter("com.alteza.com.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alteza.com.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alteza.com.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action is read from the intent; START and SET_ITEM do no work beyond bringing the
        // service up.
        final String action = intent.getAction();
        if (action.equals("com.alteza.com.AudioCache.action.START")) {
        } else if (action.equals("com.alteza.com.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty file name falls back to currentFileName. If both are empty,
            // startSaving ignores the request.
            String outFile = intent.getStringExtra("com.alteza.com.extra.FILENAME");
            if ((outFile == null || outFile.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                outFile = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save runs only when a status change happened after the
            // last reported save.
            if (!intent.getBooleanExtra(
                    "com.alteza.com.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(outFile);
            }
        } else if (action.equals("com.alteza.com.AudioCache.action.LOAD_CACHE")) {
            // The load also falls back to currentFileName; MERGE_AND_DELETE chooses a merge load
            // instead of a plain one.
            String inFile = intent.getStringExtra("com.alteza.com.extra.FILENAME");
            if ((inFile == null || inFile.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                inFile = currentFileName;
            }
            startLoading(inFile, intent.getBooleanExtra(
                    "com.alteza.com.extra.MERGE_AND_DELETE", false));
        } else if (action.equals("com.alteza.com.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alteza.com.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
            startDownload(
                    fromUri,
                    intent.getBooleanExtra("com.alteza.com.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.alteza.com.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.alteza.com.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.alteza.com.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one download, so it must be paired with exactly one decrement in the
     * receivers. Repeated startForeground calls with the same id update a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; while that name is empty, startSaving does nothing.
     */
    private void saveCurrentIfChanged() {
        if (needsSave()) {
            startSaving(currentFileName, cache);
        }
    }

    final void saveCache(String outFile) {
        startSaving(outFile, cache);
    }

    /**
     * The saver's intent carries only the file name, so the map is first registered under that
     * name in the static registry. A request for a different name while a save runs replaces
     * savingFileName, and reports for the earlier save are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.alteza.com.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String filename) {
        startLoading(filename, false);
    }

    /**
     * With mergeAndDelete, the loaded file is folded into the current map and then deleted.
     */
    final void startLoading(String filename, boolean mergeAndDelete) {
        // An empty name is ignored, and a repeat of the load in progress is dropped. The loader is
        // started with startService, not as a foreground service.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alteza.com.extra.FILENAME", filename);
                intent.putExtra("com.alteza.com.extra.MERGE_AND_DELETE", mergeAndDelete);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the name from the registry, and an empty name is ignored. The registry is
     * created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map was registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * With no map registered under the name, a fresh empty map is registered and a load is
     * started. Otherwise the registered map is adopted with this service's listeners, optionally
     * merged with the current map first. currentFileName is set last, after any startLoading call.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            this.cache.statusListener = broadcastListener;
            registerCache(fileName, this.cache);
            startLoading(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;

        }

        this.currentFileName = fileName;
    }

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Strictly greater, so a save reported in the same millisecond as the last change counts as up
     * to date.
     */
    private boolean needsSave() {
        return lastUpdateTime > lastSaveTime;
    }

    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * False for a null key or an empty pending set.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Starts a download without overwrite or autoplay and returns what startDownload reports.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Text set for one notification stays on the builder, which is why
     * startDownload resets it to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key already pending returns true without a new notification or count. The foreground
     * notification is shown, and the count raised, only when a download starts. The method returns
     * false for a null or empty uri, a null cache or unavailable storage.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       final boolean autoplay,
                                       final PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A key that is flagged cached and whose file exists is set to READY and reported
                // as already in cache. If the file is gone, the code falls through and downloads
                // it again.
                if (!overwrite && cache.isCached(fromUri)) {
                    String cachePath = cache.getPath(fromUri);
                    final File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        notifyAlreadyInCache(fromUri, cachePath);
                        return true;
                    }
                }
                if (StorageHelper.isStorageAvailable()) {
                    // The notification and counter are raised before the downloader starts; the
                    // matching decrement comes from the DOWNLOADED, CANCELLED or ERROR handling.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    final File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // The file name is stored before getPath is read, so TO_PATH points into the
                    // cache directory under that name.
                    final String fileName = cache.createFileName(fromUri);
                    cache.setFileName(fromUri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.alteza.com.extra.FROM_URI", fromUri);
                    intent.putExtra("com.alteza.com.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.alteza.com.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.alteza.com.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download, letting
                    // FileDownloaderReceiver decide whether results belong to the current map.
                    intent.putExtra("com.alteza.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.alteza.com.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.alteza.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.alteza.com.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.alteza.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // The key becomes pending only after the downloader service has been started.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    public final boolean delete(final String key) {
        boolean deletePending = false;
        // Returns true when the key is flagged cached and storage is available, even if no file
        // was found or the delete later fails. It returns false otherwise.
        if (cache != null && key != null && key.length() > 0) {
            if (StorageHelper.isStorageAvailable() && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The map is held here, as onDestroy sets cache to null before the delete
                        // may end.
                        final AudioCacheMap map = cache;
                        DeleteFileTask task = new DeleteFileTask(
                                new DeleteFileTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                        if (deleted) {
                                            map.setCached(key, false);
                                            map.setStatus(key, CacheItem.Status.READY);
                                            notifyDeleted(key, path);
                                        } else {
                                            notifyErrorWithMessage(key,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                        task.execute(path);
                    } else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                deletePending = true;
            }
        }
        return deletePending;
    }

    /**
     * Each accessor and setter falls back to an empty value or does nothing while cache is null,
     * as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, state);
        }
    }

    public final String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Receivers are unregistered first so no broadcast arrives during teardown. A pending save is
     * started while cache is still set, and startSaving registers the map so the saver can reach
     * it after this service drops it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        // The listeners are detached so the map no longer calls back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Each notify method sends a local broadcast with CATEGORY_DEFAULT, so only receivers
     * registered in this process with that category receive it.
     */
    final void notifyDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FROM_URI", key);
        intent.putExtra("com.alteza.com.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FROM_URI", key);
        intent.putExtra("com.alteza.com.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FROM_URI", key);
        intent.putExtra("com.alteza.com.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FROM_URI", key);
        intent.putExtra("com.alteza.com.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with no detail, marked by an empty FILE extra.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, the text goes in ERROR_MESSAGE and the key in FILE.
     */
    final void notifyErrorWithMessage(String key, String errText) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.ERROR_MESSAGE", errText);
        intent.putExtra("com.alteza.com.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences; an empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sends the status as its enum name, so the status must not be null.
     */
    private void notifyStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.alteza.com.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alteza.com.extra.STATUS", status.name());
        intent.putExtra("com.alteza.com.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

}
