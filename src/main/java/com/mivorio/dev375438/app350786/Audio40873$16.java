package com.mivorio.dev375438.app350786;

/**
 * Fills the activity's info fields for one item and shows dialog 2.
 */
final class Audio40873$16 implements TrackInfoCallback {
  final Audio40873 this$0;
  
  final AudioItem val$item;
  
  Audio40873$16(Audio40873 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.purgeTrackInfo();
    this.this$0.infoTitle = this.val$item.title;
    if (info != null) {
      this.this$0.infoAlbum = info.album;
      this.this$0.infoArtist = info.artist;
      this.this$0.infoGenre = info.genre;
    } else {
      // With no info, fields are cleared, not left from the previous track.
      this.this$0.infoAlbum = "";
      this.this$0.infoArtist = "";
      this.this$0.infoGenre = "";
    } 
    // The comment is always cleared; TrackInfo supplies none here.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.updateTrackInfoText();
    this.this$0.showTrackInfo = true;
    this.this$0.setTrackInfoView();
    this.this$0.showDialog(2);
  }
}
