/*
 * Single-method callback through which tag reads deliver their result.
 */
package com.quavebex.djparty;

/**
 * Receives a track's tags on the main thread; info is null where the track has none.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
