package com.mivorio.dev375438.app350786;

final class Audio40874$15 implements RemoteTrackInfoLoader.DownloadCallback {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874$15(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(RemoteTrackInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String contents, int statusCode) {
        // Contents are kept only for these two status codes, so other codes leave the last stored
        // HTML unchanged.
        if (statusCode == -3
                || statusCode == -1) {
            owner.lastBadHtml = contents;
        }
    }
}
