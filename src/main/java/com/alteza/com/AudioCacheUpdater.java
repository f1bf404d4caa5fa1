/*
 * Marks one cache entry as downloaded on the IntentService worker. The named cache map is loaded,
 * the entry given by key gets its path, cached flag and DOWNLOADED status, and the map is saved
 * back. onStartCommand, on the main thread, keeps the service in the foreground on Android O and
 * later. It also cancels the running load or save as soon as a cancel action arrives. The volatile
 * task field holds the signal for whichever step is running, so cancellation reaches it from the
 * other thread. Outcomes are reported as local SAVED, CANCELLED or ERROR broadcasts carrying the
 * request's extras.
 */
package com.alteza.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_SET_DOWNLOADED = "com.alteza.com.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.example.audioplayer.AudioCacheUpdater.action.CANCEL";
    private static final String EXTRA_KEY = "com.alteza.com.extra.KEY";
    private static final String EXTRA_PATH = "com.alteza.com.extra.PATH";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.alteza.com.extra.AUDIO_CACHE_FILENAME";

    /**
     * Holds the signal of the load or save now running; volatile because the worker writes it
     * while the main thread cancels through it. It is cleared after a completed load and after a
     * completed save.
     */
    private volatile CacheTask task;

    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean foregroundStarted;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            manager.createNotificationChannel(mChannel);
        }

    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foregroundStarted = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Handled immediately because onHandleIntent processes one intent at a time and would
            // see this cancel only after the current update ended.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets each exit path break out right after its broadcast while still
        // reaching the foreground cleanup at the end.
        handle:
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Filename, key and path must each be non-null and non-empty, and the first one
                // missing sends ERROR without loading anything; for example, a request with
                // filename and key but an empty path ends at the else just after the path check.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // The map is read from the file on every request, so the change is
                            // applied on top of the stored contents.
                            AudioCacheMap cache = new AudioCacheMap();
                            final CacheTask loading = task = new CancelSignal();
                            try {
                                // A missing file is caught separately below, and the update then
                                // proceeds on the empty map, which is saved under that filename;
                                // that catch must precede the IOException one because
                                // FileNotFoundException is its subclass.
                                cache.load(this, filename, loading);
                                // A cancelled load exits before any change or save, so a partly
                                // read map is never written back.
                                if (loading.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handle;
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handle;
                            }
                            // The path, the cached flag and the DOWNLOADED status are all set
                            // before the single save, so they are stored together.
                            cache.setItemPath(key, path);
                            cache.setCached(key, true);
                            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                // A fresh signal replaces the load's one, so a cancel arriving
                                // during the save stops the save rather than the finished load.
                                final CacheTask saving = task = new CancelSignal();
                                try {
                                    cache.save(this, filename, saving);
                                    if (saving.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handle;
                                    }
                                    task = null;
                                    Intent i = new Intent();
                                    i.setAction("com.alteza.com.AudioCacheUpdater.broadcast.SAVED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        final Bundle extras = intent.getExtras();
                                        i.putExtras(extras);
                                    }
                                    localBroadcastManager.sendBroadcast(i);
                                    // Success leaves the block; an IOException from save is only
                                    // printed and falls through to the ERROR broadcast below.
                                    break handle;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            sendErrorBroadcast(intent);
                        } else {
                            sendErrorBroadcast(intent);
                        }
                    } else {
                        sendErrorBroadcast(intent);
                    }
                } else {
                    sendErrorBroadcast(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // The flag keeps stopForeground from being called when no notification was started, for
        // instance below Android O.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Both helpers build an intent with a fixed action and the default category and copy the
     * request's extras, so receivers can match the result to its filename and key.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.alteza.com.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            i.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.alteza.com.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            i.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(i);
    }
}
