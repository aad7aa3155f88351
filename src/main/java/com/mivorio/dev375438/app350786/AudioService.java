package com.mivorio.dev375438.app350786;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. (Skeleton: the playback issue fills it in.)
 */
public class AudioService extends Service {

    /** A playlist manager loaded a playlist; called on the manager's worker thread. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded a playlist; called on its worker thread with the list before expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
