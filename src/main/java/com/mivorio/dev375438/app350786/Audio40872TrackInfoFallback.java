/*
 * Shows the track info dialog with no loaded details: after purgeTrackInfo it takes only the title
 * and description from the item and sets artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev375438.app350786;

final class Audio40872TrackInfoFallback implements Runnable {
    /** The owner. */
    final Audio40872 owner;
    /** The item. */
    final AudioItem item;
    /**
     * Constructor.
     * @param owner the owner
     * @param item
     */
    Audio40872TrackInfoFallback(Audio40872 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, the same order the track info callback
        // uses.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
