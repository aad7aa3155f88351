package com.mivorio.dev375438.app350786;

/**
 * Download callback for remote track info about one item.
 */
final class Audio40873TrackDownloadCallback implements RemoteTrackInfoLoader.DownloadCallback {
  final Audio40873 owner;
  final AudioItem item;
  
  Audio40873TrackDownloadCallback(Audio40873 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onFailed(String streamUri, int error) {
    // Only ERROR_NOT_STATUS and ERROR_CONNECTION record the stream as the last failed one; other
    // failures are ignored here.
    if ((error == RemoteTrackInfoLoader.ERROR_NOT_STATUS) || (error == RemoteTrackInfoLoader.ERROR_CONNECTION))
      owner.lastFailedStreamUri = streamUri;
  }
  
  @Override
  public final void onLoaded(RemoteTrackInfo info) {
    // Shows the info against the item captured when this callback was created, not whichever item
    // is current when the download finishes.
    owner.showTrackInfo(item, info);
  }
}
