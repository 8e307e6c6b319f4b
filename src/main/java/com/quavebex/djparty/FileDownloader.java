/*
 * Handles one download per intent on the IntentService worker thread. A request passes through
 * fixed steps: check the extras, skip if the target exists and OVERWRITE is not set, announce
 * DOWNLOADING, connect and check the HTTP status and content type, then stream into toPath plus
 * ".tmp" with throttled PROGRESS reports, and finally rename the temp file to the target.
 * Listeners match each broadcast to its request only through the copied extras.
 */
package com.quavebex.djparty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI into TO_PATH through a temporary file. It reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts, each carrying the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.quavebex.djparty.FileDownloader.broadcast.";
    /**
     * At most one PROGRESS broadcast per half second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy and read by the download loop on the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Builds the intent but does not send it, so callers can add extras before sending.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra("com.quavebex.djparty.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.quavebex.djparty.extra.TO_PATH");
        // A missing or empty source or destination ends the request with ERROR before any file or
        // network access.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "No source or destination");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent with no
        // DOWNLOADING before it and no network access.
        if (!intent.getBooleanExtra("com.quavebex.djparty.extra.OVERWRITE", false) && target.exists()) {
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        // Bytes go to a sibling .tmp file first, so the target appears only whole, by rename.
        File temp = new File(toPath + ".tmp");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.quavebex.djparty.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request; any code outside 200 to 299, such as 404,
                // ends with an ERROR message of "HTTP 404" followed by the server's message.
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    sendError(intent, "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.djparty.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // -1 when the server gives no length; it is sent as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always report; after that a report goes out only
            // once 500 ms have passed, so the last bytes may get none before DOWNLOADED.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped;
                    // try-with-resources closes both streams before the temp file is deleted
                    // below.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra("com.quavebex.djparty.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.quavebex.djparty.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // A cancelled download deletes its partial temp file and reports CANCELLED instead of
            // renaming it to the target.
            if (cancelled) {
                temp.delete();
                broadcastManager.sendBroadcast(broadcast(intent, "CANCELLED"));
                return;
            }
            if (target.exists()) {
                // Deleting the old target first means renameTo never has to replace an existing
                // file, which File.renameTo does not do on every platform.
                target.delete();
            }
            if (!temp.renameTo(target)) {
                sendError(intent, "Unable to move " + temp + " to " + target);
                return;
            }
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL, removes the partial temp file and
            // reports the exception's text.
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or
            // content type.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
