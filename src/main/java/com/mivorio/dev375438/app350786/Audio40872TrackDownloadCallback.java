package com.mivorio.dev375438.app350786;

/**
 * Forwards remote track info for one item to its owner; on failure it keeps only the text of
 * statuses -3 and -1.
 */
final class Audio40872TrackDownloadCallback implements RemoteTrackInfoLoader.DownloadCallback {
    /** The owner. */
    final Audio40872 owner;
    /** The item. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner
     * @param item
     */
    Audio40872TrackDownloadCallback(Audio40872 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(RemoteTrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailed(String text, int status) {
        // Only statuses -3 and -1 store the failure text as the owner's last bad HTML; other
        // failures are dropped silently.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = text;
        }
    }
}
