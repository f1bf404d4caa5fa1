/*
 * Saves an audio cache map to storage on a background worker and reports the outcome through local
 * broadcasts. Each start intent first reaches onStartCommand on the main thread. There, on Android
 * O and later, the service is promoted to the foreground, and a cancel action is acted on at once,
 * before the intent is queued for onHandleIntent. onHandleIntent looks up the cache by the
 * filename extra, saves it with a cancel signal and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras. The task field links the two threads, so a cancel request or onDestroy can
 * stop a save in progress.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile so a cancel reaches the current signal.
     */
    private volatile CacheTask task;

    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set only on Android O and later, so the notification is removed only when startForeground
     * was actually called.
     */
    private boolean foregroundStarted;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and this one must exist before
        // startForeground posts to it; low importance with no badge, lights or vibration keeps the
        // saving notice quiet.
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
        // Signals a save still running on the worker, for example when destruction follows
        // stopSelf from a cancel request.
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
            // A service started from the background on Android O and later must call
            // startForeground promptly, so every non-null intent, a cancel included, re-posts the
            // same notification id.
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
            // Cancel is acted on here because the worker handles intents one at a time and would
            // reach this one only after the current save had finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }
        // The superclass queues the intent, including a cancel one, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_CANCEL = "com.example.audioplayer.AudioCacheSaver.action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alteza.com.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // An unknown cache or empty filename sends ERROR, except for a cancel intent, which
        // onStartCommand already handled.
        if (cache != null && filename != null && filename.length() > 0) {
            final CacheTask signal = task = new CancelSignal();
            try {
                cache.save(this, filename, signal);
                // The signal is checked after save returns, and it decides between CANCELLED and
                // SAVED.
                if (signal.isCancelled()) {
                    Intent i = new Intent();
                    i.setAction("com.alteza.com.AudioCacheSaver.broadcast.CANCELLED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        final Bundle extras = intent.getExtras();
                        i.putExtras(extras);
                    }
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.alteza.com.AudioCacheSaver.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        final Bundle extras = intent.getExtras();
                        i.putExtras(extras);
                    }
                    localBroadcastManager.sendBroadcast(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Intent i = new Intent();
                i.setAction("com.alteza.com.AudioCacheSaver.broadcast.ERROR");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    final Bundle extras = intent.getExtras();
                    i.putExtras(extras);
                }
                localBroadcastManager.sendBroadcast(i);
            }
        } else if (!ACTION_CANCEL.equals(intent.getAction())) {
            Intent i = new Intent();
            i.setAction("com.alteza.com.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                final Bundle extras = intent.getExtras();
                i.putExtras(extras);
            }
            localBroadcastManager.sendBroadcast(i);
        }

        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }
}
