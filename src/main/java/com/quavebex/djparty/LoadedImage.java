/*
 * Holds, in final fields, a source URL and the Bitmap that ImageLoader decoded from it.
 */
package com.quavebex.djparty;

import android.graphics.Bitmap;

/**
 * An image ImageLoader fetched, with the URL it came from.
 */
public class LoadedImage {

    public final String url;
    public final Bitmap bitmap;

    public LoadedImage(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }
}
