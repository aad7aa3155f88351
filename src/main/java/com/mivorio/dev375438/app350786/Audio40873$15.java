package com.mivorio.dev375438.app350786;

/**
 * Download callback for remote track info about one item.
 */
final class Audio40873$15 implements RemoteTrackInfoLoader.DownloadCallback {
  final Audio40873 this$0;
  final AudioItem val$item;
  
  Audio40873$15(Audio40873 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onFailed(String message, int code) {
    // Only codes -3 and -1 store a message; other failure codes are ignored here.
    if ((code == -3) || (code == -1))
      this.this$0.trackInfoError = message; 
  }
  
  @Override
  public final void onLoaded(RemoteTrackInfo info) {
    this.this$0.showTrackInfo(this.val$item, info);
  }
}
