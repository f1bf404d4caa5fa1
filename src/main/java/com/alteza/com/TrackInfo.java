package com.alteza.com;

/**
 * What the tracks' server answers for a track: its content type.
 */
final class TrackInfo {

    final String contentType;

    TrackInfo(String contentType) {
        this.contentType = contentType;
    }

    boolean isAudio() {
        return contentType != null && contentType.toLowerCase().startsWith("audio/");
    }
}
