package com.alteza.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per queued intent on the IntentService worker thread. It reports DOWNLOADING,
 * then PROGRESS while bytes arrive, then DOWNLOADED, CANCELLED or ERROR, in broadcasts that carry
 * the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.alteza.com.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.alteza.com.FileDownloader.broadcast.";

    /**
     * Minimum time between two PROGRESS broadcasts, so the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
     * so a cancel reaches the download in progress.
     */
    private volatile CacheTask task;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        final CacheTask running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would see it only
        // after the running download finishes. Queued downloads are left to run.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final CacheTask running = task;
            if (running != null) {
                running.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Each intent gets a new signal, so a cancel sent for an earlier download does not stop
        // this one.
        final CacheTask current = new CancelSignal();
        task = current;

        final String fromUri = intent.getStringExtra("com.alteza.com.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.alteza.com.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "Missing download address or path");
            return;
        }
        send(newBroadcast(intent, "DOWNLOADING"));

        // The download goes to a file beside TO_PATH and is renamed only when whole, so no
        // partial file is left at TO_PATH.
        final File part = new File(toPath + ".part");
        String error = null;
        boolean saved = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.alteza.com.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            if (code >= 400) {
                error = "HTTP error " + code + " for " + fromUri;
            } else if (isUnacceptable(contentType, intent.getStringArrayListExtra(
                    "com.alteza.com.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + contentType + " for " + fromUri;
            } else {
                // -1 when the server does not say; reported as 0.
                final long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    long lastProgress = 0;
                    int n;
                    while (!current.isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        final long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            sendProgress(intent, bytes, total);
                        }
                    }
                }
                if (!current.isCancelled()) {
                    sendProgress(intent, bytes, total);
                    if (total > 0 && bytes < total) {
                        error = "Incomplete download of " + fromUri;
                    } else if (!part.renameTo(new File(toPath))) {
                        error = "Unable to write " + toPath;
                    } else {
                        saved = true;
                    }
                }
            }
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!saved) {
                part.delete();
            }
        }

        if (saved) {
            send(newBroadcast(intent, "DOWNLOADED"));
        } else if (current.isCancelled()) {
            send(newBroadcast(intent, "CANCELLED"));
        } else {
            sendError(intent, error);
        }
    }

    /**
     * Compares the media type before any ';' with each unacceptable type, ignoring case.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        final String mediaType =
                (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
        for (String type : unacceptable) {
            if (type != null && mediaType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private static Intent newBroadcast(Intent request, String name) {
        Intent i = new Intent();
        i.setAction(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        final Bundle extras = request.getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }
        return i;
    }

    private void send(Intent broadcast) {
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent i = newBroadcast(request, "PROGRESS");
        i.putExtra("com.alteza.com.extra.PROGRESS_BYTES", bytes);
        i.putExtra("com.alteza.com.extra.TOTAL_BYTES", total);
        send(i);
    }

    private void sendError(Intent request, String message) {
        Intent i = newBroadcast(request, "ERROR");
        i.putExtra("com.alteza.com.extra.ERROR_MESSAGE", message);
        send(i);
    }
}
