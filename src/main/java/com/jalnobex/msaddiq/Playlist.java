/*
 * Holds a track list with its current track and play modes, and moves through it in sequential or
 * shuffled order. Builder makes a list from parallel string arrays and gives it a fresh shuffle
 * order. Expander first replaces remote playlist entries with the tracks of the M3U lists they
 * name, then returns a filled Builder. Store writes a list as one JSON object and reads it back.
 * The Playlist(Store, Context) constructor then takes over the loaded list, so load must have
 * finished before that constructor runs.
 */
package com.jalnobex.msaddiq;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play position, play order and modes. order holds the item indices in
 * shuffled play order; it is followed only while shuffleMode is SHUFFLE.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC, MANUAL}

    /**
     * MANUAL is a user's next or previous; AUTOMATIC is the end of a track.
     */
    public enum Trigger {MANUAL, AUTOMATIC}

    /**
     * Shared by every playlist; touch stores the current wall-clock time in milliseconds here.
     */
    private static long lastTouched;

    public String id, title, description, author, category, artwork, folder, tag;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int flags;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Meant to be a permutation of 0 to size()-1. moveNext and movePrevious reshuffle whenever its
     * size differs from the item count.
     */
    public List<Integer> order = new ArrayList<>();
    /**
     * The Store constructor does not copy this field and the file does not store it, so every
     * loaded or built list starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex ignores out-of-range values, so once a track is
     * chosen that method cannot bring the index back to -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The list a store has loaded.
     */
    public Playlist(Store store, Context context) {
        // store.playlist is null until load has finished; before that, this line throws
        // NullPointerException.
        Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        category = loaded.category;
        artwork = loaded.artwork;
        folder = loaded.folder;
        tag = loaded.tag;
        loadMode = loaded.loadMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        flags = loaded.flags;
        // items and order are taken over as the same list objects, not copies, so the Playlist and
        // the Store share them.
        items = loaded.items;
        order = loaded.order;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Records when a playlist was last compared or handed over.
     */
    static void touch() {
        lastTouched = System.currentTimeMillis();
    }

    /**
     * A list can be expanded while a network is connected to fetch its remote entries.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public int size() {
        // items is a public field and may be set to null, which counts as an empty list.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Guards the no-track case: with currentIndex at -1, asking about index -1 still answers
        // false.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track: its uri.
     */
    public String getFileName(int index) {
        // Null for an invalid index; otherwise the track's uri serves as its file name in the
        // cache.
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * A new random play order, each track once.
     */
    public void shuffle() {
        // A new list replaces the old one instead of clearing it, so a list shared with a Store
        // keeps its previous order. Example: three tracks give [0, 1, 2], shuffled to, say, [2, 0,
        // 1].
        order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) order.add(i);
        Collections.shuffle(order);
    }

    /**
     * Where the current track stands in play order, or -1 for none.
     */
    private int position() {
        if (currentIndex == -1) return -1;
        // Example: with order [2, 0, 1] and currentIndex 0 in SHUFFLE, the position is 1. In
        // SEQUENTIAL the position is the index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private void moveTo(int position) {
        // position must lie in 0 to size()-1. In SHUFFLE it is mapped back through order to an
        // item index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track the list wraps unless repeat is OFF, where it stays and false is returned.
     */
    public boolean moveNext(Trigger trigger) {
        if (size() == 0) return false;
        // A stale order, for example after tracks were added, is replaced by a fresh shuffle.
        // currentIndex is kept and found again in the new order.
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() != size()) shuffle();
        int position = position();
        // With no current track ONE_TRACK does not hold, so an automatic advance still starts at
        // the first track. A manual next moves on as usual.
        if (position != -1 && trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // A position of -1 becomes 0 here, the first track in play order. Example: three
        // sequential tracks with currentIndex 2. With OFF this returns false and stays on 2. With
        // ALL_TRACKS, or with ONE_TRACK on a manual next, it wraps to index 0.
        if (position + 1 < size()) {
            moveTo(position + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            moveTo(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps unless repeat is OFF.
     */
    public boolean movePrevious() {
        if (size() == 0) return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() != size()) shuffle();
        int position = position();
        if (position > 0) {
            moveTo(position - 1);
        } else if (position == -1 || repeatMode != RepeatMode.OFF) {
            moveTo(size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Two playlists are the same list when they have the same id and the same tracks.
     */
    public boolean isSameList(Playlist other) {
        // Track lists are compared element by element, in order, using each item's equals. The
        // same tracks in a different order therefore make a different list. id may be null on both
        // sides.
        return other != null && (other == this
                || ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(items, other.items));
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class Builder {
        public enum Origin {RESOURCES, REMOTE}

        public String name;
        public Origin origin = Origin.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title, description, author, category, artwork;
        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One track per entry of files; a missing title, description or type is empty, and a
         * remote playlist entry is left for the Expander.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The count comes from files alone; titles, descriptions and types may be shorter.
            // PLAYLIST entries are dropped here, not fetched.
            for (int i = 0; i < files.length; ++i) {
                AudioItem item = track(i, files, titles, descriptions, types);
                if (item.type != AudioItem.Type.PLAYLIST) items.add(item);
            }
            return this;
        }

        static AudioItem track(int i, String[] files, String[] titles, String[] descriptions, String[] types) {
            // Example: with three files and one title, tracks 1 and 2 get an empty title. Past the
            // end of types, null is passed to AudioItem.Type.fromName, whose result sets the type.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromName(i < types.length ? types[i] : null));
        }

        /**
         * The name is the list's id and its asset folder.
         */
        public Playlist build() {
            // The no-argument constructor leaves currentIndex at -1, so the built list has no
            // current track until one is set.
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.folder = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.tag = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied so that later changes to the builder's list do not reach the playlist.
            playlist.items = new ArrayList<>(items);
            // A shuffle order is made even for SEQUENTIAL, so a later switch to SHUFFLE finds an
            // order of the right size.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file: JSON text of the list with the time it was written.
     */
    public static class Store {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * volatile because another thread may set CANCELLED while load runs. load polls the state
         * and stops at the next check.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file from the app's files. A cancel stops the read and leaves no list.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            // A cancel before the start leaves the state CANCELLED and no list.
            if (isCancelled()) return;
            state = State.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Polled once per 8 KiB read. An early return keeps the state CANCELLED and
                    // drops what was read.
                    if (isCancelled()) return;
                    text.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.category = string(json, "category");
                loaded.artwork = string(json, "artwork");
                loaded.tag = string(json, "tag");
                // An unknown enum name throws IllegalArgumentException, and a missing key throws
                // JSONException. The catch below turns either into IOException with the state
                // FAILED.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.flags = json.getInt("flags");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    if (isCancelled()) return;
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    loaded.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); ++i) loaded.order.add(order.getInt(i));
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // The list and FINISHED are set only after the whole file has parsed, so neither a
                // failure nor a cancel leaves a half-read list.
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Needs a list, either from the Playlist constructor or from a finished load. The JSON
         * text is written as raw UTF-8 bytes with no length prefix, and the stream is left open
         * for the caller.
         */
        public void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("tag", playlist.tag);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("flags", playlist.flags);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                // order is written as its integer values; playerState is not written.
                json.put("order", new JSONArray(playlist.order));
                json.put("currentIndex", playlist.currentIndex);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A null string is left out when written, and read back as null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            // isNull also holds for a missing key, so an absent field reads as null instead of
            // throwing.
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from the track arrays, expanding entries that stand for other tracks: a
     * remote playlist entry is replaced by the tracks of the M3U list it names.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        private static final int TIMEOUT_MILLIS = 15000;

        public volatile State state = State.PENDING;
        /**
         * These are copied into the builder when expand starts, so they must be set before calling
         * it.
         */
        public String description, author, category, artwork;
        private final String id, title;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * An entry that cannot be fetched is left out; the expansion FAILED when no track is left.
         * A cancel stops it between entries.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);
            builder.name = id;
            builder.title = title;
            builder.description = description;
            builder.author = author;
            builder.category = category;
            builder.artwork = artwork;
            // A cancel before the start returns the builder with no tracks and the state still
            // CANCELLED.
            if (isCancelled()) return builder;
            state = State.RUNNING;
            for (int i = 0; i < files.length; ++i) {
                if (isCancelled()) return builder;
                AudioItem entry = Builder.track(i, files, titles, descriptions, types);
                // Plain tracks stay in place, and each remote list's tracks are spliced in at its
                // position, so the result follows the order of files.
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    builder.items.add(entry);
                } else {
                    try {
                        builder.items.addAll(fetchList(entry.uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Example: if files holds only one remote list and that list fails, no tracks are left
            // and the state ends FAILED. A cancel keeps CANCELLED. The builder is returned in
            // every case.
            if (!isCancelled()) state = builder.items.isEmpty() ? State.FAILED : State.FINISHED;
            return builder;
        }

        /**
         * The tracks of a remote M3U list, each titled by its #EXTINF line or else its file name.
         */
        private static List<AudioItem> fetchList(String uri) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + connection.getResponseCode());
                }
                List<AudioItem> tracks = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                // trackTitle carries an #EXTINF title to the next file line only and is then
                // cleared. A file line with no #EXTINF before it falls back to
                // AudioItem.normalizeName of its URL.
                String line, trackTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song",
                        // the text after the first comma.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative entries resolve against the list's own URL, so "song.mp3" in a
                        // list at /lists/a.m3u points to /lists/song.mp3 on the same host. A line
                        // that is not a valid URL throws, and the whole list is lost.
                        String file = new URL(url, line).toString();
                        tracks.add(new AudioItem(file, trackTitle != null ? trackTitle
                                : AudioItem.normalizeName(file), "", AudioItem.Type.FILE));
                        trackTitle = null;
                    }
                }
                return tracks;
            } finally {
                connection.disconnect();
            }
        }
    }
}
