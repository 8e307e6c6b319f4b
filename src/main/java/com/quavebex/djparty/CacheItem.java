/*
 * A mutable entry whose fields AudioCacheMap writes under its lock; a new one is not cached, has
 * no path, and is READY with progress 0.
 */
package com.quavebex.djparty;

/**
 * One entry of an AudioCacheMap: where the file is (or will be), whether it is cached, and how
 * its download is going.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public String tempPath;
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * An entry with no path, not cached and READY, for URIs the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
