/*
 * An immutable record of one track: every field is final and set once by the constructor. The grid
 * shows title, the cache is keyed by source, and selectTrack loads image.
 */
package com.quavebex.djparty;

/**
 * One track of a playlist. source is the audio's URL or path; image is its cover's URL and may
 * be empty.
 */
public class AudioItem {

    public final String title;
    public final String source;
    public final String description;
    public final String type;
    public final String image;

    public AudioItem(String title, String source, String description, String type, String image) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.type = type;
        this.image = image;
    }
}
