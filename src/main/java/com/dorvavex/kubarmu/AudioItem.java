/*
 * Describes one playable track and carries it between components as a Parcelable, with the seven
 * fields written and read in one fixed order. The URI decides how the track is played and whether
 * it can be cached, and the type tells a live stream from a file. Two kinds of equality exist:
 * equals compares every field, while sameItem matches tracks by normalized URI alone.
 */
package com.dorvavex.kubarmu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a bare file name for a track bundled in the playlist's
 * assets folder, or an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    enum Type {
        FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its fields are not final, so a change made through one caller of empty() is seen by all the
     * others.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; the first four feed the constructor, and a
            // type name unknown to this enum makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String uri;
    String title;
    String description;
    Type type;
    /**
     * The metadata fields start as empty strings, since the constructor does not set them.
     */
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return this.uri != null && (this.uri.regionMatches(true, 0, "http://", 0, 7) || this.uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Only remote tracks are downloaded into the cache.
     */
    boolean isCacheable() {
        return isRemote();
    }

    boolean isAsset() {
        return this.uri != null && this.uri.length() > 0 && this.uri.indexOf(':') < 0 && !this.uri.startsWith("/");
    }

    /**
     * Trimmed and without a trailing slash, so "http://host/" and " http://host" compare alike.
     */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * Two items are the same track when their normalized URIs match, ignoring case.
     */
    static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.equal(this.uri, other.uri) && EqualsUtil.equal(this.title, other.title) && EqualsUtil.equal(this.description, other.description)
                && this.type == other.type && EqualsUtil.equal(this.artist, other.artist) && EqualsUtil.equal(this.album, other.album)
                && EqualsUtil.equal(this.year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes only the uri, which equals also compares, so equal items get equal hashes; items
        // that only sameItem matches, by case or trailing slash, may hash apart.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The type is written by name, so it must not be null here.
        out.writeString(this.type.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }
}
