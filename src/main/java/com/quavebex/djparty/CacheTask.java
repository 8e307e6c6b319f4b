/*
 * Cooperative cancellation: cancel only sets a flag that the running code polls.
 */
package com.quavebex.djparty;

/**
 * A handle on a running load or save of an AudioCacheMap, through which another thread stops it.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
