package com.mivorio.dev375438.app350786;

final class Audio40873$17 implements Runnable {
  final Audio40873 this$0;
  
  final AudioItem val$item;
  
  Audio40873$17(Audio40873 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  /**
   * Same result as the empty-info path of Audio40873$16, showing title and description only.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.purgeTrackInfo();
    this.this$0.setTrackInfoView();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoAlbum = "";
    this.this$0.infoArtist = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.updateTrackInfoText();
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
