/*
 * Shows track info from the item alone: after removing dialog 3 and purging old info, it sets
 * title and description, blanks the other fields, updates the text and shows dialog 2.
 */
package com.mivorio.dev375438.app350786;

final class TrackInfoShowRunnable
	implements Runnable {

	final Audio40865 owner;
	final AudioItem item;

    TrackInfoShowRunnable(
    	Audio40865 owner, AudioItem item) {

	    this.owner = owner;
	    this.item = item;
    }

    @Override
    public final void run() {

		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
