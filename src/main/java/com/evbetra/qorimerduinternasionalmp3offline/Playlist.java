/*
 * Holds an ordered list of tracks, the index of the current one and the play order that moving
 * next or previous walks, which in SHUFFLE mode is a random permutation rebuilt whenever it is
 * missing or no longer matches the track count. PlaylistBuilder collects tracks from parallel
 * arrays and turns them into a new playlist whose first track is current. PlaylistLoader takes a
 * snapshot of a playlist to write as JSON, or reads that JSON back into its own fields, which the
 * Playlist(PlaylistLoader, Context) constructor then copies. Both helpers keep a volatile state
 * that another thread may set to CANCELLED to stop a build or a read partway.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, the order they are played in and the player's
 * state for it. Two playlists are the same playlist when their ids match.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String path;
    /** The assets folder of the bundled tracks. */
    public String folder;
    public String rootPath;
    public String storePath;
    public String mediaPath;
    public String imagePath;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order SHUFFLE plays them. */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex only accepts a valid index, and build sets 0 when
     * there are tracks.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Makes the playlist that a PlaylistLoader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        id = loader.id;
        title = loader.title;
        path = loader.path;
        folder = loader.folder;
        rootPath = loader.rootPath;
        storePath = loader.storePath;
        mediaPath = loader.mediaPath;
        imagePath = loader.imagePath;
        ownerClassName = loader.ownerClassName;
        source = loader.source;
        playlistMode = loader.playlistMode;
        repeatMode = loader.repeatMode;
        // The playlist takes the loader's items and shuffleOrder lists themselves, not copies, so
        // a change made through either one shows in the other.
        items = loader.items;
        shuffleOrder = loader.shuffleOrder;
        currentIndex = loader.currentIndex;
    }

    /** Nothing needs to be made ready before two playlists are compared. */
    public static void prepare() {
    }

    /** True when the playlist's tracks are expanded and kept by the playlist manager. */
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer comes from the app's resources rather than
        // from any playlist.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSame(Playlist other) {
        // areEqual treats two nulls as equal, so two playlists that both have a null id count as
        // the same.
        return (other != null) && EqualsUtil.areEqual(id, other.id);
    }

    public int getSize() {
        // A null items list counts as empty, so index checks and moves fail rather than throw.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // With 3 tracks only 0, 1 and 2 are valid; -1 and 3 are not.
        return (index >= 0) && (index < getSize());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so when there is no current track no index is reported as current.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order for SHUFFLE. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            order.add(i);
        }
        // Replaces the whole order, so the current track can land at any position in it.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order in force: the shuffle order in SHUFFLE mode, else the list order. */
    private List<Integer> getPlayOrder() {
        // A missing order, or one of the wrong length after tracks were added or removed, is
        // rebuilt first, so shuffleOrder.get(i) below stays in range.
        if ((playlistMode == PlaylistMode.SHUFFLE) && ((shuffleOrder == null) || (shuffleOrder.size() != getSize()))) {
            shuffle();
        }
        // A fresh list on each call; in SEQUENTIAL mode it is simply 0 to size - 1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            order.add((playlistMode == PlaylistMode.SHUFFLE) ? shuffleOrder.get(i) : i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one in the play order. At a track's end ONE_TRACK
     * stays on it, and after the last track only ALL_TRACKS wraps to the first; a manual move
     * always wraps. Returns false when there is no next track.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (getSize() == 0) {
            return false;
        }
        // At a track's end ONE_TRACK keeps the index and returns true so the same track plays
        // again; this needs a valid current index, else the move goes on as usual.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getPlayOrder();
        // indexOf gives -1 when there is no current track, so the move lands on the first track of
        // the play order. With 3 tracks in SEQUENTIAL mode and current 2, position is 3: at a
        // track's end with OFF this returns false, while ALL_TRACKS or a manual move wraps to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one in the play order, wrapping to the last. */
    public boolean movePrevious() {
        if (getSize() == 0) {
            return false;
        }
        List<Integer> order = getPlayOrder();
        // From the first position, or with no current track (indexOf -1 gives -2), this wraps to
        // the last track of the play order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from the four track arrays. */
    public static class PlaylistBuilder {
        /**
         * build moves PENDING to BUILDING to COMPLETED; cancel sets CANCELLED from any state, and
         * build leaves it so.
         */
        public enum ExpandState { NONE, PENDING, BUILDING, COMPLETED, CANCELLED }

        public String id;
        public String title;
        public String path;
        public String rootPath;
        public String storePath;
        public String mediaPath;
        public String imagePath;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel() made on another thread is seen by the addTracks loop and by
         * build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves id and title null, so build takes the id from the path.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // setTracks replaces the tracks, while addTracks appends to those already there.
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count: a shorter titles or descriptions array gives "" and
            // a shorter types array gives FILE for the rest. With 3 files and 2 titles the third
            // title is "". A types entry that names no Type constant makes valueOf throw
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops adding partway and keeps the tracks
                // added so far.
                if (state == ExpandState.CANCELLED) {
                    break;
                }
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        (i < types.length) ? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.FILE));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled builder stays cancelled, so the manager discards what it built.
            if (state == ExpandState.PENDING) {
                state = ExpandState.BUILDING;
            }
            Playlist playlist = new Playlist();
            // path and rootPath each fall back to the other, id falls back to the path and folder
            // takes the root. With only rootPath set to r, the path, id, root and folder all
            // become r.
            playlist.path = (path != null) ? path : rootPath;
            playlist.id = (id != null) ? id : playlist.path;
            playlist.title = title;
            playlist.rootPath = (rootPath != null) ? rootPath : path;
            playlist.folder = playlist.rootPath;
            playlist.storePath = storePath;
            playlist.mediaPath = mediaPath;
            playlist.imagePath = imagePath;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // A copy, so later addTracks calls on the builder leave the built playlist alone.
            playlist.items = new ArrayList<>(items);
            // An empty playlist keeps -1 as its current index.
            if (playlist.getSize() > 0) {
                playlist.currentIndex = 0;
            }
            // A SHUFFLE playlist gets its order here, before its first move.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Only a build that found PENDING or BUILDING ends COMPLETED; a cancel that comes
            // during the build leaves CANCELLED for the manager to see.
            if ((state == ExpandState.BUILDING)) {
                state = ExpandState.COMPLETED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a saved playlist, as JSON in a file of the app's own files, with the time
     * it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { READING, WRITING, COMPLETED, FAILED, CANCELLED }

        /**
         * Null until load runs; another thread cancels by setting CANCELLED, which the read loop
         * checks.
         */
        public volatile LoadState state;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        String id;
        String title;
        String path;
        String folder;
        String rootPath;
        String storePath;
        String mediaPath;
        String imagePath;
        String ownerClassName;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();
        List<Integer> shuffleOrder;
        int currentIndex = -1;

        public PlaylistLoader() {
        }

        /**
         * Copies the two lists so that the snapshot stays fixed while it is written; the AudioItem
         * objects in them are shared, not copied.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            path = playlist.path;
            folder = playlist.folder;
            rootPath = playlist.rootPath;
            storePath = playlist.storePath;
            mediaPath = playlist.mediaPath;
            imagePath = playlist.imagePath;
            ownerClassName = playlist.ownerClassName;
            source = playlist.source;
            playlistMode = playlist.playlistMode;
            repeatMode = playlist.repeatMode;
            items = new ArrayList<>(playlist.items);
            shuffleOrder = (playlist.shuffleOrder != null) ? new ArrayList<>(playlist.shuffleOrder) : null;
            currentIndex = playlist.getCurrentIndex();
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file of the app's files. A missing file throws FileNotFoundException,
         * an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Set even when an earlier load completed.
            state = LoadState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws here, before the try, and leaves the state READING.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read; a cancelled load returns with no field changed, and
                    // the finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is held in memory and decoded as UTF-8 in one pass.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, source, the two modes, currentIndex, items and each item's type are
                // required, and a missing one throws JSONException; the other fields fall back to
                // null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                path = json.optString("path", null);
                folder = json.optString("folder", null);
                rootPath = json.optString("rootPath", null);
                storePath = json.optString("storePath", null);
                mediaPath = json.optString("mediaPath", null);
                imagePath = json.optString("imagePath", null);
                ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException on a name that is no constant, which the
                // catch below turns into an IOException too.
                source = PlaylistSource.valueOf(json.getString("source"));
                playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Fields are assigned as they are parsed, so a failure partway leaves the earlier
                // fields new and the later ones as they were.
                currentIndex = json.getInt("currentIndex");
                JSONArray jsonItems = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(jsonItem.optString("url", null), jsonItem.optString("title", null),
                            jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist", null);
                    item.album = jsonItem.optString("album", null);
                    item.year = jsonItem.optString("year", null);
                    items.add(item);
                }
                JSONArray jsonOrder = json.optJSONArray("shuffleOrder");
                // Reset when the key is absent, so an earlier order does not outlive a load of a
                // playlist saved without one.
                shuffleOrder = null;
                if (jsonOrder != null) {
                    shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < jsonOrder.length(); i++) {
                        shuffleOrder.add(jsonOrder.getInt(i));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                // FAILED marks only a parse failure; a read error leaves the state READING.
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // A cancel that arrives after the read loop keeps CANCELLED rather than being
            // overwritten.
            if (!isCancelled()) {
                state = LoadState.COMPLETED;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is updated even if the write below fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value leaves the key out, so load gets its null
                // fallbacks for these fields.
                json.put("id", id);
                json.put("title", title);
                json.put("path", path);
                json.put("folder", folder);
                json.put("rootPath", rootPath);
                json.put("storePath", storePath);
                json.put("mediaPath", mediaPath);
                json.put("imagePath", imagePath);
                json.put("ownerClassName", ownerClassName);
                json.put("source", source.name());
                json.put("playlistMode", playlistMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("currentIndex", currentIndex);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("url", item.url);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", item.type.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                if (shuffleOrder != null) {
                    // Left out when null, and load then sets the order to null.
                    json.put("shuffleOrder", new JSONArray(shuffleOrder));
                }
                // Only the JSON bytes, with no length before them, since load reads to the end of
                // the file; the stream is neither flushed nor closed here, which is the caller's
                // part.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
