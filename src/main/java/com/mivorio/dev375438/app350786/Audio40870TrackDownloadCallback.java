package com.mivorio.dev375438.app350786;

/**
 * Forwards remote track info for one item to its owner; on a connection failure or an answer that
 * is no status line it records the stream as the owner's last failed one.
 */
final class Audio40870TrackDownloadCallback implements RemoteTrackInfoLoader.DownloadCallback {
    /** The owner. */
    final Audio40870 owner;
    /** The item. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner
     * @param item
     */
    Audio40870TrackDownloadCallback(Audio40870 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(RemoteTrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailed(String streamUri, int error) {
        // Only ERROR_NOT_STATUS and ERROR_CONNECTION record the stream as the owner's last failed
        // one; other failures are dropped silently.
        if (error == RemoteTrackInfoLoader.ERROR_NOT_STATUS || error == RemoteTrackInfoLoader.ERROR_CONNECTION) {
            owner.lastFailedStreamUri = streamUri;
        }
    }
}
