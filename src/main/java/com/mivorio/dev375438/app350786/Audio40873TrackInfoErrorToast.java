package com.mivorio.dev375438.app350786;

import android.widget.Toast;

/**
 * Runnable, so it can be posted to the thread that owns the dialogs. The owner is also the toast's
 * Context.
 */
final class Audio40873TrackInfoErrorToast implements Runnable {
  final Audio40873 owner;
  
  Audio40873TrackInfoErrorToast(Audio40873 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    // Removes the getting-info dialog before showing a long toast in its place.
    owner.removeDialog(Audio40873.DIALOG_GETTING_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
