package com.mivorio.dev375438.app350786;

/**
 * The result of a track info lookup: the tags of a file (asset and network loaders) or the status
 * of a live stream's server (see RemoteTrackInfo).
 */
public class TrackInfo {

    /**
     * Shared by every empty() caller, so its fields must not be written.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String artist;
    public String album;
    public String year;
    public String genre;

    /** 0 reads as offline, any other value as online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Set directly by loaders in this package; getTitle turns null into "".
     */
    String title = "";

    /** The song now playing; never null, "" if none. */
    public String getTitle() {
        return title != null ? title : "";
    }

    /** One shared instance: callers compare with it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
