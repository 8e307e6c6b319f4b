/*
 * A cancellation flag that only goes from false to true; once cancelled, a task stays cancelled
 * and cannot be reused.
 */
package com.quavebex.djparty;

/**
 * The flag is volatile because cancel is called on the main thread while the task runs on a
 * worker thread.
 */
public class CacheTaskImpl implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
