package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.
 */
public class Audio40870_PlaylistManager extends IntentService {
    /**
     * A loaded playlist.
     */
    private static Playlist playlist;

    /**
     * A broadcasts manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A playlist builder.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Whether loading or playlist expansion was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio40870_PlaylistManager() {
        super("Audio40870_PlaylistManager");
    }

    /**
     * Returns a PlaylistManager intent that instructs this service to load the
     * specified playlist into memory.
     * 
     * @param context the context
     * @param filename the playlist file to load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.LOAD", null,
                context, Audio40870_PlaylistManager.class);
        result.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        result.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Loads the playlist stored in the specified file.
     * @param filename the file
     * @param maxAgeMs the maximum age of the file
     * @return the playlist, or null if loading failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before opening, so a file stamped after this moment gives a
            // negative age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // The loader may have been cancelled, or have failed on a file it could not read.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } else {
                // For example, with a timestamp 90000000 ms old and a max age of 86400000, the
                // playlist is STALE and null is returned.
                long age = now - loader.timestamp;
                // A negative age, from a timestamp in the future, also counts as stale whenever a
                // limit is set.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            result = loader.readPlaylist(this);
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            // The service is told about the playlist only after the status is already set.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other I/O errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The current status.
     * @param context the context in which to access shared preferences
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix of this manager's action and broadcast names.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.";
    }

    /**
     * Sets the given playlist as the current one.
     * 
     * @param playlist the playlist
     */
    static void setPlaylist(Playlist playlist) {
        Audio40870_PlaylistManager.playlist = playlist;
    }

    /**
     * Saves the given playlist to the specified file.
     * @param playlist the playlist to save
     * @param filename the file in which to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, fails at once and broadcasts an error
        // carrying no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status to the given value.
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the shared preference are updated together, so the static checks see the
        // same status from other components.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Broadcasts that a playlist has been saved to the specified file.
     * @param filename the file that holds the playlist
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.a(intent);
    }

    /**
     * Saves the status value to the specified shared preference.
     * @param key the key of the status field in shared preferences
     * @param status the status
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // The status is written with commit, synchronously, so it is stored before any broadcast
        // that follows.
        editor.commit();
    }

    /**
     * Broadcasts information about failing to complete an operation.
     * @param filename a filename related to the failure
     * @param playlistId the playlist id related to the failure
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status current at the time of the call, so setStatus must come
        // before broadcastError.
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.a(intent);
    }

    /**
     * The loaded playlist.
     * @return the loaded playlist
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether the playlist is being expanded.
     * @param context the context in which to access shared preferences
     * @return whether the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is being loaded or expanded.
     * @param context the context in which to access shared preferences
     * @return whether the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is being saved or expanded.
     * @param context the context in which to access shared preferences
     * @return whether the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running on destroy, while loading and expansion are
        // cancelled.
        if (status != PlaylistStatus.SAVING) { // Do not cancel saving a playlist
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent in a background thread.
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before any check, so even an empty filename briefly reports as
            // loading.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME");
            final long maxAgeMs = intent.getLongExtra(
                    "com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
            // Cancellation is checked after loading and takes precedence over the result, so a
            // playlist loaded late is thrown away.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result may be STALE, NOT_FOUND or ERROR_LOADING; the receiver reads which one
            // from the STATUS extra.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(
                        "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.a(notLoadedIntent);
                return;
            } else {
                // Use the loaded playlist.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(
                        "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers can read it
                // from getPlaylist.
                playlist = loadedPlaylist;
                loadedIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.a(loadedIntent);
            }
            return;
        } else if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from a snapshot of the static playlist, so a later change does not
            // affect this run.
            final Playlist basePlaylist = playlist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = basePlaylist.id;
            Playlist expandedPlaylist = null;
            // All four resource ids default to 0. getStringArray then throws
            // Resources.NotFoundException when an extra is missing.
            final int filesResId = intent.getIntExtra(
                    "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME");
            // Saving needs a non-empty filename together with the flag; a null filename passes
            // this check, and savePlaylist then rejects it.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(
                            "com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                final Resources res = this.getResources();
                if (res != null) {
                    builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        builder.description = basePlaylist.description;
                        builder.imageUrl = basePlaylist.imageUrl;
                        builder.author = basePlaylist.author;
                        builder.link = basePlaylist.link;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel arriving during addTracks or build wins over any result that was produced.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(
                            "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = expandedPlaylist;
                    expandedIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.a(expandedIntent);
                }
                // The save runs on this same worker thread after the EXPANDED broadcast and moves
                // the status on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is current, whether it was loaded or expanded.
            savePlaylist(getPlaylist(),
                    intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME"));
            return;
        }
        // The real cancellation work is done in onStartCommand; this branch only keeps the queued
        // intent from doing anything.
        if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }

    /**
     * Cancels loading or playlist expansion if the action is the cancel
     * action.
     * @param intent the intent
     * @param flags additional data about this request
     * @param startId a unique integer representing this specific request
     * @return the return value
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the running job finishes.
            if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so every later intent handled by this instance acts as
                // cancelled.
                cancelled = true;
                if (loader != null) {
                    // This also cancels a loader that is saving, whereas onDestroy leaves a save
                    // alone.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels any work still
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
