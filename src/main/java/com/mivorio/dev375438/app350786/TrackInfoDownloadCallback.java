package com.mivorio.dev375438.app350786;

/**
 * Passes the downloader's results for one item back to its owner.
 */
final class TrackInfoDownloadCallback
	implements RemoteTrackInfoLoader.DownloadCallback {

	final Audio40865 owner;
	final AudioItem item;

    TrackInfoDownloadCallback(
    	Audio40865 owner, AudioItem item) {

	    this.owner = owner;
	    this.item = item;
    }

	@Override
	public final void onLoaded(RemoteTrackInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String streamUri, int error) {

		// Only a server that can't be reached or gives no status line records the stream as the
		// owner's last failed one; an HTTP error status is ignored.
		if (error == RemoteTrackInfoLoader.ERROR_NOT_STATUS) {
			owner.lastFailedStreamUri = streamUri;
		} else if (error == RemoteTrackInfoLoader.ERROR_CONNECTION) {
			owner.lastFailedStreamUri = streamUri;
		}
	}
}
