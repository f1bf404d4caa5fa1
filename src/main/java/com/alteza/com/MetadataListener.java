package com.alteza.com;

/**
 * Takes a track's tags on the main thread; null when they could not be read.
 */
interface MetadataListener {

    void onMetadata(TrackMetadata metadata);
}
