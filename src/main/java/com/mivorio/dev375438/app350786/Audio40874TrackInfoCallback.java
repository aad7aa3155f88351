/*
 * Receives fetched track info for an AudioItem and fills the owning Audio40874 screen's fields:
 * title and description come from the item, and artist, album and year come from the result. It
 * then swaps the progress dialog for the track-info dialog.
 */
package com.mivorio.dev375438.app350786;

final class Audio40874TrackInfoCallback implements TrackInfoCallback {
    final Audio40874 owner;
    final AudioItem item;

    Audio40874TrackInfoCallback(Audio40874 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio40874.DIALOG_GETTING_INFO);
        owner.purgeTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.setTrackInfoView();
        owner.showDialog(Audio40874.DIALOG_TRACK_INFO);
    }
}
