/*
 * Runs when a track lookup for one item finishes. It clears the waiting dialog and the earlier
 * info, copies this item's fields into the owner, then shows the info dialog.
 */
package com.mivorio.dev375438.app350786;

/**
 * Fills the activity's info fields for one item and shows the track info dialog.
 */
final class Audio40873TrackInfoCallback implements TrackInfoCallback {
  final Audio40873 owner;
  
  final AudioItem item;
  
  Audio40873TrackInfoCallback(Audio40873 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(Audio40873.DIALOG_GETTING_INFO);
    owner.purgeTrackInfo();
    owner.infoTitle = item.title;
    // A null result still shows the dialog, with album, artist and genre left blank.
    if (info != null) {
      owner.infoAlbum = info.album;
      owner.infoArtist = info.artist;
      owner.infoGenre = info.genre;
    } else {
      owner.infoAlbum = "";
      owner.infoArtist = "";
      owner.infoGenre = "";
    } 
    owner.infoComment = "";
    owner.infoDescription = item.description;
    // Called only after every info field is assigned, so the rebuilt text reflects this item.
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.setTrackInfoView();
    owner.showDialog(Audio40873.DIALOG_TRACK_INFO);
  }
}
