/*
 * A static holder whose two callbacks both replace the current playlist; it is null until the
 * first one runs.
 */
package com.quavebex.djparty;

/**
 * Keeps the playlist the player works through. The playlist manager sets it from its worker
 * thread, and the player screen reads it on the main thread.
 */
public class AudioService {

    /**
     * volatile so a reference set on the worker thread is seen by the main thread without locking.
     */
    private static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
