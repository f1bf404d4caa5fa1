package com.alteza.com;

/**
 * A track's tags.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
