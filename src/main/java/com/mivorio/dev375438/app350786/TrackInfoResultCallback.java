/*
 * Callback that fills the owner's track fields from the item's title and description and the
 * result's artist, album and year, then updates the text and shows dialog 2.
 */
package com.mivorio.dev375438.app350786;

final class TrackInfoResultCallback
	implements TrackInfoCallback {

	final Audio40865 owner;
	final AudioItem item;

    TrackInfoResultCallback(
    	Audio40865 owner, AudioItem item) {

	    this.owner = owner;
	    this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {

        owner.removeDialog(3);
        owner.purgeTrackInfo();

        owner.trackTitle = item.title;

        // A null result sets artist, album and year to empty strings, never null.
        if (result != null) {
		    owner.trackArtist = result.artist;
		    owner.trackAlbum = result.album;
		    owner.trackYear = result.year;
	    } else {
		    owner.trackArtist = "";
		    owner.trackAlbum = "";
		    owner.trackYear = "";
        }

	    owner.trackShoutcast = "";

        owner.trackDescription = item.description;
        // Runs before setTrackInfoView and showDialog.
        owner.updateTrackInfoText();

        owner.showingTrackInfo = true;
	    owner.setTrackInfoView();
        owner.showDialog(2);
    }
}
