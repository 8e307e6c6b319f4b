/*
 * Tests the audio cache services under Robolectric against a local HTTP server that answers every
 * path with the same five bytes and varies only by prefix: /missing gets 404, /page is labelled
 * HTML and /slow sends one chunk, then waits on a latch. Each test drives the services through
 * Host, which runs started intents, waits for workers and drains the main looper. It then checks
 * the recorded local broadcasts, the service's query methods and the files in the app's storage.
 * Cancellation tests hold workers mid-task with the map's monitor or with named pipes, and find
 * their running task by reflection.
 */
package com.quavebex.djparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.quavebex.djparty.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the services read and write, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.quavebex.djparty.extra.";
    /**
     * Prefix of AudioCacheService's actions and broadcasts; "action.X" or "broadcast.X" is
     * appended to it.
     */
    private static final String CACHE = "com.quavebex.djparty.AudioCache.";
    /**
     * Every response body starts with these five bytes, so a finished download must equal them
     * exactly.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    /**
     * Counted down by the server once a /slow response's first bytes are flushed, so the test
     * knows the download is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds back the rest of a /slow response until the test or tearDown releases it; the handler
     * stops waiting after 10 seconds.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    /**
     * Request paths in order of arrival; its size shows whether a second download reached the
     * network.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; uri() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                // /page answers as HTML, /missing with 404 and /slow in chunked mode (length 0),
                // and each still carries the same bytes.
                boolean html = path.startsWith("/page");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : AUDIO.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(AUDIO);
                    if (path.startsWith("/slow")) {
                        body.flush();
                        firstChunkSent.countDown();
                        sendRest.await(10, TimeUnit.SECONDS);
                        body.write(new byte[100000]);
                    }
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so an interrupted wait is wrapped in one.
                    throw new IOException(e);
                }
            }
        });
        server.start();
        host = new Host();
        service = host.cacheService;
    }

    @After
    public void tearDown() {
        // Releases any /slow handler still waiting, before the server stops.
        sendRest.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action, String uri) {
        // An explicit intent, so Host.start can find the service class from its component.
        return new Intent(host.app, AudioCacheService.class).setAction(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    private static String last(List<Intent> intents) {
        // The greedy pattern strips everything up to the last dot, so
        // ...AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED; an empty list throws.
        return intents.get(intents.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    /** Waits until the service's worker thread has begun its load or save. */
    private static void awaitTask(Service worker) throws Exception {
        // Polls the private cacheTask field every 10 ms for up to about 10 seconds, and returns
        // either way without failing.
        Field field = worker.getClass().getDeclaredField("cacheTask");
        field.setAccessible(true);
        for (int i = 0; i < 1000 && field.get(worker) == null; i++) {
            Thread.sleep(10);
        }
    }

    private static File fifo(File file) throws Exception {
        // Opening a named pipe blocks until its other end is opened, which holds a worker inside
        // its file access; this needs the mkfifo command on the machine.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        return file;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        List<Intent> sent = host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE");
        String song = uri("song.mp3");
        // The first request fetches the track: DOWNLOADED is broadcast and the cached file holds
        // the served bytes.
        host.start(command("DOWNLOAD", song));
        host.settle();
        assertEquals("DOWNLOADED", last(sent));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(song)).toPath()));
        assertTrue(service.isItemCached(song));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URI is answered from the cache with ALREADY_IN_CACHE, and
        // the server still counts one request.
        host.start(command("DOWNLOAD", song));
        host.settle();
        assertEquals("ALREADY_IN_CACHE", last(sent));
        assertEquals(1, requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI still leaves the service out of the foreground, checked here without
        // settling.
        host.start(command("DOWNLOAD", ""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingTrackOrAPageEndsInError() throws Exception {
        List<Intent> errors = host.listen(CACHE + "broadcast.ERROR");
        // A 404 and an HTML body both end as ERROR, with no file left behind and one error
        // broadcast each.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            host.start(command("DOWNLOAD", uri(name)));
            host.settle();
            assertEquals(CacheStatus.ERROR, service.getCacheItem(uri(name)).status);
            assertFalse(service.isItemCached(uri(name)));
            assertFalse(new File(service.getItemPath(uri(name))).exists());
        }
        assertEquals(2, errors.size());
    }

    @Test
    public void deletesACachedTrackAndRefusesOneNotCached() throws Exception {
        List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
        String song = uri("song.mp3");
        host.start(command("DOWNLOAD", song));
        host.settle();
        // Deleting broadcasts DELETED with the URI and removes the file; a second delete of the
        // now uncached item returns false.
        host.start(command("DELETE", song));
        host.settle();
        assertEquals(song, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(service.getItemPath(song)).exists());
        assertFalse(service.isItemCached(song));
        assertFalse(service.deleteCacheItem(song));
    }

    @Test
    public void savesTheCacheOnlyWhenItChanged() throws Exception {
        List<Intent> saved = host.listen(CACHE + "broadcast.SAVED");
        // The QUEUED status marks the cache as changed, so the first only-if-changed save writes
        // a.cache.
        service.setItemStatus(uri("song.mp3"), CacheStatus.QUEUED);
        Intent save = new Intent(host.app, AudioCacheService.class).setAction(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "a.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        host.settle();
        assertEquals(1, saved.size());
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, "a.cache", null);
        assertEquals(CacheStatus.QUEUED, map.getItem(uri("song.mp3")).status);

        // With the file deleted and nothing changed since, the next only-if-changed save writes
        // nothing and broadcasts nothing.
        assertTrue(host.app.getFileStreamPath("a.cache").delete());
        host.start(save);
        host.settle();
        assertEquals(1, saved.size());
        assertFalse(host.app.getFileStreamPath("a.cache").exists());

        // A change made while a save runs, after it has written the file, is saved by the next one.
        host.start(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", false));
        // Runs whatever service the forced save started and waits for its worker, so that save is
        // complete before the status changes.
        host.start(shadowOf(host.app).getNextStartedService());
        host.waitForWorkers();
        Thread.sleep(2);
        service.setItemStatus(uri("song.mp3"), CacheStatus.READY);
        host.settle();
        host.start(save);
        host.settle();
        // Three broadcasts: the first save, the forced one and this one; the skipped save added
        // none.
        assertEquals(3, saved.size());
        map.load(host.app, "a.cache", null);
        assertEquals(CacheStatus.READY, map.getItem(uri("song.mp3")).status);
    }

    @Test
    public void openingACacheFileLoadsItsEntries() throws Exception {
        List<Intent> sent = host.listen(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        String song = uri("song.mp3");
        Files.write(host.app.getFileStreamPath("b.cache").toPath(),
                ("{\"items\":[{\"uri\":\"" + song + "\",\"path\":\"/music/b.mp3\",\"cached\":true,\"status\":\"DOWNLOADED\"}]}").getBytes());
        service.setCurrentFile("b.cache", false);
        // Both statuses are set before settling; afterwards the file's entry for song keeps its
        // path and cached flag, and new.mp3, which is absent from the file, keeps QUEUED.
        service.setItemStatus(song, CacheStatus.QUEUED);
        service.setItemStatus(uri("new.mp3"), CacheStatus.QUEUED);
        host.settle();
        assertEquals("LOADED", last(sent));
        assertTrue(service.isItemCached(song));
        assertEquals("/music/b.mp3", service.getItemPath(song));
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(uri("new.mp3")).status);

        // A missing file and a file that is not JSON both end the load in ERROR.
        for (String name : new String[] {"none.cache", "garbage.cache"}) {
            Files.write(host.app.getFileStreamPath("garbage.cache").toPath(), "not json".getBytes());
            sent.clear();
            service.setCurrentFile(name, false);
            host.settle();
            assertEquals("ERROR", last(sent));
        }
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        List<Intent> downloaded = host.listen(CACHE + "broadcast.DOWNLOADED");
        String song = uri("song.mp3");
        service.setCurrentFile("other.cache", false);
        host.settle();
        // The download is requested while other.cache is current and finishes only after
        // main.cache has replaced it; its result is written to other.cache, not to the current
        // cache.
        service.requestDownload(song);
        service.setCurrentFile("main.cache", false);
        host.settle();
        assertEquals(song, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap other = new AudioCacheMap();
        other.load(host.app, "other.cache", null);
        assertTrue(other.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, other.getItem(song).status);
        assertFalse(service.isItemCached(song));

        List<Intent> errors = host.listen("com.quavebex.djparty.AudioCacheUpdater.broadcast.ERROR");
        // A SET_DOWNLOADED intent without a filename, key or path is answered with exactly one
        // ERROR broadcast.
        host.start(new Intent("com.quavebex.djparty.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class));
        host.settle();
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelStopsTheSaverTheUpdaterAndTheLoader() throws Exception {
        List<Intent> cancelled = host.listen("com.quavebex.djparty.AudioCacheSaver.broadcast.CANCELLED",
                "com.quavebex.djparty.AudioCacheUpdater.broadcast.CANCELLED", "com.quavebex.djparty.AudioCacheLoader.broadcast.CANCELLED");
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(uri("song.mp3"), CacheStatus.READY);
        AudioCacheService.registerCacheMap("c.cache", map);
        // The saver is started, cancelled and destroyed while this thread holds the map's monitor;
        // the final check that c.cache does not exist shows it wrote nothing.
        synchronized (map) {
            host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "c.cache"));
            awaitTask(host.service(AudioCacheSaver.class));
            host.start(new Intent(host.app, AudioCacheSaver.class).setAction("com.quavebex.djparty.AudioCacheSaver.action.CANCEL"));
            host.destroy(host.service(AudioCacheSaver.class));
        }
        host.waitForWorkers();

        File pipe = fifo(host.app.getFileStreamPath("d.cache"));
        // d.cache is a pipe, so the updater blocks when it opens it, with its task already set,
        // and is cancelled and destroyed there.
        host.start(new Intent("com.quavebex.djparty.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "d.cache").putExtra(EXTRA + "KEY", uri("song.mp3")).putExtra(EXTRA + "PATH", "/music/song.mp3"));
        awaitTask(host.service(AudioCacheUpdater.class));
        host.start(new Intent("com.quavebex.djparty.AudioCacheUpdater.action.CANCEL", null, host.app, AudioCacheUpdater.class));
        host.destroy(host.service(AudioCacheUpdater.class));
        // Opening and closing the write end lets the blocked worker go on and see end of file, so
        // it can report its cancellation.
        new FileOutputStream(pipe).close();
        host.waitForWorkers();

        // The loader is held on the same pipe, destroyed mid-task and released the same way.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "d.cache"));
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        awaitTask(loader);
        host.destroy(loader);
        new FileOutputStream(pipe).close();
        host.settle();
        // One CANCELLED broadcast each from the saver, the updater and the loader.
        assertEquals(3, cancelled.size());
        assertFalse(host.app.getFileStreamPath("c.cache").exists());
    }

    @Test
    public void theDownloaderStopsWhenDestroyedAndKeepsAnExistingFile() throws Exception {
        List<Intent> sent = host.listen("com.quavebex.djparty.FileDownloader.broadcast.DOWNLOADED",
                "com.quavebex.djparty.FileDownloader.broadcast.CANCELLED");
        File target = new File(host.app.getFilesDir(), "slow.mp3");
        Intent download = new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri("slow.mp3"))
                .putExtra(EXTRA + "TO_PATH", target.getPath());
        host.start(download);
        FileDownloader downloader = host.service(FileDownloader.class);
        if (!firstChunkSent.await(10, TimeUnit.SECONDS)) {
            fail("no request");
        }
        // Destroyed after the first chunk arrives, the downloader reports CANCELLED and leaves no
        // partial file at the target.
        host.destroy(downloader);
        sendRest.countDown();
        host.settle();
        assertEquals("CANCELLED", last(sent));
        assertFalse(target.exists());

        // With the target already present, a new download reports DOWNLOADED without another
        // request, so requests still holds only the slow one.
        Files.write(target.toPath(), AUDIO);
        host.start(download);
        host.settle();
        assertEquals("DOWNLOADED", last(sent));
        assertEquals(1, requests.size());
    }

    @Test
    public void theCacheDropsItsLeastRecentlyUsedTrack() throws Exception {
        List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
        String first = uri("first.mp3");
        String second = uri("second.mp3");
        File firstFile = new File(service.getItemPath(first));
        File secondFile = new File(service.getItemPath(second));
        firstFile.getParentFile().mkdirs();
        Files.write(firstFile.toPath(), AUDIO);
        Files.write(secondFile.toPath(), AUDIO);
        service.setItemStatus(first, CacheStatus.DOWNLOADED);
        service.setItemStatus(second, CacheStatus.DOWNLOADED);
        // Reading first makes second the least recently used entry.
        service.getCacheItem(first);
        // With a default size of N, the two downloaded tracks plus N-1 new entries make N+1, one
        // too many, so exactly one entry is dropped: second, whose file is deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemStatus(uri("track" + i + ".mp3"), CacheStatus.READY);
        }
        host.settle();
        assertEquals(1, deleted.size());
        assertEquals(second, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(secondFile.exists());
        assertTrue(firstFile.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsAndSetsItems() throws Exception {
        // The binder hands back the service itself, so the client calls it directly.
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> changes = host.listen(CACHE + "broadcast.STATUS_CHANGE");
        String song = uri("music/song.mp3?session=1");
        client.setItemStatus(song, CacheStatus.DOWNLOADING);
        host.settle();
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(song, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheStatus.DOWNLOADING, client.getCacheItem(song).status);
        // The item name is the URI's last path segment without its query: music/song.mp3?session=1
        // gives song.mp3, stored under the current cache path.
        assertEquals("song.mp3", client.getItemName(song));
        assertEquals(client.getCurrentCachePath() + "/song.mp3", client.getItemPath(song));
        assertFalse(client.isItemCached(song));
    }
}
