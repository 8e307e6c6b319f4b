/*
 * Holds a playlist's fields in memory and offers two ways to fill them. PlaylistLoader reads them
 * from, and writes them to, a JSON file in the app's private files through AtomicFile.
 * PlaylistExpander builds tracks from parallel string arrays by applying the playlist's format
 * strings. Both workers carry a volatile state that another thread may set to CANCELLED, and their
 * loops poll it between tracks and stop early. The copying constructor turns a loader's contents
 * into a separate Playlist, and toPlaylist does the same for an expander.
 */
package com.quavebex.djparty;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, the formats its tracks were expanded with, its key and its tracks.
 */
public class Playlist {

    public String id;
    public String name;
    public String filenameFormat;
    public String titleFormat;
    public String descriptionFormat;
    public String key;
    /**
     * Starts empty, never null, so load can append to it directly.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Leaves every field but tracks null; PlaylistLoader and PlaylistExpander fill them in.
     */
    Playlist() {
    }

    /**
     * Takes what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        this.id = read.id;
        this.name = read.name;
        this.filenameFormat = read.filenameFormat;
        this.titleFormat = read.titleFormat;
        this.descriptionFormat = read.descriptionFormat;
        this.key = read.key;
        // Copies the list, so tracks added to this playlist leave the loader's list unchanged; the
        // AudioItem objects themselves are shared.
        this.tracks = new ArrayList<>(read.tracks);
    }

    /**
     * Reads a playlist from, or writes it to, an app's private file as JSON.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile because another thread may set CANCELLED while load runs; load polls it between
         * tracks.
         */
        public volatile State state = State.PENDING;
        /**
         * Epoch milliseconds: load reads it from the file, and save sets it to the current time.
         */
        public long timestampMillis;
        /** What load reads into, or the playlist save writes. */
        final Playlist playlist;

        public PlaylistLoader() {
            this(new Playlist());
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return State.CANCELLED == this.state;
        }

        /**
         * Stops with the tracks read so far once state turns CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File path = context.getFileStreamPath(filename);
            if (!path.exists()) {
                throw new FileNotFoundException(path.getAbsolutePath());
            }
            // A loader cancelled before starting returns without reading and keeps CANCELLED. The
            // missing-file check above still runs first and can throw.
            if (isCancelled()) {
                return;
            }
            this.state = State.RUNNING;
            try {
                // Reading through AtomicFile matches how save writes, so a backup left by an
                // interrupted write is used instead of a partial file.
                JSONObject object = new JSONObject(new String(new AtomicFile(path).readFully(), StandardCharsets.UTF_8));
                Playlist read = this.playlist;
                read.id = object.optString("id");
                read.name = object.optString("name");
                // Missing formats default to "%s", which String.format passes through unchanged:
                // "%s" with "intro" gives "intro".
                read.filenameFormat = object.optString("filenameFormat", "%s");
                read.titleFormat = object.optString("titleFormat", "%s");
                read.descriptionFormat = object.optString("descriptionFormat", "%s");
                read.key = object.optString("key");
                // optLong gives 0 when the field is absent. The age computed in PlaylistManager
                // then equals the current epoch time, so the file counts as stale unless the age
                // check is off.
                this.timestampMillis = object.optLong("timestampMillis");
                JSONArray array = object.optJSONArray("tracks");
                // A missing or non-array tracks value gives null, and the loop does nothing.
                // Tracks are appended to whatever the list already holds.
                for (int i = 0; array != null && i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    // A non-object entry makes getJSONObject throw JSONException, which fails the
                    // whole load. Missing track fields become empty strings through optString.
                    JSONObject track = array.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title"), track.optString("source"),
                            track.optString("description"), track.optString("type"), track.optString("image")));
                }
            } catch (JSONException e) {
                // FAILED is set only here. Cancellation returns early without throwing, so callers
                // must check isCancelled after load.
                this.state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel arriving after the last track keeps CANCELLED rather than being overwritten
            // with FINISHED.
            if (!isCancelled()) {
                this.state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = State.RUNNING;
            // Stamped before serialising, so the file and timestampMillis carry the same value.
            this.timestampMillis = System.currentTimeMillis();
            Playlist saved = this.playlist;
            byte[] bytes;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : saved.tracks) {
                    array.put(new JSONObject().put("title", item.title).put("source", item.source)
                            .put("description", item.description).put("type", item.type).put("image", item.image));
                }
                JSONObject object = new JSONObject().put("id", saved.id).put("name", saved.name)
                        .put("filenameFormat", saved.filenameFormat).put("titleFormat", saved.titleFormat)
                        .put("descriptionFormat", saved.descriptionFormat).put("key", saved.key)
                        .put("timestampMillis", this.timestampMillis).put("tracks", array);
                // Serialised fully before the file is opened, so a JSON error never leaves a
                // started write behind.
                bytes = object.toString(2).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException(e);
            }
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // startWrite keeps the old content as a backup until finishWrite commits the new
            // bytes.
            FileOutputStream out = file.startWrite();
            try {
                out.write(bytes);
            } catch (IOException e) {
                // failWrite discards the partial data and restores the previous file before the
                // error is rethrown.
                file.failWrite(out);
                this.state = State.FAILED;
                throw e;
            }
            file.finishWrite(out);
            // save never checks isCancelled, so it runs to the end and sets FINISHED even if state
            // was set to CANCELLED meanwhile.
            this.state = State.FINISHED;
        }
    }

    /**
     * Makes a playlist's tracks from resource arrays of file names, titles, descriptions and
     * track types, through the playlist's formats.
     */
    public static class PlaylistExpander {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile for the same reason as the loader's state: cancel may be called from another
         * thread while expand loops.
         */
        public volatile State state = State.PENDING;
        public String filenameFormat;
        public String titleFormat;
        public String descriptionFormat;
        public String key;
        private final String id;
        private final String name;
        /**
         * Null until expand completes with matching array lengths; toPlaylist treats null as no
         * result.
         */
        private List<AudioItem> tracks;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return State.CANCELLED == this.state;
        }

        /**
         * Leaves no tracks where the four arrays differ in length, so toPlaylist gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // When cancelled before starting, expand returns at once, tracks stay null and state
            // stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            this.state = State.RUNNING;
            // The arrays are parallel: index i of each describes one track. Lengths 3, 3, 2 and 3
            // end here with tracks still null.
            if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
                this.state = State.FINISHED;
                return this;
            }
            List<AudioItem> expanded = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // Cancelling mid-loop drops the partly built list, so tracks keep their earlier
                // value.
                if (isCancelled()) {
                    return this;
                }
                // Each format gets one argument. With filenameFormat "%s.mp3" and file "intro",
                // the source is "intro.mp3". The image is always empty.
                expanded.add(new AudioItem(String.format(this.titleFormat, titles[i]), String.format(this.filenameFormat, files[i]),
                        String.format(this.descriptionFormat, descriptions[i]), trackTypes[i], ""));
            }
            // Stored before the cancel check, so a cancel just after the loop still leaves tracks
            // for toPlaylist, though state reads CANCELLED.
            this.tracks = expanded;
            if (!isCancelled()) {
                this.state = State.FINISHED;
            }
            return this;
        }

        public Playlist toPlaylist() {
            if (this.tracks == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.filenameFormat = this.filenameFormat;
            playlist.titleFormat = this.titleFormat;
            playlist.descriptionFormat = this.descriptionFormat;
            playlist.key = this.key;
            // The list is shared, not copied, so later changes through either object show in both.
            playlist.tracks = this.tracks;
            return playlist;
        }
    }
}
