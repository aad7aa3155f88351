/*
 * Shows Audio40874's track-info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast blank, after closing the progress dialog. Unlike the callback,
 * it sets the view before filling the fields.
 */
package com.mivorio.dev375438.app350786;

final class Audio40874TrackInfoFallback implements Runnable {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874TrackInfoFallback(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio40874.DIALOG_GETTING_INFO);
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
        owner.showDialog(Audio40874.DIALOG_TRACK_INFO);
    }
}
