package com.alteza.com;

// The player's service itself is outside this program; these are only the hooks the playlist manager calls.
final class AudioService {

    /**
     * The playlist last given to either hook. Set on the playlist manager's worker thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
