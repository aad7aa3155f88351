/*
 * Dismisses Audio40874's getting-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev375438.app350786;

import android.widget.Toast;

final class Audio40874TrackInfoErrorToast implements Runnable {
    final Audio40874 owner;

    Audio40874TrackInfoErrorToast(Audio40874 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio40874.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
