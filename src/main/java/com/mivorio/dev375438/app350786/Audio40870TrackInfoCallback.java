package com.mivorio.dev375438.app350786;

/**
 * Fills the owner's track fields from loaded track info and shows the track info dialog.
 */
final class Audio40870TrackInfoCallback implements TrackInfoCallback {
    /** The owner. */
    final Audio40870 owner;
    /** The item whose track info is loading. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner
     * @param item the item whose track info is loading
     */
    Audio40870TrackInfoCallback(Audio40870 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown, so both are never up at once.
        owner.removeDialog(Audio40870.DLG_PROGRESS);
        owner.purgeTrackInfo();
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // empty artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Fresh info opens scrolled to the top.
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.setTrackInfoView();
        owner.showDialog(Audio40870.DLG_TRACK_INFO);
    }
}
