package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index (-1 = none) and its repeat and shuffle modes.
 * The activity, its playlist manager and AudioService share one instance.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Who moves to the next track: the user, or the end of the previous one. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** Where the list came from. */
    public enum PlaylistOrigin { MANUAL, SAVED }

    /** The owner activity's class name. */
    public String id;
    public String name;
    /** The asset folder of the tracks: the part of the name before its '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    /** The player's state for this list, as AudioService hands it over. */
    public Object playlistState;

    // Metadata that an expander copies from the template list to the expanded one.
    public Object settings, attributes, options, metadata, extras;
    public String description, imageUrl, author, link, artist, genre, album, artwork, image;

    /**
     * The constructor keeps the caller's list itself; build() passes it a copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so for any index
     * outside the list getCurrentItem returns null.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        this.items = items;
    }

    private static String folderOf(String name) {
        // "rock/song" gives "rock"; a null name, or a name without '/', gives "".
        int slash = name == null ? -1 : name.indexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    /** Kept for the callers that prepare a list before handing it on; there is nothing to do. */
    public static void prepare() {
    }

    /** True when the arrays hold network tracks, which the playlist manager expands off the UI thread. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            // The first non-ASSET type decides. valueOf throws IllegalArgumentException for a type
            // that names no TrackType; trim allows spaces in the resource entries.
            if (AudioItem.TrackType.valueOf(type.trim()) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equality: another instance with the same URI is not found here;
            // indexOfUri finds by URI.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null URI match a null argument.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The same list: the same owner and the same tracks, though maybe another instance. */
    public boolean isSameAs(Playlist other) {
        // Owner and size are checked first, then each pair in order, so the same tracks in another
        // order do not match.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the next track. An automatic advance stays on the track with ONE_TRACK; at the end
     * of the list it wraps only with ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) return false;
        // ONE_TRACK holds only on an automatic advance; a manual next still moves on.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0, so next starts a list that has no current track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track, wrapping to the last one only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // At 0 or -1 this wraps only with ALL_TRACKS: with 4 tracks, 0 goes to 3.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. The playlist manager uses it as its
     * expander: it may be cancelled from another thread while it adds tracks.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE }

        public String id;
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public Object settings, attributes, options, metadata, extras;
        public String description, imageUrl, author, link, artist, genre, album, artwork, image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the state checks come from a thread other than the one
         * adding tracks.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Cancellation is checked before each track. A cancelled build keeps the tracks added
            // so far and still ends DONE.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The arrays are parallel. A titles, descriptions or types array shorter than
                // files throws ArrayIndexOutOfBoundsException, and an unknown type makes valueOf
                // throw.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i].trim())));
            }
            state = State.DONE;
            return this;
        }

        public Playlist build() {
            // Copied so that later addTracks calls do not change a built playlist. The new list
            // starts with no current track.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.origin = origin;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.settings = settings;
            playlist.attributes = attributes;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Reads and writes one playlist as a JSON file in app-private storage, with the time it was
     * saved. The manager's thread runs it; the main thread may set its state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time. A file that can't be parsed makes the loader fail. */
        public void open(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops as soon as the state turns CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read leaves json null, so readPlaylist returns null, and the state
                // stays CANCELLED.
                if (isCancelled()) return;
                // Decoded as UTF-8, the charset that save writes.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A missing timestamp throws JSONException and is treated as a parse failure.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // A parse failure is not rethrown; callers must check hasFailed(). A cancellation
                // is never overwritten.
                if (!isCancelled()) state = LoaderState.FAILED;
            } catch (IOException e) {
                if (!isCancelled()) state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of an opened file, or null when none was read. */
        public Playlist readPlaylist(Context context) {
            if (json == null) return null;
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // A missing id or name stays null.
                playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // A saved folder overrides the one derived from the name; without one, the derived
                // folder stays.
                playlist.folder = json.optString("folder", playlist.folder);
                playlist.origin = PlaylistOrigin.SAVED;
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Restored unchecked; it may be -1 or outside the list.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // This can fail a loader whose open() ended DONE.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String file) throws IOException {
            // Needs the loader built with a playlist; the no-argument loader has none to save.
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // put with a null value writes no key, while readPlaylist requires all four
                    // keys on every track.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // Set before the write, so it changes even when the write below fails.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
