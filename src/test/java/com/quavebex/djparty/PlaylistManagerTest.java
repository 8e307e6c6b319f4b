/*
 * Robolectric tests that send the app's intents to PlaylistManager through a fresh Host per test
 * and then check the outcome. The outcome is read through the stored status, the broadcasts Host
 * captured, the manager's last playlist and AudioService's current playlist. Most steps use run,
 * which starts an intent and settles so it finishes before asserting. The two cancel tests instead
 * start work, hold the worker at a blocking point (a named pipe or the AssetManager monitor), send
 * CANCEL, and only then release it. Listeners must be registered before the intent whose broadcast
 * they are meant to capture.
 */
package com.quavebex.djparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the playlist manager with the app's intents; checks statuses, broadcasts and playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are P plus "action." and a name, and broadcasts are P plus "broadcast." and a name;
     * every extra key is X plus a name.
     */
    private static final String P = PlaylistManager.getActionPrefix();
    private static final String X = "com.quavebex.djparty.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void loadsSavedPlaylistWhateverItsAge() throws Exception {
        // A timestamp of 1000 ms is decades old, yet with no MAX_AGE_MILLISECS extra the load
        // still reports FRESH.
        write("old.json", playlist(1000));
        // The returned list fills as broadcasts arrive, so it is registered before the intent
        // runs.
        List<Intent> loaded = host.listen(P + "broadcast.PLAYLIST_LOADED");
        run(loadIntent("old.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("party", loaded.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist playlist = last();
        assertEquals("Party", playlist.name);
        assertEquals("http://h/opening.mp3", playlist.tracks.get(0).source);
        assertSame(playlist, AudioService.getCurrentPlaylist());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // One hour old against a 60000 ms limit: 3600000 > 60000, so the load is STALE and a
        // PLAYLIST_NOT_LOADED broadcast carries that status.
        write("old.json", playlist(System.currentTimeMillis() - 3600000));
        write("bad.json", "not json");
        List<Intent> notLoaded = host.listen(P + "broadcast.PLAYLIST_NOT_LOADED");
        run(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", notLoaded.get(0).getStringExtra(X + "STATUS"));
        run(intent("LOAD", "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // An empty filename gives ERROR_LOADING, unlike a missing file, which gives NOT_FOUND.
        run(intent("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        run(intent("LOAD", "bad.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // None of the four failed loads set a last playlist.
        assertNull(last());
    }

    @Test
    public void expandsLoadedPlaylistAndSavesIt() throws Exception {
        // With nothing loaded yet, expanding fails.
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        load();
        List<Intent> expanded = host.listen(P + "broadcast.PLAYLIST_EXPANDED");
        run(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals("party", expanded.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist playlist = AudioService.getCurrentPlaylist();
        assertSame(last(), playlist);
        assertEquals(3, playlist.tracks.size());
        assertEquals("T Intro|http://h/intro.mp3|D Warm-up|audio|", text(playlist.tracks.get(0)));
        assertEquals("T Finale|http://h/finale.mp3|D Last dance|audio|", text(playlist.tracks.get(2)));
        // With SAVE_AFTER_EXPANDING the final status is SAVED rather than EXPANDED, and the file
        // appears in app storage.
        run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "out.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("out.json").exists());
    }

    @Test
    public void savesLastPlaylistSoALaterLoadGivesItBack() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.filenameFormat = "http://h/%s";
        playlist.tracks.add(new AudioItem("A", "http://h/a.mp3", "B", "audio", "http://h/a.png"));
        PlaylistManager.setLastPlaylist(playlist);
        List<Intent> saved = host.listen(P + "broadcast.PLAYLIST_SAVED");
        // SAVE without a FILENAME extra ends in ERROR_SAVING.
        run(intent("SAVE", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        run(intent("SAVE", "copy.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("copy.json", saved.get(0).getStringExtra(X + "FILENAME"));
        // Clearing the last playlist means the checks below see only what was read back from
        // copy.json.
        PlaylistManager.setLastPlaylist(null);
        run(loadIntent("copy.json"));
        assertEquals("mix", last().id);
        assertEquals("http://h/%s", last().filenameFormat);
        assertEquals("A|http://h/a.mp3|B|audio|http://h/a.png", text(last().tracks.get(0)));
    }

    @Test
    public void cancelWhileLoadingBlockedOnPipe() throws Exception {
        // mkfifo must exist on the host running the tests; opening the pipe for reading blocks
        // until a writer opens it.
        String pipe = host.app.getFileStreamPath("pipe.json").getPath();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        List<Intent> errors = host.listen(P + "broadcast.ERROR");
        // Started without settling, so the load runs while this thread continues.
        host.start(loadIntent("pipe.json"));
        // Once LOADING is set, the worker is held at opening the pipe until a writer opens it.
        await(() -> PlaylistStatus.LOADING == status());
        // While loading, only isLoadingOrExpanding is true.
        assertEquals("true false false", queries());
        host.start(intent("CANCEL", null));
        // Blocks until the loader has opened its end. AtomicFile reads only what the pipe holds
        // then, so JSON written now would race with it: the loader deterministically gets none.
        new FileOutputStream(pipe).close();
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(X + "STATUS"));
        // After cancelling, all three queries are false again and nothing was published.
        assertEquals("false false false", queries());
        assertNull(last());
        assertNull(AudioService.getCurrentPlaylist());
    }

    @Test
    public void cancelWhileExpandingBlockedOnAssets() throws Exception {
        Playlist loaded = load();
        // Holding this monitor makes the expander block when it reads the string arrays, keeping
        // it mid-expansion until the block ends.
        final Object assets = host.app.getResources().getAssets();
        synchronized (assets) {
            host.start(expand());
            // getStringArray locks the AssetManager; the expander is in place by then.
            await(() -> blockedOn(assets));
            // While expanding, all three queries are true.
            assertEquals("true true true", queries());
            host.start(intent("CANCEL", null));
        }
        // Leaving the synchronized block lets the expander continue, where it sees the cancel.
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("false false false", queries());
        // A cancelled expansion leaves the loaded playlist in AudioService.
        assertSame(loaded, AudioService.getCurrentPlaylist());

        // A CANCEL sent while nothing runs still applies to the next expand, which ends cancelled.
        host.start(intent("CANCEL", null));
        run(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private Playlist load() throws Exception {
        write("playlist.json", playlist(0));
        run(loadIntent("playlist.json"));
        return last();
    }

    private Intent expand() {
        // Expanding needs all four resource array ids.
        return intent("EXPAND", null).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent aimed at the PlaylistManager component.
        Intent intent = new Intent(P + "action." + action, null, host.app,
                PlaylistManager.class);
        // A null filename leaves the FILENAME extra absent instead of setting it to null.
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    private void run(Intent intent) throws Exception {
        host.start(intent);
        host.settle();
    }

    private Intent loadIntent(String filename) {
        // Built by PlaylistManager itself, so the tests use the same load intent other components
        // send.
        return PlaylistManager.createLoadIntent(host.app, filename);
    }

    private static Playlist last() {
        return PlaylistManager.getLastPlaylist();
    }

    /** What another component reads: isLoadingOrExpanding, isExpanding, isSavingOrExpanding. */
    private String queries() {
        return PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + PlaylistManager.isExpanding(host.app) + " "
                + PlaylistManager.isSavingOrExpanding(host.app);
    }

    private static String text(AudioItem t) {
        // String concatenation turns a null field into "null", so an empty image shows as nothing
        // between the last bar and the end.
        return t.title + "|" + t.source + "|" + t.description + "|" + t.type + "|" + t.image;
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    private void write(String name, String text) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String playlist(long timestampMillis) {
        // Written with single quotes and converted to double quotes, to avoid escaping inside the
        // Java literal.
        return ("{'id': 'party', 'name': 'Party', 'filenameFormat': 'http://h/%s', 'titleFormat': 'T %s',"
                + " 'descriptionFormat': 'D %s', 'timestampMillis': " + timestampMillis
                + ", 'tracks': [{'title': 'Opening', 'source': 'http://h/opening.mp3'}]}").replace('\'', '"');
    }

    private static boolean blockedOn(Object lock) {
        // Builds the same class@hex-identity-hash form that ThreadInfo.getLockName reports, so the
        // lock can be matched by name.
        String name = lock.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(lock));
        // True once any thread is BLOCKED waiting for this monitor; lock names are reported even
        // without monitor or synchronizer details.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            if (Thread.State.BLOCKED == info.getThreadState() && name.equals(info.getLockName())) {
                return true;
            }
        }
        return false;
    }

    /** Waits, up to ten seconds, for what another thread does. */
    private static void await(Callable<Boolean> done) throws Exception {
        // 10000000000 ns is ten seconds.
        long end = System.nanoTime() + 10000000000L;
        while (!done.call()) {
            // Fails with "timed out" once the deadline passes; yielding lets the worker thread
            // make progress between polls.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.yield();
        }
    }
}
