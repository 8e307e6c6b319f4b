/*
 * Reads every byte from a URL on a background executor, decodes them into a Bitmap, then posts the
 * outcome to the main looper. The callback therefore runs on the main thread, getting either
 * onLoaded with a LoadedImage or onError with the URL and an error code.
 */
package com.quavebex.djparty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and hands it, or the error, to a callback on the main
 * thread.
 */
public class ImageLoader {

    /** The image could not be fetched. */
    public static final int ERROR_FETCH = -1;
    /** The bytes fetched are no image. */
    public static final int ERROR_DECODE = -3;

    /**
     * For each load, the posted runnable calls one of these two methods, on the main thread.
     */
    public interface Callback {
        void onLoaded(LoadedImage image);

        void onError(String url, int code);
    }

    public static void load(final String url, final Callback callback) {
        // The Handler is bound to the main looper rather than the caller's thread, so load may be
        // called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // The code records how far the work got. It starts as ERROR_FETCH and becomes
                // ERROR_DECODE only once all bytes were read, and it is reported only when no
                // bitmap came back.
                int code = ERROR_FETCH;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    // decodeByteArray returns null rather than throwing when the bytes are not a
                    // decodable image.
                    bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    code = ERROR_DECODE;
                } catch (IOException e) {
                    // Reported to the callback as ERROR_FETCH
                }
                // Copied into final locals so the anonymous runnable below can capture them.
                final Bitmap result = bitmap;
                final int error = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onLoaded(new LoadedImage(url, result));
                        } else {
                            callback.onError(url, error);
                        }
                    }
                });
            }
        });
    }
}
