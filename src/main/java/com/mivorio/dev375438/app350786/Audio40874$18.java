package com.mivorio.dev375438.app350786;

import android.widget.Toast;

final class Audio40874$18 implements Runnable {
    final Audio40874 owner;

    Audio40874$18(Audio40874 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3 /*TRACK_INFO_LOADING_DIALOG*/);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
