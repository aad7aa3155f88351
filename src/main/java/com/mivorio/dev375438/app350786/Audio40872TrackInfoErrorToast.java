/*
 * Removes the owner's dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev375438.app350786;

import android.widget.Toast;

final class Audio40872TrackInfoErrorToast implements Runnable {
    /** The owner. */
    final Audio40872 owner;
    /**
     * Constructor.
     */
    Audio40872TrackInfoErrorToast(Audio40872 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is also the one the track info callback removes before showing dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
