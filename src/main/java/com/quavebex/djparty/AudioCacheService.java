/*
 * Runs an Android service that keeps download status for the audio entries of one current cache
 * file and drives separate worker services that download files and save, load or update cache
 * files. Calls and start commands change the current AudioCacheMap and start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intent extras. Four inner receivers
 * turn those workers' local broadcasts back into map updates and AudioCache.* broadcasts. Maps are
 * shared through a static registry keyed by file name. A counter of open download requests holds
 * the foreground notification, and when it reaches zero the cache is saved if status changed since
 * the last save.
 */
package com.quavebex.djparty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quavebex.djparty.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl on top of the current map. Once onDestroy has cleared cacheMap, the
 * item setters do nothing and the getters return empty values or false.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * SharedPreferences file used by markNotFound. Each not-found cache file is flagged under a
     * key made of AUDIOCACHE_NOTFOUND_PREFIX and its name; for example, "party" becomes
     * "notfound_party".
     */
    private static final String AUDIOCACHE_PREFS = "AudioCacheService";
    private static final String AUDIOCACHE_NOTFOUND_PREFIX = "notfound_";
    /**
     * Size handed to each AudioCacheMap this service creates, and exposed through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Process-wide registry from cache file name to its map, created lazily by registerCacheMap
     * and shared by all service instances. Because it is static, maps left in it stay reachable
     * after a service is destroyed.
     */
    private static Map<String, AudioCacheMap> caches;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download request still open. They are added by download and on DOWNLOADING, and
     * removed when a result releases the foreground; the set is kept null while empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is non-null only while registered: it is set in onCreate and cleared in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;
    /**
     * lastActivityTime and lastSavedTime are wall-clock millis. They are compared only by
     * hasUnsavedChanges. The activity time moves on each status change or load, and the saved time
     * only on a SAVED result for the save in flight, to the time that save was started.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    /**
     * Number of outstanding foreground holds. startForegroundNotification raises it and
     * releaseForeground lowers it, stopping foreground mode at zero.
     */
    private int foregroundCount;
    /**
     * In-process broadcast channel, used both to receive worker results and to send AudioCache.*
     * events.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Map for the current cache file. setCurrentFile and mergeAndDelete swap it, and onDestroy
     * sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * Cache file the service works on. It is compared with the AUDIO_CACHE_FILENAME and loader
     * FILENAME extras to tell results for this file from late ones for other files.
     */
    String currentFileName = "";
    /**
     * Name of a load to start once the save in flight ends; it is cleared when that load starts.
     */
    private String queuedLoadFileName;
    /**
     * Name of the save in flight, or empty. startSaver sets it and any matching saver result
     * clears it, which lets the next save of that name start.
     */
    private String currentSaveFileName;
    /**
     * Name of the load in flight, or empty. startLoad refuses to start the same name again until a
     * matching loader result clears it.
     */
    private String currentLoadFileName;

    /**
     * Reports deletions done by the map as DELETED broadcasts, or as an ERROR broadcast carrying
     * the localized unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean deleted) {

            if (deleted) {

                broadcastDeleted(uri, path);
            } else {

                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Listener installed on each map the service adopts. It is what makes map status changes
     * visible to clients and to the unsaved-change check.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheStatus cacheStatus) {

            // Stamping activity here makes hasUnsavedChanges true after any status change, so
            // releaseForeground and onDestroy will save.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quavebex.djparty.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.quavebex.djparty.extra.STATUS", cacheStatus.name());
            intent.putExtra("com.quavebex.djparty.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            // The optional extra listener is called after the broadcast, on the same thread.
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, cacheStatus);
            }
        }
    };


    /**
     * Exposes DEFAULT_CACHE_SIZE to code in the package.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A map exists from construction, so calls made before onCreate find one; onCreate still wires
     * its status listener.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
        this.queuedLoadFileName = "";
    }

    /**
     * All download requests share one notification id, so repeated calls only refresh the same
     * notification while the counter records how many releases must follow.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map unregisters the name. A later call with the
     * same name replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (audioCacheMap != null) {
                    caches.put(fileName, audioCacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the current map's listener and the four local receivers.
     * Each receiver is created only when its field is null, so registration happens once per
     * instance, and the save and load guards start empty here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one is low-importance, silent and badge-less,
        // and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the shared EMPTY instance is replaced, so later calls have a map of
        // their own.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {

            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
        }

        // Without this listener, status changes would neither be broadcast nor mark unsaved
        // changes.
        this.cacheMap.statusListener = this.statusBroadcaster;

        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quavebex.djparty.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quavebex.djparty.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavebex.djparty.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.quavebex.djparty.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.quavebex.djparty.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.quavebex.djparty.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Starting with no save in flight lets the first startSaver call through.
                this.currentSaveFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.quavebex.djparty.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.quavebex.djparty.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.quavebex.djparty.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.quavebex.djparty.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.currentLoadFileName = "";
            }
        }

        if (this.updaterReceiver == null) {

            IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Flags a cache file as not found in private SharedPreferences, skipping null or empty names,
     * and apply writes the change asynchronously. For example, "old" is stored as notfound_old =
     * true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(AUDIOCACHE_PREFS, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    if (edit != null) {
                        edit.putBoolean(AUDIOCACHE_NOTFOUND_PREFIX + fileName, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for fileName, unless the name is empty, the
     * map is null or a save of that same name is still in flight. A save of a different name may
     * start while another runs, and currentSaveFileName then tracks only the newer one.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {

        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.currentSaveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name so that getCacheMap can look it up while
            // the saver works.
            registerCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.quavebex.djparty.extra.FILENAME", fileName);
            // The saver hands this back with SAVED, so changes made while it runs stay unsaved.
            intent.putExtra("com.quavebex.djparty.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the start, so a second request for the same name is refused until the
            // saver reports back.
            this.currentSaveFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Looks up the registry, returning null for an empty name, a registry not yet created or an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * Folds the cache file fileName into the active cache. The map registered for it is adopted
     * as the current map, with the entries of the previous current map merged into it, and is
     * re-registered under currentFileName. The file is then deleted, flagged as not found and
     * dropped from the registry. Returns false when fileName is empty, equals currentFileName, or has
     * no registered map, because merging and deleting the active file would destroy it.
     */
    private boolean mergeAndDelete(String fileName) {

        boolean merged = false;
        if (!(fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName))) {
            AudioCacheMap cacheMap = getCacheMap(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    // The adopted map gets this service's callbacks, so its deletions and status
                    // changes are reported like those of the current map.
                    cacheMap.deleteCallback = this.deleteCallback;
                    cacheMap.statusListener = this.statusBroadcaster;
                    // Entries of the previous current map are merged in, unless both are the same
                    // object or there is no current map.
                    if (!(cacheMap == this.cacheMap || this.cacheMap == null)) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = cacheMap;
                    // The adopted map now also serves the current file name in the registry.
                    registerCacheMap(this.currentFileName, this.cacheMap);
                }
                File fileStreamPath = getFileStreamPath(fileName);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                // Deletion runs as a background task and its result is ignored. A missing file
                // skips the task, but the name is still flagged and unregistered.
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean bool) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                markNotFound(this, fileName);
                // Removing the name keeps getCacheMap from handing out the merged-away map again
                // under the deleted file's name.
                if (!(fileName == null || fileName.length() <= 0 || caches == null)) {
                    caches.remove(fileName);
                }
                merged = true;
            }
        }
        return merged;
    }


    /**
     * Starts a save of the current file only when status changed after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Tells clients that a requested URI needs no download because its file is already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String filename) {

        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.djparty.extra.FROM_URI", uri);
        intent.putExtra("com.quavebex.djparty.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * After creation both times are zero, so this returns false. Example: a save started at 1200
     * and confirmed sets lastSavedTime to 1200, and a change at 1300 then makes this true again.
     */
    private boolean hasUnsavedChanges() {
        return this.lastActivityTime > this.lastSavedTime;
    }

    /**
     * Each bind hands out a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Built once and reused, so progress updates edit the same builder. The channel id matches the
     * one created in onCreate, and the notification is ongoing and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /**
     * Removing a URI that is not present changes nothing.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            // Dropping the set when it empties keeps the null-means-none rule that isPending
            // relies on.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Releases one foreground hold, and the count is clamped at zero so an extra release cannot
     * leave it negative. At zero, the cache is saved if changed and stopForeground(true) removes
     * the notification.
     */
    private void releaseForeground() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last slash or, if there is none, after the last backslash; null
     * gives "". Examples: "/music/a.mp3" gives "a.mp3", a Windows-style path ending in backslash
     * b.mp3 gives "b.mp3", "dir/" gives "" and "plain" stays "plain".
     */
    static String fileNameFromPath(String toPath) {

        String calculatedTo = "";
        if (toPath == null) {
            return calculatedTo;
        }
        // A slash takes precedence over any backslash, so "a\b/c" gives "c".
        int lastIndex = toPath.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = toPath.lastIndexOf('\\');
        }
        if (lastIndex >= 0) {
            calculatedTo = toPath.substring(lastIndex + 1);
        } else {
            calculatedTo = toPath;
        }
        return calculatedTo;

    }

    /**
     * Adding a URI that is already present has no effect.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveCache(String fileName) {

        startSaver(fileName, this.cacheMap);
    }

    /**
     * The item setters below forward to the current map and do nothing once onDestroy has cleared
     * it.
     */
    public final void setItemProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemProgressStatus(String uri, int progress, CacheStatus cacheStatus) {

        if (this.cacheMap != null) {

            this.cacheMap.setProgressStatus(uri, progress, cacheStatus);
        }
    }

    public final void setItemStatus(String uri, CacheStatus cacheStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, cacheStatus);
        }
    }

    /**
     * Switches the current cache file. If no map is registered for the name, a fresh empty map is
     * registered and a load is started, so entries appear only when LOADED arrives. Otherwise the
     * registered map is adopted, absorbing the previous map when merge is true.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {

            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
            this.cacheMap.statusListener = this.statusBroadcaster;
            registerCacheMap(filename, this.cacheMap);
            // startLoad ignores this when a load of the same name is already in flight.
            this.startLoad(filename);
        } else {

            // Rewiring the callbacks lets a map created elsewhere report through this service.
            audioCacheMap.deleteCallback = this.deleteCallback;
            audioCacheMap.statusListener = this.statusBroadcaster;
            if (merge && (this.cacheMap != null) && (audioCacheMap != this.cacheMap)) {
                audioCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        // The name is switched in both branches, so loader results for the previous file no longer
        // match.
        this.currentFileName = filename;

    }

    /**
     * The flag overwrite, when true, skips the already-cached shortcut. The flag autoplay is sent as
     * AUTOPLAY, and pendingIntent, if given, is sent once the file is stored. Returns true without
     * any new work when the URI is already pending.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A repeat request for a pending URI returns before touching the foreground count, so no
        // unmatched hold is added.
        if (isPending(uri)) {
            return true;
        }
        // Foreground starts before the checks. Each early exit below calls releaseForeground to
        // undo this hold, while a started download leaves the release to a result broadcast.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // A missing map or an empty URI returns false after the hold is undone.
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            releaseForeground();
            return false;
        }
        // A URI the map reports as cached is served from disk only if its file still exists;
        // otherwise it is fetched again.
        if (!overwrite && this.cacheMap.isCached(uri)) {
            String filePath = this.cacheMap.getFilePath(uri);
            if (new File(filePath).exists()) {
                this.cacheMap.setStatus(uri, CacheStatus.READY);
                broadcastAlreadyInCache(uri, filePath);
                releaseForeground();
                return true;
            }
        }
        // No download is queued while offline, and false tells the caller that nothing was
        // started.
        if (!ConnectivityChecker.isConnected()) {
            releaseForeground();
            return false;
        }
        // Status is set before the worker starts, so clients see QUEUED through statusBroadcaster
        // before any DOWNLOADING event.
        this.cacheMap.setStatus(uri, CacheStatus.QUEUED);
        // The cache directory is created if missing, before any path inside it is handed to the
        // downloader.
        new File(this.cacheMap.getDirectory()).mkdirs();
        String tempPath = this.cacheMap.getTempPath(uri);
        this.cacheMap.setTempPath(uri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.quavebex.djparty.extra.FROM_URI", uri);
        intent.putExtra("com.quavebex.djparty.extra.TO_PATH", this.cacheMap.getFilePath(uri));
        intent.putExtra("com.quavebex.djparty.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.quavebex.djparty.extra.AUTOPLAY", autoplay);
        // The cache file name travels with the request, so FileDownloaderReceiver can tell whether
        // the result belongs to the current file or must go to AudioCacheUpdater.
        intent.putExtra("com.quavebex.djparty.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.quavebex.djparty.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.quavebex.djparty.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.quavebex.djparty.extra.OVERWRITE", false);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.quavebex.djparty.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);
        // The URI is recorded as pending only after the worker start, matching the hold taken
        // above.
        addPendingDownload(uri);
        return true;
    }


    /**
     * Starts AudioCacheLoader for toPath unless the name is empty or that load is already in
     * flight. A matching queued load is cleared so that it is not started twice.
     */
    final void startLoad(String toPath) {
        if (toPath != null && toPath.length() > 0 && !toPath.equals(this.currentLoadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavebex.djparty.extra.FILENAME", toPath);
            this.currentLoadFileName = toPath;
            this.startService(intent);
            if (toPath.equals(this.queuedLoadFileName)) {
                this.queuedLoadFileName = "";
            }
        }
    }

    /**
     * Directory of the current map, or "" after onDestroy.
     */
    public final String getCurrentCachePath() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }


    /**
     * The broadcast helpers below send AudioCache.* events within the process through
     * LocalBroadcastManager, with the DEFAULT category.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.djparty.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.djparty.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemEnabled(String fromUri, boolean enabled) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(fromUri, enabled);
        }
    }

    /**
     * Error without a message, with FILE set to the empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.djparty.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.djparty.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.quavebex.djparty.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return (this.pendingDownloads == null || fromUri == null) ? false : this.pendingDownloads.contains(fromUri);
    }

    /**
     * Same as download without overwrite, autoplay or a follow-up intent.
     */
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.djparty.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.djparty.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Returns false when there is no map, the name is empty, the device is offline or the entry is
     * not reported cached. Otherwise it returns true at once, before any file deletion finishes.
     */
    public final boolean deleteCacheItem(final String fileName) {

        if (this.cacheMap == null || fileName == null || fileName.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cacheMap.isCached(fileName)) {
            return false;
        }
        final String filePath = this.cacheMap.getFilePath(fileName);
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // The file is deleted in the background. The entry is reset to not cached and
                // READY only if that succeeds; otherwise an error broadcast carries the path.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            cacheMap.setCached(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fileName, filePath);
                            return;
                        }
                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(new String[]{filePath});
            } else {
                // With no file on disk there is nothing to delete, so the entry is reset at once
                // and no DELETED broadcast is sent.
                this.cacheMap.setCached(fileName, false);
                this.cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when no map is set.
     */
    public final CacheItem getCacheItem(String fileName) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public final boolean isItemDownloading(String fileName) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloading(fileName);
        }
        return false;
    }

    public final boolean isItemCached(String fileName) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fileName);
        }
        return false;
    }

    public final String getItemPath(String fileName) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(fileName);
        }
        return "";
    }

    public final String getItemName(String fileName) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(fileName);
        }
        return "";
    }


    /**
     * Announces that a cache file's entries are now in the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.djparty.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both load and save cancellations; the FILENAME extra names the file.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.quavebex.djparty.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavebex.djparty.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * Receivers are unregistered first, so no worker result can change state during teardown.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.currentSaveFileName = "";
        }
        if (this.loaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.currentLoadFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The save runs while cacheMap is still set, because startSaver needs it.
        saveIfChanged();
        // Detaching the callbacks stops a map still held in the static registry from reaching this
        // destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The flag forCurrentFile is true when the download was requested for the current cache file
     * (AUDIO_CACHE_FILENAME equals currentFileName). Without it, only URIs that the current map
     * still reports as downloading are acted on, so results that arrive after a file switch do not
     * touch unrelated entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every action shares the same gate: a URI is acted on only if it is non-empty and either
         * forCurrentFile is true or the current map reports it as downloading.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str2 = intent.getStringExtra("com.quavebex.djparty.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = false;
            if (str2 != null && str2.equals(currentFileName)) {
                forCurrentFile = true;
            }
            if ("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String str3 = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
                if (str3 != null && str3.length() > 0 && (forCurrentFile || cacheMap.isDownloading(str3))) {
                    String str4 = intent.getStringExtra("com.quavebex.djparty.extra.TO_PATH");
                    cacheMap.setStatus(str3, CacheStatus.DOWNLOADING);
                    // The URI joins the pending set here too, and re-adding one already pending
                    // has no effect.
                    addPendingDownload(str3);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.quavebex.djparty.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.quavebex.djparty.extra.FROM_URI", str3);
                    intent2.putExtra("com.quavebex.djparty.extra.TO_PATH", str4);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String str5 = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
                if (str5 != null && str5.length() > 0) {
                    if (forCurrentFile || cacheMap.isDownloading(str5)) {
                        String str6 = intent.getStringExtra("com.quavebex.djparty.extra.TO_PATH");
                        // The entry is marked cached before its status becomes DOWNLOADED, so
                        // listeners reacting to the status see it as cached.
                        cacheMap.setCached(str5, true);
                        cacheMap.setStatus(str5, CacheStatus.DOWNLOADED);
                        // The autoplay intent is sent only when AUTOPLAY is set, and a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.quavebex.djparty.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.quavebex.djparty.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePendingDownload, which would make isPending false.
                        // Only a counted result releases a foreground hold.
                        boolean counted = forCurrentFile || isPending(str5);
                        removePendingDownload(str5);
                        broadcastDownloaded(str5, str6);
                        if (counted) {
                            releaseForeground();
                        }
                    }
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        String str7 = intent.getStringExtra("com.quavebex.djparty.extra.TO_PATH");
                        // Forwarding needs the target cache name, the URI and the path. The
                        // updater receives all the original extras plus KEY and PATH.
                        if (!(str2 == null || str2.isEmpty() || str5 == null || str5.isEmpty() || str7 == null || str7.isEmpty())) {
                            Intent intent3 = new Intent("com.quavebex.djparty.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent3.putExtras(intent.getExtras());
                            }
                            intent3.putExtra("com.quavebex.djparty.extra.AUDIO_CACHE_FILENAME", str2);
                            intent3.putExtra("com.quavebex.djparty.extra.KEY", str5);
                            intent3.putExtra("com.quavebex.djparty.extra.PATH", str7);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                        }
                    }
                }
            } else if ("com.quavebex.djparty.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String str8 = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
                if (str8 != null && str8.length() > 0 && (forCurrentFile || cacheMap.isDownloading(str8))) {
                    // Missing byte counts default to 0.
                    long longExtra = intent.getLongExtra("com.quavebex.djparty.extra.PROGRESS_BYTES", 0);
                    long longExtra2 = intent.getLongExtra("com.quavebex.djparty.extra.TOTAL_BYTES", 0);
                    String str9 = intent.getStringExtra("com.quavebex.djparty.extra.TO_PATH");
                    if (str9 != null) {
                        // Only the bare file name is shown; for example, "/cache/a.mp3" shows
                        // "a.mp3".
                        str9 = AudioCacheService.fileNameFromPath(str9);
                    } else {
                        str9 = "";
                    }
                    // The bar takes TOTAL_BYTES as its maximum and PROGRESS_BYTES as its position,
                    // both cast to int. It reuses the shared notification id, so it updates the
                    // foreground notification.
                    Notification build = getNotificationBuilder().setContentText(str9).setProgress((int) longExtra2, (int) longExtra, false).build();
                    notificationManager.notify(R.id.audio_download_notification, build);
                }
            } else if ("com.quavebex.djparty.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String str10 = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
                if (str10 != null && str10.length() > 0 && (forCurrentFile || cacheMap.isDownloading(str10))) {
                    cacheMap.setStatus(str10, CacheStatus.CANCELLED);
                    // The hold is released only when the request is for the current file or still
                    // pending here.
                    if (forCurrentFile || isPending(str10)) {
                        removePendingDownload(str10);
                        releaseForeground();
                    }
                }
            } else if ("com.quavebex.djparty.FileDownloader.broadcast.ERROR".equals(action)) {
                String str11 = intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI");
                if (str11 != null && str11.length() > 0 && (forCurrentFile || cacheMap.isDownloading(str11))) {
                    cacheMap.setStatus(str11, CacheStatus.ERROR);
                    String str12 = intent.getStringExtra("com.quavebex.djparty.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error with FILE set to
                    // ""; otherwise the message is forwarded with the URI.
                    if (str12 == null || str12.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent intent4 = new Intent();
                        intent4.setAction("com.quavebex.djparty.AudioCache.broadcast.ERROR");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        intent4.putExtra("com.quavebex.djparty.extra.ERROR_MESSAGE", str12);
                        intent4.putExtra("com.quavebex.djparty.extra.FILE", str11);
                        localBroadcastManager.sendBroadcast(intent4);
                    }
                    if (forCurrentFile || isPending(str11)) {
                        removePendingDownload(str11);
                        releaseForeground();
                    }
                }
            }
        }
    }


    /**
     * Applies AudioCacheLoader results. MERGE_AND_DELETE results fold a file into the current
     * cache, while plain results count only for the current file or the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str2;
            if ("com.quavebex.djparty.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                if (str2 == null || str2.length() <= 0) {
                    return;
                }

                // A merge-and-delete load is applied whatever the current file is. Activity is
                // stamped only when the merge happened, so the merged entries get saved later.
                if (intent.getBooleanExtra("com.quavebex.djparty.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(str2)) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(str2);
                    }
                } else if (str2.equals(currentFileName)) {
                    // merge true keeps the entries gathered in the previous current map while the
                    // load ran, whenever the registered map is a different object.
                    setCurrentFile(str2, true);
                    if (str2.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(str2);
                    // Clearing this allows the same file to be loaded again.
                    currentLoadFileName = "";
                }
            } else if ("com.quavebex.djparty.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale cancellations are
                // dropped.
                if (str2 != null && str2.equals(currentLoadFileName)) {
                    broadcastCancelled(str2);
                    currentLoadFileName = "";
                }
            } else if ("com.quavebex.djparty.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                // A missing merge source is only flagged in SharedPreferences, and no error
                // reaches clients.
                if (intent.getBooleanExtra("com.quavebex.djparty.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, str2);
                } else if (str2 != null && str2.equals(currentLoadFileName)) {
                    broadcastError();
                    currentLoadFileName = "";
                }
            } else if ("com.quavebex.djparty.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                // Errors for merge-and-delete loads are not reported; other errors are reported
                // only when they match the load in flight.
                if (!intent.getBooleanExtra("com.quavebex.djparty.extra.MERGE_AND_DELETE", false) && str2 != null && str2.equals(currentLoadFileName)) {
                    broadcastError();
                    currentLoadFileName = "";
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results for the save in flight only. Each of SAVED, CANCELLED and
     * ERROR clears currentSaveFileName and starts any queued load, so a queued load waits until
     * the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.quavebex.djparty.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {

                    // Without the TIMESTAMP extra, the time of receipt is used.
                    lastSavedTime = intent.getLongExtra("com.quavebex.djparty.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quavebex.djparty.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.quavebex.djparty.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    currentSaveFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.quavebex.djparty.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {
                    broadcastCancelled(filename);
                    currentSaveFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.quavebex.djparty.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {
                    broadcastError();
                    currentSaveFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Applies AudioCacheUpdater results for downloads recorded in another cache file. The
     * foreground hold is released only for keys still pending, so a download already released in
     * FileDownloaderReceiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str2;
            PendingIntent pendingIntent;
            if ("com.quavebex.djparty.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.KEY");
                if (str2 != null && str2.length() > 0) {
                    String path = intent.getStringExtra("com.quavebex.djparty.extra.PATH");
                    // Autoplay is read from the extras the updater hands back.
                    if (intent.getBooleanExtra("com.quavebex.djparty.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("com.quavebex.djparty.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(str2)) {
                        removePendingDownload(str2);
                        broadcastDownloaded(str2, path);
                        releaseForeground();
                        return;
                    }
                    // A key that is no longer pending still gets a DOWNLOADED broadcast, without
                    // touching the count.
                    broadcastDownloaded(str2, path);
                }
            } else if ("com.quavebex.djparty.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.KEY");
                // Cancelled and failed updates only release a hold that is still pending, and no
                // client broadcast is sent.
                if (str2 != null && str2.length() > 0 && isPending(str2)) {
                    removePendingDownload(str2);
                    releaseForeground();
                }
            } else if ("com.quavebex.djparty.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                str2 = intent.getStringExtra("com.quavebex.djparty.extra.KEY");
                if (str2 != null && str2.length() > 0 && isPending(str2)) {
                    removePendingDownload(str2);
                    releaseForeground();
                }
            }
        }
    }

    /**
     * Adds nothing to the default low-memory handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Adds nothing to the default handling when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String fileName;
        // START only brings the service up and changes no state.
        if (action.equals("com.quavebex.djparty.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.quavebex.djparty.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless hasUnsavedChanges is true.
            // startSaver still refuses a save of a name already in flight.
            if (!intent.getBooleanExtra("com.quavebex.djparty.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.quavebex.djparty.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoad(fileName);
            return START_NOT_STICKY;
        } else if (!action.equals("com.quavebex.djparty.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.quavebex.djparty.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI"), intent.getBooleanExtra("com.quavebex.djparty.extra.OVERWRITE", false), intent.getBooleanExtra("com.quavebex.djparty.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quavebex.djparty.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.quavebex.djparty.AudioCache.action.DELETE")) {
                deleteCacheItem(intent.getStringExtra("com.quavebex.djparty.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
