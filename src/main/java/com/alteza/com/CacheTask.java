package com.alteza.com;

/**
 * A running save, load or download that another thread may cancel.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
