package com.mivorio.dev375438.app350786;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports with a long toast that track info could not be fetched.
 */
final class Audio40870TrackInfoErrorToast implements Runnable {
    /** The owner. */
    final Audio40870 owner;
    /**
     * Constructor.
     */
    Audio40870TrackInfoErrorToast(Audio40870 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio40870.DLG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
