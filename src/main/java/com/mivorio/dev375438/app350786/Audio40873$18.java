package com.mivorio.dev375438.app350786;

import android.widget.Toast;

final class Audio40873$18 implements Runnable {
  final Audio40873 this$0;
  
  Audio40873$18(Audio40873 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    // Removes dialog 3 before showing a long toast in its place.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
