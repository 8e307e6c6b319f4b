/*
 * Runs playlist work for intents queued to an IntentService, with onHandleIntent dispatching on
 * the action string. LOAD goes through loadPlaylist to a fresh PlaylistLoader, EXPAND through a
 * PlaylistExpander fed from string-array resources, and SAVE through savePlaylist to a
 * PlaylistLoader's save. Every step records its outcome with setStatus, which updates the status
 * field and shared preferences, then announces it with a local broadcast whose extras carry the
 * filename, playlist id or status name. The static lastPlaylist links the actions: a successful
 * LOAD or EXPAND stores its result there, and EXPAND and SAVE read it back. Cancellation arrives
 * on the main thread through onStartCommand or onDestroy, which mark the current loader or
 * expander and the cancelled flag; the worker checks these after each step returns.
 */
package com.quavebex.djparty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavebex.djparty.Playlist.PlaylistExpander;
import com.quavebex.djparty.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports
 * results as local broadcasts. Each status change is also written to shared preferences, so other
 * components can query it through readStatus without binding.
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate. All broadcasts go through it, so they reach only receivers registered with
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each LOAD and each save with a new loader, so a cancel reaches only the one
     * currently in the field.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Replaced by each EXPAND, so a cancel reaches only the current expansion.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Only ever set to true. A new service instance starts with it false, and LOAD and EXPAND
     * check it after their work.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; the IntentService stops once its queue is
     * empty. EXPAND and SAVE work on this value, so they need an earlier LOAD or EXPAND in the
     * same process.
     */
    private static Playlist lastPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();

        // Get reference to local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is acted on here, on the main thread, because a queued intent would wait behind
        // the running one. It is still handed to super, so it is queued as well and reaches the
        // no-op branch.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (null != this.playlistLoader) {
                // The loader is cancelled through its state field. The worker sees it through
                // isCancelled() once load returns.
                this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
            }

            if (null != this.playlistExpander) {
                // cancel marks the expander CANCELLED whatever its state, so even a finished
                // expansion is reported as cancelled if the worker has not yet checked it.
                this.playlistExpander.cancel();
            }

            // Stopping the service will remove any outstanding intents
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Try and cancel any ongoing processing if being destroyed
        if (PlaylistStatus.SAVING != status
                && null != playlistLoader
                && (PlaylistLoader.State.PENDING == playlistLoader.state
                || PlaylistLoader.State.RUNNING == playlistLoader.state)) {
            // Only PENDING or RUNNING loaders are marked, so a loader that already ended keeps
            // FINISHED, FAILED or CANCELLED.
            this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
        }

        if (null != playlistExpander
                && (PlaylistExpander.State.PENDING == playlistExpander.state
                || PlaylistExpander.State.RUNNING == playlistExpander.state)) {
            // Likewise only an unfinished expander is cancelled; a FINISHED one keeps its result.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    public PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true until
                // loadPlaylist or this branch sets a final status.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, a file older than one day counts as stale. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename skips loading and ends as ERROR_LOADING. The error
                // broadcast then omits the filename when it is null.
                if (null != filename && !"".equals(filename)) {
                    // Returns null for STALE, NOT_FOUND, ERROR_LOADING or a cancelled load.
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns, so a cancel that arrives during the load
                    // still reports CANCELLED_LOADING and leaves the last playlist unchanged.
                    if (this.cancelled
                            || (null != this.playlistLoader && this.playlistLoader.isCancelled())
                            || (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
                        // Loading has been cancelled!

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING as its status, together
                        // with the filename.
                        this.broadcastError(filename, null);
                        return;
                    }

                    // On success the last playlist is replaced and LOADED is sent with the
                    // filename and id. Status stays FRESH, as loadPlaylist set it.
                    if (null != loadedPlaylist) {
                        if (null != loadedPlaylist) {
                            final Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getLastPlaylist see the new playlist.
                            setLastPlaylist(loadedPlaylist);
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            // The id comes from the file's "id" field and is an empty string when
                            // that field is absent.
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    } else {
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING alike; receivers tell them
                        // apart by the status extra.
                        final Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader ended in the FAILED state
                        // without throwing.
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand is the last one held in memory, not an id taken from the
                // intent.
                final Playlist playlist = PlaylistManager.getLastPlaylist();
                // Without a last playlist EXPAND fails at once, and the error broadcast carries no
                // filename or id.
                if (null == playlist) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    // Captured up front for the error broadcasts below, which name the playlist
                    // being expanded.
                    final String playlistId = playlist.id;

                    Playlist updatedOrCopy = null;

                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before resources are touched, so a cancel that already reached
                    // onStartCommand stops EXPAND without reading the arrays.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        final Resources res = this.getResources();

                        if (null != res) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while it runs.
                            this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

                            if (null != this.playlistExpander) {
                                // All four arrays must have the same length; otherwise expand
                                // leaves no tracks and this branch ends as ERROR_EXPANDING.
                                final String[] files = res.getStringArray(playlistFilesResId);
                                final String[] titles = res.getStringArray(playlistTitlesResId);
                                final String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                                final String[] trackTypes = res.getStringArray(playlistTrackTypesResId);

                                // Carry the playlist's properties over to the expander
                                final PlaylistExpander expander = this.playlistExpander;
                                // Tracks are built with the last playlist's formats. A format
                                // missing from a loaded file arrives here as "%s" from load's
                                // defaults.
                                expander.filenameFormat = playlist.filenameFormat;
                                expander.titleFormat = playlist.titleFormat;
                                expander.key = playlist.key;
                                expander.descriptionFormat = playlist.descriptionFormat;

                                // Gives null when the lengths differ or the expander was cancelled
                                // before storing tracks; otherwise a new Playlist with the same id
                                // and name.
                                updatedOrCopy = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }

                    // Checked even when a result exists, so a cancel that arrived after expand
                    // returned still discards it and the last playlist stays as it was.
                    if (null != this.playlistExpander
                            && this.playlistExpander.isCancelled()) {
                        // Expanding a playlist has been cancelled!

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (null != updatedOrCopy) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Called before the expanded broadcast and before the last playlist is
                        // replaced.
                        AudioService.onPlaylistExpanded(updatedOrCopy);

                        // Broadcast that the expanded playlist is available and store it as the last playlist
                        if (null != updatedOrCopy) {
                            final Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaces the last playlist, so a later SAVE writes the expanded
                            // result.
                            setLastPlaylist(updatedOrCopy);
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, updatedOrCopy.id);
                            this.localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                            // then SAVED or ERROR_SAVING.
                            this.savePlaylist(updatedOrCopy, filename);
                        }
                    } else {
                        // Reached when no expanded playlist came back without a cancel, as when
                        // the arrays differ in length.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before saving starts, so onDestroy leaves the save loader running.
                this.setStatus(PlaylistStatus.SAVING);

                // Null if no LOAD or EXPAND has succeeded in this process; savePlaylist then
                // reports ERROR_SAVING.
                final Playlist lastPlaylist = PlaylistManager.getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NO-OP as cancelling is handled in #onStartCommand
            }
        }
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
     * or empty, or save throws IOException. SAVED is set only when save returns normally.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the playlist if one is available
        if (null != playlist
                && null != filename
                && !"".equals(filename)) {
            // Set again here because the EXPAND path calls this method directly.
            this.setStatus(PlaylistStatus.SAVING);

            // Create a loader holding the playlist to save
            this.playlistLoader = new PlaylistLoader(playlist);

            if (null == playlistLoader) {
                return;
            }

            try {
                // save throws before SAVED is set, so SAVED and its broadcast follow only a
                // committed write.
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                // Any IOException, including a JSON error that save wraps, falls through to the
                // ERROR_SAVING report below.
                e.printStackTrace();
            }
        }

        // Reached both for missing input and after a caught IOException. The error broadcast
        // includes the filename when one was given.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns a playlist only if the load finished without being cancelled or failing and the data
     * is fresh enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A fresh loader per call, so its tracks list starts empty and earlier loads are never
        // appended to.
        this.playlistLoader = new PlaylistLoader();

        if (null != this.playlistLoader) {
            try {
                // Taken before loading, so the time the load itself takes does not add to the age.
                final long checkAgeMillisecs = System.currentTimeMillis();

                // Throws FileNotFoundException for a missing file and IOException for unreadable
                // data. If cancelled, it returns normally in the CANCELLED state.
                this.playlistLoader.load(this, filename);

                // A cancelled load falls through to return null without setting a status, leaving
                // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                if (!this.playlistLoader.isCancelled()
                        && PlaylistLoader.State.FAILED != this.playlistLoader.state) {
                    final long actualAgeMillisecs = (checkAgeMillisecs - this.playlistLoader.timestampMillis);

                    // A max age of 0 or less accepts any age. Otherwise a timestamp in the future,
                    // giving a negative age, also counts as stale. With the 86,400,000 ms default,
                    // data 25 hours old gives 90,000,000 ms and is STALE.
                    if (maxAgeMillisecs <= 0
                            || (actualAgeMillisecs >= 0
                            && actualAgeMillisecs <= maxAgeMillisecs)) {
                        // Create a playlist from the loaded data
                        final Playlist playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Notified before onHandleIntent checks for a cancel, so this runs even if
                        // the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fne) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Addresses the service class directly, with the LOAD action and no data URI.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0l is a long, so getLongExtra reads it. An int extra would be read back as the one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * SHARED_PREFS_NAME_PREFIX is a compile-time constant. getActionPrefix therefore returns the
     * full prefix even though these fields are initialised before its declaration.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys are fixed literals, not built from getActionPrefix like the action and broadcast
     * names.
     */
    private static final String EXTRA_FILENAME = "com.quavebex.djparty.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavebex.djparty.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavebex.djparty.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.quavebex.djparty.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.quavebex.djparty.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavebex.djparty.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavebex.djparty.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavebex.djparty.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavebex.djparty.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers match on these exact strings, and every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;

    /**
     * Serves both as the shared preferences file name and, through getActionPrefix, as the start
     * of every action and broadcast name.
     */
    private static final String SHARED_PREFS_NAME_PREFIX = "com.quavebex.djparty.Audioplayer_1578264542_7184da98d8.PlaylistManager";
    /**
     * Key of the single status entry in that preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Adds a dot, so ACTION_LOAD is this prefix followed by "action.LOAD" after the dot.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_NAME_PREFIX + ".";
    }

    /**
     * Sent only after save returned normally, and carries just the filename.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes before returning, so readStatus in another component sees the new
     * value at once.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the status extras of later broadcasts, while the preference copy serves
        // readStatus.
        this.status = status;
        this.persistStatus(PREF_STATUS, status);
    }

    /**
     * Reads the value setStatus last stored. It returns UNKNOWN when the file has no entry, as
     * before any action has run.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same file name and key as persistStatus, or the stored status is never
        // found.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME_PREFIX, android.content.Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains(PREF_STATUS)) {

            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Stores the enum's name, which readStatus turns back with valueOf, so renaming a
     * PlaylistStatus constant makes stored values unreadable.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME_PREFIX, android.content.Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name, so it must be called after setStatus. Filename and
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        // Static and shared by every instance; LOAD and EXPAND write it from the worker thread.
        return PlaylistManager.lastPlaylist;
    }

    /**
     * Within this class only successful LOAD and EXPAND call this; SAVE reads the value without
     * changing it.
     */
    static void setLastPlaylist(final Playlist playlist) {
        PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * These read the persisted value, which keeps the last status set even after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Also true during the save that EXPAND can run after expanding, since savePlaylist sets
        // SAVING then.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
}
