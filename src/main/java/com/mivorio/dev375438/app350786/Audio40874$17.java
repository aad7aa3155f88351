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
        owner.purgeTrackInfo();
        owner.setTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2 /*TRACK_INFO_DIALOG*/);
    }
}
