/*
 * Drives AudioplayerActivity with a Host standing in for the system. Each test writes a playlist,
 * and sometimes a cache file, into the app's files, builds the activity, settles, taps grid cells
 * and checks the grid, track line, info dialog, toast and cover. Tag reads are faked through
 * ShadowMediaMetadataRetriever, keyed by the cached file's path. Each test makes a new Host, so
 * static state left by earlier tests is cleared first.
 */
package com.quavebex.djparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * The second track's source; the cache entry, the info dialog and the download request are all
     * keyed by it.
     */
    private static final String URI = "http://127.0.0.1:1/bassline.mp3";
    private Host host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;

    private void launch(String image) throws Exception {
        // Two tracks; only the second carries the image field, which tests set to a file URL or
        // leave empty.
        write(AudioplayerActivity.PLAYLIST_FILE, "{\"id\":\"party\",\"tracks\":[{\"title\":\"Opening\",\"source\":\"http://127.0.0.1:1/opening.mp3\"},"
                + "{\"title\":\"Bassline\",\"source\":\"" + URI + "\",\"image\":\"" + image + "\"}]}");
        // setup() runs create, start and resume; settling then lets started services and their
        // results finish before any check.
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        host.settle();
    }

    private void write(String name, String text) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A cache file that holds the second track, with its audio file. */
    private String cacheTrack() throws Exception {
        File file = new File(host.app.getFilesDir(), "bassline.mp3");
        // The entry is marked cached and DOWNLOADED and points at a real three-byte file; its path
        // is returned so tests can attach fake tags to it.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        write(AudioplayerActivity.CACHE_FILE, "{\"items\":[{\"uri\":\"" + URI + "\",\"path\":\"" + file.getPath() + "\",\"cached\":true,\"status\":\"DOWNLOADED\"}]}");
        return file.getPath();
    }

    private TextView cell(int position) {
        // Only cells already laid out have a holder.
        return (TextView) ((RecyclerView) activity.findViewById(R.id.track_grid)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws Exception {
        cell(position).performClick();
        // Settling lets the tag read, the dialogs and any download request finish before the test
        // looks.
        host.settle();
    }

    private String trackLine() {
        return ((TextView) activity.findViewById(R.id.track_line)).getText().toString();
    }

    private String infoDialog() {
        // Dialog id 2 is the track info, and it must be showing.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void showsThePlaylistInTheGrid() throws Exception {
        host = new Host();
        launch("");
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.track_grid)).getAdapter().getItemCount());
        assertEquals("Opening", cell(0).getText().toString());
        assertEquals("Bassline", cell(1).getText().toString());
    }

    @Test
    public void theScreenSurvivesHomeBackAndRotation() throws Exception {
        host = new Host();
        launch("");
        // Home is pause, save state and stop; back is restart, start and resume; then recreate
        // stands in for rotation, and the new activity must show the same titles.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().start().resume();
        activity = controller.recreate().get();
        host.settle();
        assertEquals("Opening", cell(0).getText().toString());
        assertEquals("Bassline", cell(1).getText().toString());
    }

    @Test
    public void tappingACachedTrackShowsItsTags() throws Exception {
        host = new Host();
        String path = cacheTrack();
        // Fake tags are registered for the cached file's path before launch, so the tag read finds
        // them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Kay");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        launch("");
        tap(1);
        // A progress dialog shows while the tags are read, and no dialog with id 3 is created.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        // The message lists each field's label and value, with an empty comment, and the track
        // line joins title and artist with " - ".
        assertEquals("Title\nBassline\n\nArtist\nDJ Kay\n\nAlbum\nNight\n\nGenre\nHouse\n\nComment\n\n\nSource\n" + URI, infoDialog());
        assertEquals("Bassline - DJ Kay", trackLine());
    }

    @Test
    public void tappingATrackNotCachedShowsItsTitleAndAsksForItsDownload() throws Exception {
        host = new Host();
        List<Intent> downloads = host.listen("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADING");
        launch("");
        tap(1);
        // Without a cached file the fields stay empty, the track line is the title alone, and one
        // DOWNLOADING broadcast asks for the URI.
        assertEquals("Title\nBassline\n\nArtist\n\n\nAlbum\n\n\nGenre\n\n\nComment\n\n\nSource\n" + URI, infoDialog());
        assertEquals("Bassline", trackLine());
        assertEquals(1, downloads.size());
        assertEquals(URI, downloads.get(0).getStringExtra("com.quavebex.djparty.extra.FROM_URI"));
    }

    @Test
    public void aFailedReadShowsAToast() throws Exception {
        host = new Host();
        // The retriever throws for the cached file, so the tap ends in the
        // unable_to_get_track_info toast and an empty track line.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cacheTrack()), new IllegalArgumentException("unreadable"));
        launch("");
        tap(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("", trackLine());
    }

    @Test
    public void loadsTheCoverAndDoesNotAskAgainForOneThatFailed() throws Exception {
        host = new Host();
        File image = new File(host.app.getFilesDir(), "cover.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        File missing = new File(host.app.getFilesDir(), "missing.png");
        launch("file://" + image.getPath());
        ImageView cover = (ImageView) activity.findViewById(R.id.cover);
        tap(1);
        // A readable cover file gives the ImageView a drawable.
        assertNotNull(cover.getDrawable());

        activity.finish();
        launch("file://" + missing.getPath());
        cover = (ImageView) activity.findViewById(R.id.cover);
        tap(1);
        // A cover that cannot be read is remembered in failedImageUrl; once the file exists,
        // tapping again still leaves the cover empty, so the failed URL is not requested again.
        assertEquals("file://" + missing.getPath(), activity.failedImageUrl);
        Files.copy(image.toPath(), missing.toPath());
        tap(1);
        assertNull(cover.getDrawable());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void gridColumnsFollowTheScreenWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // At xxhdpi, 1440 px is 480 dp; at that width the manager, which was given 3, lays out 4
        // columns.
        activity.setContentView(view, new ViewGroup.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440, view.getWidth());
        assertEquals(4, manager.getSpanCount());

        ((ViewGroup) view.getParent()).removeView(view);
        // Detached, the manager computes 3; re-attached at the same width, it lays out 4 again.
        assertEquals(3, manager.computeSpanCount(3));
        activity.setContentView(view, new ViewGroup.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
