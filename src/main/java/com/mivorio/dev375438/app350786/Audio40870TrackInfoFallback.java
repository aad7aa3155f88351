package com.mivorio.dev375438.app350786;

/**
 * Shows the track info dialog with only the item's title and description, all other fields empty.
 */
final class Audio40870TrackInfoFallback implements Runnable {
    /** The owner. */
    final Audio40870 owner;
    /** The item. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner the owner
     * @param item
     */
    Audio40870TrackInfoFallback(Audio40870 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first, as in the callback path, before the track info dialog is shown.
        owner.removeDialog(Audio40870.DLG_PROGRESS);
        owner.purgeTrackInfo();
        owner.setTrackInfoView();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio40870.DLG_TRACK_INFO);
    }
}
