/*
 * onCreate builds the screen, starts the playlist load and the cache service, and binds to the
 * service. Playlist broadcasts refill the grid adapter from AudioService, and a tap on a row calls
 * selectTrack. selectTrack shows a progress dialog and, where the bound cache holds the track,
 * reads its metadata on a background thread and posts the result back to the main thread through
 * handler. The static helpers take the activity as an argument and work on its fields, and
 * showCover drops a cover that belongs to a track no longer shown.
 */
package com.quavebex.djparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the cover of the track shown, its track line and the grid of the current
 * playlist's tracks. Tapping a track shows its info, read from the cached file where there is one.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Passed to PlaylistManager.createLoadIntent in onCreate.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Handed to the cache service through setCurrentFile once it is bound.
     */
    static final String CACHE_FILE = "audio.cache";
    private static final int GRID_COLUMNS = 2;

    /**
     * These fields start empty so showTrackLine and composeInfoText show blanks rather than null
     * before any info arrives.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoSource = "";
    /**
     * Gates showTrackLine; selectTrack clears it for each new track.
     */
    boolean trackInfoReady;
    /**
     * selectTrack does not load a cover whose URL equals this value.
     */
    String failedImageUrl;

    private String infoText = "";
    /**
     * Compared by identity in showCover to tell whether a result still belongs to the track shown.
     */
    private AudioItem currentItem;
    private ImageView coverView;
    private TextView trackLine;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and after it disconnects; every use checks for null first.
     */
    private AudioCacheControl audioCache;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tied to the main looper so the background read in readTrackInfo can hand its result to the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is a ServiceBinder of AudioCacheService; the generic
            // type cannot be checked at run time, which is why the warning is suppressed.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.setCurrentFile(CACHE_FILE, false);
            // Assigned only after setCurrentFile, so selectTrack never uses the service before its
            // file is set.
            audioCache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The playlist is read from AudioService rather than from the broadcast, so both
            // actions are handled the same way; a null playlist empties the grid.
            Playlist playlist = AudioService.getCurrentPlaylist();
            adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        coverView = findViewById(R.id.cover);
        trackLine = findViewById(R.id.track_line);

        // The grid is built in code and added to grid_container, filling it.
        RecyclerView grid = new RecyclerView(this);
        grid.setId(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.grid_container)).addView(grid,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started so a quick PLAYLIST_LOADED is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        Intent cacheIntent = new Intent(this, AudioCacheService.class);
        cacheIntent.setAction("com.quavebex.djparty.AudioCache.action.START");
        // The service is started as well as bound, so it is not tied only to this activity's
        // binding and can keep running after unbindService in onDestroy.
        startService(cacheIntent);
        // Binding is asynchronous: audioCache stays null until onServiceConnected, and taps made
        // before then skip the cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate so neither the broadcast manager nor the
        // service connection keeps the destroyed activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made here are cached by id, so the info dialog keeps the text it was built with
        // until removeInfoDialog drops it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate because the metadata read reports no progress.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Makes item the track shown: loads its cover and reads its info, from the cached file where
     * the cache holds it; otherwise asks for its download so that its info is there next time.
     */
    void selectTrack(AudioItem item) {
        currentItem = item;
        // Cleared first so showTrackLine blanks the previous track's line until the new info is
        // ready.
        trackInfoReady = false;
        showTrackLine(this);
        // The old cover is cleared at once; a new one appears only if its load returns while this
        // item is still current.
        coverView.setImageDrawable(null);
        // A null or empty image, or the URL held in failedImageUrl, skips the cover load.
        if (item.image != null && item.image.length() > 0 && !item.image.equals(failedImageUrl)) {
            ImageLoader.load(item.image, new AudioplayerActivity$16(this, item));
        }
        // The progress dialog is shown before either branch runs.
        showDialog(3);
        // Without a bound service this falls to the else branch, and no download is requested.
        if (audioCache != null && audioCache.isItemCached(item.source)) {
            readTrackInfo(audioCache.getItemPath(item.source), new AudioplayerActivity$17(this, item));
        } else {
            new AudioplayerActivity$18(this, item).run();
            if (audioCache != null) {
                // A download is requested only here, for tracks not yet cached.
                audioCache.requestDownload(item.source);
            }
        }
    }

    private void readTrackInfo(final String path, final TrackInfoCallback callback) {
        // AsyncTask.execute runs the Runnable on the serial background executor, so reads for
        // quick taps run one after another.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // info is null only when artist, album and genre are all missing; otherwise
                    // each missing one becomes "".
                    final TrackInfo info = artist == null && album == null && genre == null ? null
                            : new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                    // Posted so the callback runs on the main thread, where the views may be
                    // touched.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // setDataSource throws a RuntimeException for a bad or unreadable path; that
                    // case posts AudioplayerActivity$19 instead of calling the callback.
                    handler.post(new AudioplayerActivity$19(AudioplayerActivity.this));
                } finally {
                    try {
                        // Released in finally so the retriever is freed on both paths; a failure
                        // while releasing is only logged.
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Shows the loaded cover, where item is still the track shown.
     */
    static void showCover(AudioplayerActivity activity, AudioItem item, LoadedImage image) {
        // Example: tap A, then tap B before A's cover arrives; when A's image comes back, item is
        // A but currentItem is B, so it is dropped. A null image is ignored too.
        if (item == activity.currentItem && image != null) {
            activity.coverView.setImageBitmap(image.bitmap);
        }
    }

    /**
     * Removes the info dialog built for an earlier track, so that showDialog(2) builds it anew.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        // removeDialog drops the cached instance, so the next showDialog(2) calls onCreateDialog
        // again and picks up the current infoText.
        activity.removeDialog(2);
    }

    /**
     * Composes the info dialog's text, each field under its label.
     */
    static void composeInfoText(AudioplayerActivity activity) {
        // Only builds the string; the dialog shows it after removeInfoDialog and showDialog(2).
        activity.infoText = activity.getString(R.string.label_title) + "\n" + activity.infoTitle + "\n\n"
                + activity.getString(R.string.label_artist) + "\n" + activity.infoArtist + "\n\n"
                + activity.getString(R.string.label_album) + "\n" + activity.infoAlbum + "\n\n"
                + activity.getString(R.string.label_genre) + "\n" + activity.infoGenre + "\n\n"
                + activity.getString(R.string.label_comment) + "\n" + activity.infoComment + "\n\n"
                + activity.getString(R.string.label_source) + "\n" + activity.infoSource;
    }

    /**
     * Shows the track line, title and artist, once the track's info is ready; empty before.
     */
    static void showTrackLine(AudioplayerActivity activity) {
        String line = "";
        if (activity.trackInfoReady) {
            // Example: title "Song" and artist "Band" give "Song - Band"; a null or empty artist
            // gives "Song".
            line = activity.infoArtist != null && activity.infoArtist.length() > 0
                    ? activity.infoTitle + " - " + activity.infoArtist : activity.infoTitle;
        }
        activity.trackLine.setText(line);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Replaced as a whole by playlistReceiver, after which notifyDataSetChanged redraws every
         * row.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Converts 16 dp to pixels: at density 2.0 that is 32 px on each side.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the item it shows, so after recycling a tap acts on the row's
            // current track.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        AudioItem item;

        TrackHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // item is null until the holder is first bound.
            if (item != null) {
                selectTrack(item);
            }
        }
    }
}
