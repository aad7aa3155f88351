package com.mivorio.dev375438.app350786;

final class Audio40874$15 implements Downloader.DownloadCallback {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874$15(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio40874.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onStatus(String contents, int statusCode) {
        // Contents are kept only for these two status codes, so other codes leave the last stored
        // HTML unchanged.
        if (statusCode == -3
                || statusCode == -1) {
            owner.lastBadHtml = contents;
        }
    }
}
