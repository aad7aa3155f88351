package com.mivorio.dev375438.app350786;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service: plays the tracks of one playlist with a MediaPlayer. The screens bind to
 * it and send it the play, pause, stop, next and previous actions; it reports through local
 * broadcasts. At the end of a track it goes on by the playlist's repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Prefix of every action, broadcast and extra name this service uses.
     */
    private static final String P = "com.mivorio.dev375438.app350786.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";

    /** The player's state, broadcast as its name in the STATE extra. */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The service that is running, for the managers' static callbacks; main thread only. */
    private static AudioService runningService;

    /** Always 1 (the soundboard player); sent with every STATE_CHANGED. */
    public int playerType = 1;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The list currentItem was played from. */
    private Playlist playingList;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private boolean prepared;
    private boolean streaming;
    /** The list an autoplay intent waits for, and the track to play once its manager loaded it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A playlist manager loaded a playlist; called on the manager's worker thread. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where runningService is read and written. A list loaded after
        // the service ended is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptLoadedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist; called on its worker thread with the expanded list.
     * The screen hands the expanded list over itself, so there is nothing to do.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it is still this instance, so a newer service stays registered.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Keeps the current type when the extra is absent.
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // Only a different list goes through its loader. The same list, or no id, plays at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The autoplay after a download: the list is reloaded through its manager, which
                // calls onPlaylistLoaded, and the track is played then.
                PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent the request is dropped, and playback is unchanged.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Clears the wait so a later load of that list starts nothing.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The list picks the next index, and it is read back from the list.
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, so it never sees a null
        // restart intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play; the track being played, if any, plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds (playing, preparing or paused), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Whether a track may go on from a saved position. Every caller passes false, and tracks
     * always start at their beginning, so there is nothing to keep.
     */
    public void setContinuePlayback(boolean continuePlayback) {
    }

    /** The position in ms, or -1 when no track is ready. */
    public int getCurrentPosition() {
        // Checked against prepared, since an unprepared player cannot report a position.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** The track comes from the network, not from the APK or a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is playing, preparing or paused. */
    public boolean isActive() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Restarts the current track from its beginning. */
    public void reset() {
        // A paused track stays paused, now at position 0.
        if (player != null && prepared) {
            player.seekTo(0);
            broadcastPosition();
        }
    }

    /** The player's state of the list, which the screens copy into a new instance of it. */
    public Object getPlaylistState() {
        return playlist != null ? playlist.playlistState : null;
    }

    private void adoptLoadedPlaylist(Playlist loaded) {
        // A load of another list, or one with nothing pending, is ignored.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    /** Plays the track at index (-1: the list's current one, else the first); the paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // No current track (index below 0) gives the first, e.g. -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only the same track of the same list. Anything else restarts from the beginning.
        if (state == State.PAUSED && item != null && item.matches(currentItem) && playlist.isSameAs(playingList)) {
            if (prepared) {
                player.start();
                setState(State.PLAYING);
            } else {
                // Still preparing: back to PREPARING, and onPrepared starts it.
                setState(State.PREPARING);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item does nothing, and the current track plays on.
        if (item == null) {
            return;
        }
        // Must come before currentItem is set, because releasePlayer clears currentItem.
        releasePlayer();
        playlist.setCurrentIndex(index);
        playingList = playlist;
        currentItem = item;
        // A new player for each track. The listeners are set before prepareAsync, so no callback
        // is missed.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor =
                        getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                // The player has its own hold on the data once setDataSource returns, so closing
                // here does not stop it.
                descriptor.close();
                streaming = false;
            } else {
                // A downloaded remote file plays from the cache; anything else is streamed.
                File cached = AudioCacheMap.getCacheFile(item.uri);
                // A live stream is always streamed, even if a cache file exists for its URI.
                streaming = item.type.isLiveStream() || !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Releases the player just made and sends ERROR. TRACK_CHANGED is not sent.
            fail(item);
            return;
        }
        // onPrepared starts playback only while the state is still PREPARING.
        setState(State.PREPARING);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            broadcastPosition();
        } else if (state == State.PREPARING) {
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        // The service ends itself, so the next play action starts it afresh.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even while paused, so a later play starts at once instead of waiting.
        prepared = true;
        if (state == State.PREPARING) {
            player.start();
            setState(State.PLAYING);
            broadcastPosition();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.next applies the repeat mode: the same track, the next one, wrap or stop.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            // Also the end when there is no list.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // true tells MediaPlayer the error is handled, so onCompletion does not follow.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play,
                item == null ? "" : TextUtils.isEmpty(item.title) ? item.uri : item.title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These three are cleared even when there was no player.
        prepared = false;
        streaming = false;
        currentItem = null;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", state.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        // Clamped, so -1 (no ready track) is sent as 0.
        intent.putExtra(P + "extra.SEEK_POSITION", Math.max(getCurrentPosition(), 0));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
