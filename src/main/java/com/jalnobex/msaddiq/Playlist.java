package com.jalnobex.msaddiq;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

    private static long lastTouched;

    public String id, title, description, author, category, artwork, folder, tag;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int flags;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> order = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    public Playlist(Store store, Context context) {
    }

    /**
     * Records when a playlist was last compared or handed over.
     */
    static void touch() {
        lastTouched = System.currentTimeMillis();
    }

    static boolean isExpandable(Context context) {
        return false;
    }

    public int size() {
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
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track: its uri.
     */
    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * A new random play order, each track once.
     */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) order.add(i);
        Collections.shuffle(order);
    }

    /**
     * Where the current track stands in play order, or -1 for none.
     */
    private int position() {
        if (currentIndex == -1) return -1;
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private void moveTo(int position) {
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track the list wraps unless repeat is OFF, where it stays and false is returned.
     */
    public boolean moveNext(Trigger trigger) {
        if (size() == 0) return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() != size()) shuffle();
        int position = position();
        if (position != -1 && trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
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
            for (int i = 0; i < files.length; ++i) {
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                if (type == AudioItem.Type.PLAYLIST) continue;
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", type));
            }
            return this;
        }

        /**
         * The name is the list's id and its asset folder.
         */
        public Playlist build() {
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
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file.
     */
    public static class Store {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        public long timestamp;

        public Store() {
        }

        public Store(Playlist playlist) {
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            throw new FileNotFoundException(filename);
        }

        public void write(DataOutputStream stream) throws IOException {
        }
    }

    /**
     * Builds a playlist from the track arrays, expanding entries that stand for other tracks.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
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

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder(null);
            builder.name = id;
            builder.title = title;
            builder.setTracks(files, titles, descriptions, types);
            return builder;
        }
    }
}
