/*
 * Each load request runs alone on the worker thread, so task holds at most the one load in
 * progress, and onStartCommand can reach it from the main thread. Every request except a null or
 * cancel intent gets a reply, even one without a filename.
 */
package com.alteza.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file per queued intent into a new map on the IntentService worker thread,
 * registers it with AudioCacheService, then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR in
 * a broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_CANCEL = "com.alteza.com.AudioCacheLoader.action.CANCEL";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread.
     */
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent would see it only after the running load
        // ends. The intent still goes to super below and is queued, which is why onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (task != null) {
                task.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.alteza.com.extra.FILENAME");
        // Stays ERROR for a missing or empty filename, and for an IOException or an
        // IllegalArgumentException from load, such as a stored status name that valueOf doesn't
        // know.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            // A fresh map, so a failed or cancelled load is dropped without being registered.
            AudioCacheMap cache = new AudioCacheMap();
            task = new CancelSignal();
            try {
                cache.load(this, filename, task);
                // load returns normally when cancelled, keeping the items read so far, so this
                // check is what keeps a partial map from being registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            task = null;
        }
        Intent i = new Intent();
        // For example com.alteza.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND for a cache file
        // never saved.
        i.setAction("com.alteza.com.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(i);
    }
}
