/*
 * Tracks sit in a plain list, and currentIndex points into it, with -1 for no current track. Next
 * and previous walk a playing order: in SEQUENTIAL mode that is the list order, and in SHUFFLE
 * mode it is a random permutation made lazily. The fields are public and unsynchronised, so
 * validateState lets callers insist on the main thread. Builder and PlaylistExpander both end in
 * the package constructor with fresh lists. PlaylistLoader writes and reads back everything except
 * playerState and the shuffle order, through toJson and fromJson, with a volatile state that
 * another thread may set to CANCELLED.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A playlist: its tracks, the current track, the order that next and previous follow, and the
 * repeat and shuffle modes. Builder makes one for a screen, PlaylistExpander adds the resource
 * tracks for a playlist manager, and PlaylistLoader saves it as a JSON file and reads it back.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How a screen gets its playlist: AUTOMATIC loads or expands it when the screen starts. */
    public enum LoadMode {
        AUTOMATIC
    }

    /** What moves a playlist on: a person (next, previous) or the end of a track. */
    public enum PlaylistTrigger {
        MANUAL,
        TRACK_END
    }

    /**
     * Static, so all playlists draw their shuffles from one generator; java.util.Random is safe to
     * share between threads.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String ownerClassName;
    /** The playlist's folder in the app's assets; empty for the assets' root. */
    public String folder = "";
    public String type;
    public String source;
    public List<AudioItem> tracks;
    public String image;
    public String creator;
    public String category;
    public String description;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * toJson does not write this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. From -1, advance goes to the first place in the playing order,
     * and previous goes to the last place only under ALL_TRACKS.
     */
    private int currentIndex = -1;
    // In SHUFFLE mode the n-th track to play is tracks[order[n]].
    private int[] order;

    /**
     * Keeps the given list itself, not a copy.
     */
    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    /**
     * Playlists are shared by the screens and the service without locks, so they may be compared
     * and handed over only on the main thread.
     */
    public static void validateState() {
        // A thread without a looper has a null myLooper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread only");
        }
    }

    /** True when the track type and file arrays both have entries, so a manager can expand them. */
    public static boolean hasResources(Context context, int typesResId, int filesResId) {
        // getStringArray throws NotFoundException for an id with no array, which counts as having
        // no resources, just like an empty array.
        try {
            Resources resources = context.getResources();
            return resources.getStringArray(typesResId).length > 0
                    && resources.getStringArray(filesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays; for example, 5 in a
        // 3-track list does nothing.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** True for the current track when it can be played: pause, stop and seek act on it. */
    public boolean canOperateOn(int index) {
        // An index that is not current, or is out of range, is refused before isPlayable is asked.
        return index == currentIndex && isValidIndex(index) && tracks.get(index).isPlayable();
    }

    /** The key of a track in the audio cache: its url. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an invalid index, and also for a track that has no url.
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match wins, so a track listed twice gives its lower index.
            if (AudioItem.areEqual(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null url never matches, not even a track whose url is null; the first match wins.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, though perhaps another instance. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        // Identity only: two loads of the same file are isSameAs each other but are not the same
        // instance.
        return this == other;
    }

    /** True when both follow one shuffle order, so shuffling one of them again is not needed. */
    public boolean hasSameOrderAs(Playlist other) {
        // shuffleOrder makes a new order for either playlist that has none of the right length, so
        // this call can change both. The comparison works in either shuffle mode, because it looks
        // at the stored orders.
        return other != null && Arrays.equals(shuffleOrder(), other.shuffleOrder());
    }

    /** Makes a new random order for SHUFFLE mode. */
    public void shuffle() {
        // An inside-out Fisher–Yates shuffle: each index i goes to a random place j among the
        // first i+1, and whatever was at j moves to place i. For 3 tracks with j = 0, 1, 0 it
        // builds [0], then [0,1], then [2,1,0]. currentIndex is not moved, so the current track
        // gets a new place in the order.
        int[] newOrder = new int[tracks.size()];
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        order = newOrder;
    }

    private int[] shuffleOrder() {
        // The order is made when there is none, or when the track count has changed, for example 4
        // tracks with a 3-entry order; this restarts the playing order in the middle of a shuffle.
        if (order == null || order.length != tracks.size()) {
            shuffle();
        }
        return order;
    }

    // The track at a place in the playing order.
    private int trackAt(int place) {
        // In SEQUENTIAL mode a place and a track index are the same number.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder()[place] : place;
    }

    // The place of a track in the playing order; -1 for none.
    private int placeOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear scan of the order. An index of -1, or one not in the order, is not found and
        // gives -1.
        int[] playing = shuffleOrder();
        for (int place = 0; place < playing.length; place++) {
            if (playing[place] == index) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playing order. At a track's end ONE_TRACK stays on it; after
     * the last track ALL_TRACKS goes back to the first, and the other modes end there.
     *
     * @return false when there is no next track
     */
    public boolean advance(PlaylistTrigger trigger) {
        // ONE_TRACK holds only at a track's end with a valid current track; a MANUAL next moves on
        // as usual.
        if (trigger == PlaylistTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, the place becomes 0, so the first advance starts at the first
        // track of the playing order. Example: SEQUENTIAL, 3 tracks, current 2: place 3 is past
        // the end, so ALL_TRACKS wraps to 0, while OFF returns false and leaves current at 2.
        int place = placeOf(currentIndex) + 1;
        if (place >= tracks.size()) {
            // With no tracks at all, even ALL_TRACKS returns false instead of looking up place 0
            // in an empty order.
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return false;
            }
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track in the playing order; before the first, ALL_TRACKS goes to the
     * last.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        // From -1 this gives -2, so with no current track previous goes to the last track under
        // ALL_TRACKS and fails otherwise.
        int place = placeOf(currentIndex) - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return false;
            }
            place = tracks.size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    // One track from the resource arrays: its file, title, description and PlayerType name.
    private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                                   String[] types, int i) {
        // The files array sets the count. Shorter titles or descriptions arrays leave the later
        // tracks without them, and a shorter types array makes them FILE; for example, 3 files
        // with 2 titles gives the third track a null title. An unknown type name makes valueOf
        // throw IllegalArgumentException.
        AudioItem item = new AudioItem();
        item.url = files[i];
        item.title = (i < titles.length) ? titles[i] : null;
        item.description = (i < descriptions.length) ? descriptions[i] : null;
        item.type = (i < types.length) ? PlayerType.valueOf(types[i]) : PlayerType.FILE;
        return item;
    }

    /**
     * Android's JSONObject.put removes a key whose value is null, so null fields are simply
     * missing from the file, and fromJson's optString fallbacks read them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("ownerClassName", ownerClassName);
        json.put("folder", folder);
        json.put("type", type);
        json.put("source", source);
        json.put("image", image);
        json.put("creator", creator);
        json.put("category", category);
        json.put("description", description);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // The index is saved as it is, -1 included, and fromJson restores it through
        // setCurrentIndex.
        json.put("currentIndex", currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("url", item.url);
            // Types and modes are written by constant name, so renaming a constant makes older
            // files fail to load.
            track.put("type", item.type.name());
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            items.put(track);
        }
        json.put("tracks", items);
        return json;
    }

    // Reads a saved playlist; null when the loader is cancelled on the way.
    private static Playlist fromJson(JSONObject json, PlaylistLoader loader) throws JSONException {
        // tracks, each track's type, id, repeatMode, shuffleMode and currentIndex are required and
        // throw JSONException when missing; every other field has a fallback.
        JSONArray items = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Checked once per track, so a long list stops soon after another thread cancels the
            // loader.
            if (loader.isCancelled()) {
                return null;
            }
            JSONObject track = items.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.url = track.optString("url", null);
            item.type = PlayerType.valueOf(track.getString("type"));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            tracks.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), tracks);
        playlist.title = json.optString("title", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.folder = json.optString("folder", "");
        playlist.type = json.optString("type", null);
        playlist.source = json.optString("source", null);
        playlist.image = json.optString("image", null);
        playlist.creator = json.optString("creator", null);
        playlist.category = json.optString("category", null);
        playlist.description = json.optString("description", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // setCurrentIndex ignores a saved -1 or an index past the loaded tracks, which leaves the
        // index at -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Makes a screen's playlist, empty or from the track resource arrays, with the screen as its
     * owner unless ownerClassName says otherwise.
     */
    public static class Builder {

        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // The fully qualified class name of the given context, for example the calling
            // activity; the public field can be overwritten before build.
            ownerClassName = context.getClass().getName();
        }

        /** Adds one track per entry of the files array. */
        public Builder setResources(Context context, int filesResId, int titlesResId,
                                    int descriptionsResId, int typesResId) {
            // All four ids must name string arrays, or getStringArray throws NotFoundException.
            // Calling this again appends more tracks.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The list is copied, so later setResources calls do not reach a playlist that is
            // already built.
            Playlist playlist = new Playlist(id, new ArrayList<>(tracks));
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a playlist for a playlist manager: the tracks copied from it, then one track per
     * file of the resource arrays. It runs on the manager's worker thread and stops when cancel
     * is called from another thread.
     */
    public static class PlaylistExpander {

        public String type;
        public String source;
        public String description;
        public List<AudioItem> tracks;
        public String image;
        public String creator;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> added = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the worker's loop, and the worker's
         * flags are seen by the manager.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            started = true;
            expanding = true;
            // Adding stops at the next track once cancelled, and build then returns null, so a
            // partial list is never handed out.
            for (int i = 0; i < files.length && !cancelled; i++) {
                added.add(track(files, titles, descriptions, types, i));
            }
            expanding = false;
            return this;
        }

        /** The expanded playlist; null once cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            // The copied tracks come first, then the added ones in order; a null tracks field adds
            // none.
            List<AudioItem> all = new ArrayList<>();
            if (tracks != null) {
                all.addAll(tracks);
            }
            all.addAll(added);
            Playlist playlist = new Playlist(id, all);
            playlist.title = title;
            playlist.type = type;
            playlist.source = source;
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.category = category;
            // built never resets, so after this isStarted stays false, even if addTracks runs
            // again.
            built = true;
            return playlist;
        }

        /** True from the first track added until the playlist is built. */
        public boolean isStarted() {
            // If addTracks is never called, this is false throughout.
            return started && !built;
        }

        /** True while tracks are being added. */
        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, with the time it was saved, and reads
     * it back. A playlist manager cancels it from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: a manager sets CANCELLED from another thread, and the worker sees
         * it at its next check.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in milliseconds since 1970. */
        public long timestamp;

        /**
         * Set by the constructor for saving, or by load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A cancelled loader stays cancelled.
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.LOADING);
            try {
                // The whole file is read into memory before it is parsed.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                // A cancel during parsing yields null here, and the LOADED that follows is ignored
                // because setState keeps CANCELLED.
                playlist = fromJson(json, this);
                setState(LoadState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read; null when the loader was cancelled. */
        public Playlist getPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoadState.SAVING);
            // The time is taken before writing but stored in timestamp only after the file is
            // closed, so a failed save keeps the old timestamp.
            long now = System.currentTimeMillis();
            try {
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any earlier file of this name with the new contents.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    // The stream is closed even when the write fails; a failure to close is
                    // reported as an IOException like any other.
                    out.close();
                }
                timestamp = now;
                setState(LoadState.SAVED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot save playlist " + playlist.id, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoding once at the end keeps a multi-byte UTF-8 character whole when it is
                // split across two 4096-byte reads.
                return out.toString("UTF-8");
            } finally {
                // This closes the stream that openFileInput opened, on success and on failure
                // alike.
                in.close();
            }
        }

        /**
         * Each of these checks reads the volatile state once, so on another thread its answer may
         * already be out of date.
         */
        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
