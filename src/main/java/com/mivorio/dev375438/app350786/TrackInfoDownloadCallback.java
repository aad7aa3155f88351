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
	public final void onFailed(String alternateUrl, int responseCode) {

		// Only codes -3 and -1 record the text as the owner's last error; other codes are ignored.
		if (responseCode == -3) {
			owner.lastErrorHtml = alternateUrl;
		} else if (responseCode == -1) {
			owner.lastErrorHtml = alternateUrl;
		}
	}
}
