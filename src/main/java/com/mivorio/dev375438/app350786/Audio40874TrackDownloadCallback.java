package com.mivorio.dev375438.app350786;

/**
 * Receives the result of a remote info download for item. A successful load goes straight to
 * showTrackInfo.
 */
final class Audio40874TrackDownloadCallback implements RemoteTrackInfoLoader.DownloadCallback {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874TrackDownloadCallback(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(RemoteTrackInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String streamUri, int error) {
        // The stream is recorded only for these two errors, so other errors leave the last failed
        // stream unchanged.
        if (error == RemoteTrackInfoLoader.ERROR_NOT_STATUS
                || error == RemoteTrackInfoLoader.ERROR_CONNECTION) {
            // A later success does not clear this field.
            owner.lastFailedStreamUri = streamUri;
        }
    }
}
