package com.mivorio.dev375438.app350786;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from the _track_types array. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * matches rejects this by identity, so it matches nothing. areSame(EMPTY, EMPTY) is still true
     * through ==.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Identity first, so two nulls count as the same. Otherwise type and URI decide.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** An asset of the APK, opened from the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A network track: a remote file or a live stream. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** The URI is a web address that a shared text can carry. */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Title, description, artist, album and year are ignored. Two null URIs count as equal.
     */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads in this exact order: uri, title, description, type, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Stored by name, so type must not be null here.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
}
