package com.alteza.com;

/**
 * One entry of an AudioCacheMap: the download's status and progress, whether its file is cached,
 * and the file's name in the cache directory.
 */
public class CacheItem {

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean cached;
    public int progress;
    public String fileName = "";

    /**
     * What a key without an entry answers.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
