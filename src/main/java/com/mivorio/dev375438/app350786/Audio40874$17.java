package com.mivorio.dev375438.app350786;

final class Audio40874$17 implements Runnable {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874$17(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3 /*TRACK_INFO_LOADING_DIALOG*/);
        Audio40874.resetTrackInfoState(owner);
        Audio40874.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio40874.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2 /*TRACK_INFO_DIALOG*/);
    }
}
