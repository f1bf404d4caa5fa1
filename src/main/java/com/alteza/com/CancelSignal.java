package com.alteza.com;

/**
 * Cancelled on the main thread and read on a worker thread, hence volatile.
 */
public class CancelSignal implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
