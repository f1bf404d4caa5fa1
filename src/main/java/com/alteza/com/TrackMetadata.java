package com.alteza.com;

/**
 * A track's tags; a tag the track lacks is "", as TrackTagsListener shows for a track without tags.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }
}
