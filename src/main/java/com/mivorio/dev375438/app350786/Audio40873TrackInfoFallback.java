/*
 * Clears the getting-info dialog and opens the track-info dialog filled only from the item's own
 * title and description, with album, artist, genre and comment blanked.
 */
package com.mivorio.dev375438.app350786;

final class Audio40873TrackInfoFallback implements Runnable {
  final Audio40873 owner;
  
  final AudioItem item;
  
  Audio40873TrackInfoFallback(Audio40873 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Same result as the empty-info path of Audio40873TrackInfoCallback, showing title and description only.
   */
  @Override
  public final void run() {
    owner.removeDialog(Audio40873.DIALOG_GETTING_INFO);
    owner.purgeTrackInfo();
    owner.setTrackInfoView();
    owner.infoTitle = item.title;
    owner.infoAlbum = "";
    owner.infoArtist = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    // Runs after all six fields are set, so the dialog text is built from these fallback values.
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio40873.DIALOG_TRACK_INFO);
  }
}
