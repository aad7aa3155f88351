package com.mivorio.dev375438.app350786;

/**
 * Fills the owner's track-info fields from a loaded TrackInfo and shows the track info dialog.
 */
final class Audio40872TrackInfoCallback implements TrackInfoCallback {
    /** The owner. */
    final Audio40872 owner;
    /** The item whose track info is loading. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner
     * @param item the item whose track info is loading
     */
    Audio40872TrackInfoCallback(Audio40872 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        owner.removeDialog(3);
        owner.purgeTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // empty artist, album and year.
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
        // Fresh info opens scrolled to the top.
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.setTrackInfoView();
        owner.showDialog(2);
    }
}
