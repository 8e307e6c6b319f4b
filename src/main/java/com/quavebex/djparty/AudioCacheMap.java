/*
 * Holds per-URI download state in an access-ordered LinkedHashMap, so each get or put moves an
 * entry to the newest end and removeEldestEntry evicts from the oldest end. Setters create an
 * entry on first use through obtain, while readers never create one. Status changes are reported
 * to statusListener after the lock is released, and evictions are reported to deleteCallback while
 * the lock is held. save and load copy entries to and from a JSON file in app storage, checking a
 * CacheTask between entries so another thread can stop them.
 */
package com.quavebex.djparty;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import com.quavebex.djparty.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index, URI to CacheItem. It holds at most maxItems entries and drops the least
 * recently used one, with its file, when one more is added. The main thread and the saver, loader
 * and updater threads use it, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * A shared instance with the default size and no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Set from outside the class; notifyStatus reads it once into a local, so a concurrent change
     * cannot null it between the check and the call.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
        // The third argument true makes iteration follow access order: get and put, and so
        // isCached, getItem, getFilePath and obtain, all count as a use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxItems 3: with a, b, c held, getItem(a) makes the order b, c, a;
                // putting d raises the size to 4, so b is removed and its file deleted. A maxItems
                // of 0 or less evicts each entry right after it is added.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                // Runs inside put, so on whichever thread is putting, and always while that thread
                // holds the map's lock.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Reports only when a file was there, with deleted telling whether File.delete succeeded; a
     * missing file is passed over silently.
     */
    private void deleteFile(String uri, CacheItem item) {
        String path = pathOf(uri, item);
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (this.deleteCallback != null) {
                this.deleteCallback.onDeleteResult(uri, path, deleted);
            }
        }
    }

    /**
     * Callers already hold the lock, but Java locks are reentrant, so the nested synchronized is
     * harmless. Creating an entry here is what may trigger an eviction.
     */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheStatus oldStatus, CacheStatus status) {
        StatusListener listener = this.statusListener;
        // Equal statuses are not reported, so setting DOWNLOADING twice notifies once.
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setStatus(String uri, CacheStatus status) {
        CacheStatus oldStatus;
        // Old and new status are swapped under the lock so the pair passed to notifyStatus belongs
        // to this one change; the listener then runs outside the lock.
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldStatus = item.status;
            item.status = status;
        }
        notifyStatus(uri, oldStatus, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        CacheStatus oldStatus;
        // Progress and status change in one locked step, so no reader sees new progress with an
        // old status.
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldStatus = item.status;
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, oldStatus, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        obtain(uri).tempPath = tempPath;
    }

    public synchronized boolean isCached(String uri) {
        // A URI with no entry counts as not cached, and no entry is created for it.
        CacheItem item = this.items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean isDownloading(String uri) {
        CacheItem item = this.items.get(uri);
        // QUEUED and DOWNLOADING count as downloading; READY, DOWNLOADED, CANCELLED and ERROR do
        // not.
        return item != null && (item.status == CacheStatus.QUEUED || item.status == CacheStatus.DOWNLOADING);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // Unknown URIs get a fresh item that the map does not hold, so callers never get null, and
        // changes made to that item are not kept.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder DJParty in the shared music folder.
     */
    public String getDirectory() {
        // Computed on each call; nothing here creates the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "DJParty").getAbsolutePath();
    }

    public String getFileName(String uri) {
        // A null uri is passed on as a null path.
        return AudioCacheService.fileNameFromPath(uri == null ? null : Uri.parse(uri).getPath());
    }

    /**
     * The path given with setPath, else the file named after the URI in getDirectory().
     */
    private String pathOf(String uri, CacheItem item) {
        // An empty path counts as none and falls back to the directory path.
        return item != null && item.path != null && item.path.length() > 0 ? item.path : getDirectory() + "/" + getFileName(uri);
    }

    public String getFilePath(String uri) {
        CacheItem item;
        synchronized (this) {
            // Only the lookup is locked; pathOf runs outside the lock because it only reads the
            // item.
            item = this.items.get(uri);
        }
        return pathOf(uri, item);
    }

    public String getTempPath(String uri) {
        // The same ".tmp" suffix that FileDownloader adds to its TO_PATH.
        return getFilePath(uri) + ".tmp";
    }

    /**
     * Adds each entry of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's lock is held only while copying its entries and is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!this.items.containsKey(entry.getKey())) {
                    // The CacheItem objects themselves are put, so both maps then share them; each
                    // put may also evict from this map.
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes every entry as JSON to the app's private file filename. A cancelled task stops the
     * write and leaves the file as it was.
     */
    public void save(Context context, String filename, CacheTask cacheTask) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The snapshot lets the JSON be built without holding the lock.
            entries = new ArrayList<>(this.items.entrySet());
        }
        JSONArray array = new JSONArray();
        byte[] bytes;
        try {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Checked for each entry; returning here leaves the file untouched because nothing
                // has been written yet.
                if (cacheTask != null && cacheTask.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                // progress and tempPath are not written, so after a load they start at 0 and null.
                if (item.path != null) {
                    object.put("path", item.path);
                }
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                array.put(object);
            }
            // Layout: an object whose "items" array holds one object per entry with uri, optional
            // path, cached and the status name.
            bytes = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // AtomicFile writes to a new file and replaces the old one only on finishWrite; failWrite
        // discards the new data and keeps the old file.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        // A cancel that arrives during the write still discards it.
        if (cacheTask != null && cacheTask.isCancelled()) {
            file.failWrite(out);
        } else {
            file.finishWrite(out);
        }
    }

    /**
     * Reads back what save wrote. A cancelled task stops it with the entries read so far.
     */
    public void load(Context context, String filename, CacheTask cacheTask) throws IOException {
        File path = context.getFileStreamPath(filename);
        if (!path.exists()) {
            // Thrown as its own type so AudioCacheLoader can report FILE_NOT_FOUND apart from
            // other errors.
            throw new FileNotFoundException(path.getAbsolutePath());
        }
        // AtomicFile reads only the committed file, so a save that stopped midway is not seen.
        String text = new String(new AtomicFile(path).readFully(), StandardCharsets.UTF_8);
        if (cacheTask != null && cacheTask.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            // Entries are put one by one; a cancel or a bad entry stops the loop and leaves the
            // entries read before it in the map. If the file holds more than maxItems entries,
            // earlier ones are evicted as later ones are put, and their files are deleted.
            for (int i = 0; i < array.length(); i++) {
                if (cacheTask != null && cacheTask.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.has("path") ? object.getString("path") : null;
                // A missing cached flag reads as false.
                item.cached = object.optBoolean("cached");
                // A missing status reads as READY; an unknown name makes valueOf throw
                // IllegalArgumentException, which is turned into an IOException below.
                item.status = CacheStatus.valueOf(object.optString("status", CacheStatus.READY.name()));
                synchronized (this) {
                    // An entry already held under the same URI is replaced; a missing uri key
                    // throws JSONException.
                    this.items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
