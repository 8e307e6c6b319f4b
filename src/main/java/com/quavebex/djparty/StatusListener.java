/*
 * Callback that receives a cache entry's URI together with its new status.
 */
package com.quavebex.djparty;

/**
 * Told of each change of an entry's status in an AudioCacheMap.
 */
public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
