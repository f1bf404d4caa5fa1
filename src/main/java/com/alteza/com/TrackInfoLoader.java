package com.alteza.com;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the tracks' server for a track's headers on its own thread. The listener hears the answer
 * on that thread; when there is none, onStatus tells why and onTrackInfo(null) follows.
 */
final class TrackInfoLoader extends Thread {

    interface Listener {
        void onTrackInfo(TrackInfo info);

        void onStatus(String message, int status);
    }

    /**
     * The server could not be reached or read.
     */
    static final int STATUS_UNREACHABLE = -1;
    /**
     * The server answered an error code.
     */
    static final int STATUS_HTTP_ERROR = -3;

    private final String url;
    private final Listener listener;

    TrackInfoLoader(String url, Listener listener) {
        super("TrackInfoLoader");
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                listener.onStatus("HTTP " + code + " for " + url, STATUS_HTTP_ERROR);
                listener.onTrackInfo(null);
            } else {
                listener.onTrackInfo(new TrackInfo(connection.getContentType()));
            }
        } catch (IOException | ClassCastException e) {
            listener.onStatus(e.toString(), STATUS_UNREACHABLE);
            listener.onTrackInfo(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
