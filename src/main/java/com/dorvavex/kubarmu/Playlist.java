/*
 * Holds a screen's tracks and the current position, and steps through them in sequential or
 * shuffled order under the repeat rules. A playlist comes from one of two places: PlaylistExpander
 * builds it from bundled arrays, or PlaylistFile loads saved JSON that the file constructor reads;
 * PlaylistFile(Playlist) writes it back with the same keys. currentIndex points into items, while
 * shuffleOrder, when used, is a permutation of item indices that next and previous walk through.
 * The one Random used for shuffling is shared by all playlists.
 */
package com.dorvavex.kubarmu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with their play order. Its id reads "folder/name": the folder is where
 * the bundled tracks lie in the assets.
 */
public class Playlist {
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum UpdateMode {
        AUTOMATIC
    }

    enum SkipReason {
        MANUAL,
        TRACK_FINISHED
    }

    /**
     * Null until prepare runs, which shuffle always calls first.
     */
    private static Random random;

    String id;
    String title;
    String description;
    String author;
    String version;
    String category;
    String name;
    String folder;
    String kind = "audio";
    boolean remote;
    long timestamp;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..count-1 in play order; null until shuffled or loaded, and replaced
     * whenever its size no longer matches items.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Kept at -1 or a valid index into items; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Used only by PlaylistExpander.build, which fills in the fields itself.
     */
    private Playlist() {
    }

    /**
     * A playlist as a loaded file holds it.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // optString turns a missing key into an empty string, so absent fields read as empty
        // rather than null.
        this.id = json.optString("id");
        this.title = json.optString("title");
        this.description = json.optString("description");
        this.author = json.optString("author");
        this.version = json.optString("version");
        this.category = json.optString("category");
        this.name = json.optString("name");
        this.folder = json.optString("folder");
        this.remote = json.optBoolean("remote");
        // Taken from the file object, which load reads from the JSON's timestamp key.
        this.timestamp = file.timestamp;
        // A missing mode falls back to the default name; a stored name has to match a constant
        // exactly.
        this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A missing items array gives a playlist with no tracks.
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // Missing track fields read as empty strings and a missing type as FILE.
            AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"), track.optString("description"),
                    AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.FILE.name())));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            this.items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        // A saved order is kept only when it has one entry per track read; otherwise shuffleOrder
        // stays null and the next step in SHUFFLE mode draws a new one.
        if (order != null && order.length() == this.items.size()) {
            this.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                this.shuffleOrder.add(order.optInt(i));
            }
        }
        // Set last, after items are filled, so the saved index is checked against the real track
        // count; a missing or out-of-range index gives -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * The random source for shuffling is made once, before the first shuffle.
     */
    static void prepare() {
        // Later calls keep the same Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A screen's playlist is expandable, loaded and saved by the playlist manager, when the app
     * declares that screen's manager (its class name followed by "_PlaylistManager"). Otherwise it
     * is built straight from the bundled arrays.
     */
    static boolean isExpandable(Context context) {
        // The name comes from the context's runtime class, so a context of class Main asks for
        // Main_PlaylistManager; resolveService gives null when no such service is declared.
        Intent manager = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return context.getPackageManager().resolveService(manager, 0) != null;
    }

    int getCount() {
        return this.items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An index outside the list means no current track.
     */
    void setCurrentIndex(int index) {
        // With three tracks, 5 and -2 both become -1.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    boolean isCurrent(int index) {
        // False for every index when there is no current track, since -1 is never valid.
        return isValidIndex(index) && index == this.currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        // Compared by id alone; two null ids count as the same playlist.
        return other != null && EqualsUtil.equal(this.id, other.id);
    }

    /**
     * A new random order of all tracks, with the current track first so that the others follow it.
     */
    void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(this.currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position: with
            // order [2, 0, 1] and current 0, the list becomes [2, 1] and then [0, 2, 1].
            order.remove(Integer.valueOf(this.currentIndex));
            order.add(0, this.currentIndex);
        }
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track is played
     * again when repeating one track. Past the last track the order starts over unless repeat is
     * off; then -1 is returned and the current track stays.
     */
    int next(SkipReason reason) {
        // Only a finished track repeats itself; a manual skip in ONE_TRACK mode moves on and wraps
        // at the ends, as ALL_TRACKS does.
        if (reason == SkipReason.TRACK_FINISHED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, by the same rules as next.
     */
    int previous() {
        return step(-1);
    }

    /**
     * Finds the current track's position in play order (its place in shuffleOrder, or the index
     * itself when sequential), moves it by direction, and maps the new position back to a track
     * index.
     */
    private int step(int direction) {
        int count = this.items.size();
        if (count == 0) {
            return -1;
        }
        // A missing or stale order is replaced before use, so a track list that grew or shrank
        // gets a fresh order with the current track first.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && (this.shuffleOrder == null || this.shuffleOrder.size() != count)) {
            shuffle();
        }
        List<Integer> order = this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder : null;
        // In shuffle mode the position is where the current index sits in the order; with no
        // current track indexOf(-1) gives -1.
        int position = order != null ? order.indexOf(this.currentIndex) : this.currentIndex;
        if (position < 0) {
            // With no current track, next starts at the first position and previous at the last:
            // with three sequential tracks, previous from -1 gives 2.
            position = direction > 0 ? 0 : count - 1;
        } else {
            position += direction;
            if (position < 0 || position >= count) {
                if (this.repeatMode == RepeatMode.OFF) {
                    // currentIndex is left unchanged when the end is reached with repeat off.
                    return -1;
                }
                // With count 3, stepping past position 2 gives 3 and (3 + 3) % 3 = 0; stepping
                // back from 0 gives -1 and (-1 + 3) % 3 = 2.
                position = (position + count) % count;
            }
        }
        // Both the stored and the returned value are track indices, even in shuffle mode.
        this.currentIndex = order != null ? order.get(position) : position;
        return this.currentIndex;
    }

    /**
     * Builds a playlist from the bundled track arrays.
     */
    static class PlaylistExpander {
        /**
         * build moves only RUNNING to FINISHED, while cancel sets CANCELLED from any state.
         */
        enum ExpanderState {
            PENDING,
            RUNNING,
            RESOURCES,
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile so that a cancel made on one thread stops a build loop running on another.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String title;
        String description;
        String author;
        String version;
        String category;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        /**
         * Empty by default, so a build with no tracks set gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The playlist takes the screen's title.
         */
        PlaylistExpander(Context context) {
            // id stays null, so the built playlist has an empty folder and a null name; a context
            // that is not an Activity gives an empty title.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        /**
         * One track for each file; a missing title or description is empty and a missing type is
         * FILE.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept by reference and read only when build runs, so later changes by
            // the caller show up in the build.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // After a cancel the state stays CANCELLED and the tracks are not set, so build adds
            // none.
            if (!isCancelled()) {
                this.state = ExpanderState.RUNNING;
                setTracks(files, titles, descriptions, trackTypes);
            }
            return this;
        }

        /**
         * Stops at the first track after a cancel, so a cancelled build is left incomplete.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.version = this.version;
            playlist.category = this.category;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            // The id splits at its first slash: "music/intro" gives folder "music" and name
            // "intro", while an id without a slash gives an empty folder and the whole id as the
            // name.
            int slash = this.id != null ? this.id.indexOf('/') : -1;
            playlist.folder = slash >= 0 ? this.id.substring(0, slash) : "";
            playlist.name = slash >= 0 ? this.id.substring(slash + 1) : this.id;
            for (int i = 0; i < this.files.length && !isCancelled(); i++) {
                // With three files and one title, tracks 1 and 2 get empty titles.
                AudioItem item = new AudioItem(this.files[i], i < this.titles.length ? this.titles[i] : "", i < this.descriptions.length ? this.descriptions[i] : "",
                        i < this.trackTypes.length ? AudioItem.Type.valueOf(this.trackTypes[i]) : AudioItem.Type.FILE);
                // The playlist counts as remote as soon as any one track is.
                playlist.remote |= item.isRemote();
                playlist.items.add(item);
            }
            // A cancelled build stays CANCELLED, and one run without expand stays PENDING.
            if (this.state == ExpanderState.RUNNING) {
                this.state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    static class PlaylistFile {
        enum FileState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because load checks it after the read, so a CANCELLED set from another thread
         * meanwhile is seen.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        /**
         * Null until load succeeds or the playlist constructor fills it; Playlist(PlaylistFile)
         * and write both read it.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.timestamp = playlist.timestamp;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The keys match those the Playlist constructor reads back, so a saved
                    // playlist loads into the same fields.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // load reads timestamp back with getLong, so leaving it out would make the saved
                // file FAILED.
                this.json = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("version", playlist.version).put("category", playlist.category)
                        .put("name", playlist.name).put("folder", playlist.folder).put("remote", playlist.remote)
                        .put("timestamp", playlist.timestamp).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("items", tracks);
                if (playlist.shuffleOrder != null) {
                    // Saved as a list of indices; the constructor takes it back only if its length
                    // equals the track count.
                    this.json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                // Only non-finite numbers are refused, and a playlist holds none.
                throw new IllegalStateException(e);
            }
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            this.state = FileState.RUNNING;
            DataInputStream in = new DataInputStream(context.openFileInput(fileName));
            // The buffer is sized from the file's length on disk and readFully fills it exactly,
            // so the whole file is read at once.
            byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // A cancel during the read leaves json as it was and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                this.json = new JSONObject(new String(data, "UTF-8"));
                // getLong throws on a missing or non-numeric timestamp, so such a file ends
                // FAILED, just like malformed JSON.
                this.timestamp = this.json.getLong("timestamp");
                this.state = FileState.FINISHED;
            } catch (JSONException e) {
                this.state = FileState.FAILED;
            }
        }

        boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            // Written as UTF-8, the encoding load decodes with.
            out.write(this.json.toString().getBytes("UTF-8"));
        }
    }
}
