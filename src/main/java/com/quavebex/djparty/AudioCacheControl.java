/*
 * Lets a client ask for a download and query whether an item is cached and where its file is.
 */
package com.quavebex.djparty;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheControl {

    boolean requestDownload(String uri);

    boolean isItemCached(String fileName);

    String getItemPath(String fileName);
}
