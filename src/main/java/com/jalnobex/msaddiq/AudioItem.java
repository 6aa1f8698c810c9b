/*
 * Describes one playlist track and travels between components as a Parcelable. For playback a
 * track's identity is its type plus uri (isSameItem, hashCode), while equals also compares every
 * text field. normalizeName turns a uri into the file name that cache paths are built from.
 */
package com.jalnobex.msaddiq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name in the playlist's asset folder for a bundled track,
 * and an http(s) URL for a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named by the track types array: asset, file, live and playlist.
     */
    public enum Type {
        ASSET,
        FILE,
        LIVE,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * An unknown or missing name is a remote file.
         */
        static Type fromName(String name) {
            // Names match case-insensitively, so "Live" and "LIVE" both give LIVE; a null name
            // matches nothing and gives FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title, description, uri, album, artist, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean hasWebLink() {
        return isRemote();
    }

    /**
     * The last path segment without query or fragment: "http://h/a/B.mp3?x=1" gives "B.mp3".
     */
    public static String normalizeName(String uri) {
        String name = uri;
        int cut = name.indexOf('?');
        if (cut >= 0) name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0) name = name.substring(0, cut);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Two items are the same track when they have the same type and uri.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Titles and tags are ignored, so an item re-read with a new title is still the same
        // track; null on either side is never the same track.
        return a != null && b != null && a.type == b.type && ObjectUtils.areEqual(a.uri, b.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // hashCode uses only uri and type, which equals also compares, so equal items share a hash
        // code as the contract needs.
        return type == other.type && ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // A null type adds 0, the same as ASSET's ordinal.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (type == null ? 0 : type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: uri, title, description, type name, then album,
        // artist and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
