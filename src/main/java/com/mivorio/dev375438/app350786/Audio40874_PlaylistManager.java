/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one
 * plus track arrays taken from string-array resources, and SAVE writes a playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, and
 * the static helpers read the preferences so other components can check progress. Results go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static current playlist.
 * CANCEL is acted on from onStartCommand on the main thread, which flags the active loader or
 * expander and stops the service.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio40874_PlaylistManager extends IntentService {
    /**
     * The name passed to the IntentService constructor is used to name its worker thread.
     */
    public Audio40874_PlaylistManager() {
        super("Audio40874_PlaylistManager");
    }

    /**
     * These fields are volatile because two threads use them. onStartCommand() writes cancelled on
     * the main thread and onHandleIntent() reads it on the worker thread. The other three are
     * written on the worker thread and read on the main thread by onDestroy() and, for the loader
     * and expander, by onStartCommand().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL in onStartCommand sets this, and nothing here clears it. For the rest of this
     * service instance every LOAD therefore ends as CANCELLED_LOADING, and every EXPAND that has a
     * current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the last LOAD or the saver created by the last save, whichever came
     * later, so CANCEL and onDestroy act on that object.
     */
    private volatile Playlist.PlaylistLoader loader;            // current loader
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Local broadcast manager. Used for sending broadcasts within the app.
    private LocalBroadcastManager broadcastManager;

    // Currently active playlist
    private static Playlist currentPlaylist;

    /**
     * Broadcast sent when a playlist has been loaded.
     */
    public static final String PLAYLIST_LOADED = ( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_LOADED" );
    public static final String PLAYLIST_NOT_LOADED = ( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    public static final String PLAYLIST_SAVED = ( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    public static final String PLAYLIST_EXPANDED = ( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
    public static final String ERROR = ( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.ERROR" );

    // ------------------------------
    // -------- INTENT EXTRAS -------
	/**
	 * Extra containing a String value for the playlist file name.
	 */
	public static final String EXTRA_FILENAME = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME" );

	/**
	 * Extra containing a long value for the maximum age of a playlist in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS" );

	/**
	 * Extra containing the status of the current playlist.
	 */
	public static final String EXTRA_STATUS = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS" );

	/**
	 * Extra containing a String value for a playlist identifier.
	 */
     public static final String EXTRA_PLAYLIST_ID = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID" );

	/**
	 * Extra containing the resource id of a string array with the track files.
	 */
	public static final String EXTRA_FILES_RES_ID = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID" );

    /**
	 * Extra containing the resource id of a string array with the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID" );

	/**
	 * Extra containing the resource id of a string array with the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID" );

	/**
	 * Extra containing the resource id of a string array with the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID" );

	/**
	 * Extra containing a boolean value indicating whether to save the playlist
	 * after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ( "com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING" );

    // the current status is kept in shared preferences so other components can read it
    static final String STATUS_KEY = "STATUS";
    public static String getActionPrefix() { return "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager."; }
    /**
     * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name, and saveStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences( "com.mivorio.dev375438.app350786.Audio40874.PlaylistManager", Context.MODE_PRIVATE );
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * Reads the preferences once, so both comparisons test the same stored value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist( Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * whatever its timestamp. The intent names this class explicitly.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.LOAD", null, context, Audio40874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING so that a save in progress is not marked cancelled. The loader is
        // cancelled by setting its state field directly.
        if ( ( PlaylistStatus.SAVING != status ) && (null != loader) && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (null != playlistExpander)
                && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            // The expander is cancelled whatever the current status is.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // Each branch sets an in-progress status first, so readers of the preferences see
            // LOADING, EXPANDING or SAVING before the work starts.
            if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.LOAD".equals(action)) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent, and is 86,400,000 ms.
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24*60*60*1000 millisecs = 1 day
                if ((null != filename) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outweighs the result. Even a playlist that was read is
                    // discarded and reported as an ERROR broadcast with CANCELLED_LOADING, and
                    // this holds if any one of the three flags shows a cancel.
                    if (!cancelled && ((null == loader) || !loader.isCancelled())
                            && ((null == playlistExpander) || !playlistExpander.isCancelled())) {
                        if (null != playlist) {
                            broadcastPlaylistLoaded( filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                // Copies the static field into a local, so a concurrent setCurrentPlaylist cannot
                // swap the source halfway through. oldPlaylistId keeps the id for error
                // broadcasts.
                final Playlist playlist = currentPlaylist;
				if ( null != playlist ) {
                    final String oldPlaylistId = playlist.id;

					// Each resource id defaults to 0 when its extra is missing.
					final int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With an empty filename, saving is off. With a null filename, "".equals(null)
					// is false, so the extra decides, and savePlaylist later reports ERROR_SAVING
					// for the null name.
					boolean save_after_expanding = ( ( ! "".equals(filename) ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
                    Playlist newPlaylist = null;
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    } else if (null != playlist) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The builder keeps the old playlist's id and name. The next four
							// assignments pass the old metadata, extras, settings and options
							// objects into it by reference.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if ( null != playlistExpander ) {
                                String[] file_names = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                playlistExpander.metadata = playlist.metadata;
                                playlistExpander.extras = playlist.extras;
                                playlistExpander.settings = playlist.settings;
                                playlistExpander.options = playlist.options;
                                // The four arrays are passed in file, title, description, type
                                // order, and build() produces the expanded playlist.
                                newPlaylist = playlistExpander.addTracks( file_names, titles, descriptions, track_types ).build();
                            }
                        }
                    }
                    // Checked after building, because a CANCEL on the main thread can cancel the
                    // expander while addTracks or build runs. The built playlist is then dropped.
                    if ( (null != playlistExpander) && playlistExpander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylistId );
                        return;
                    } else if (null != newPlaylist) {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // is what makes newPlaylist the current playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded( newPlaylist );
                        if ( save_after_expanding ) {
                            // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.SAVE".equals(action)) {
                setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds when this intent reaches the worker, not
				// when it was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.CANCEL".equals(action)) {
                // the real work is done in onStartCommand(), not here

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( null != intent ) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with earlier work. super still queues the
            // CANCEL intent, and onHandleIntent does nothing with it.
            if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if ( null != loader ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( null != playlistExpander ) playlistExpander.cancel();
                // stopSelf() with no start id stops the service, and onDestroy then repeats the
                // cancellation checks.
                stopSelf();
            }
        }
        // IntentService's onStartCommand hands the intent to the worker queue and returns the
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before open() so a CANCEL arriving during the read can reach it.
        loader = new Playlist.PlaylistLoader();
        if ( null != loader ) {
            try {
                // current time as a Unix time (in milliseconds since Jan 1, 1970)
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
                    // give an age of 90,000,000, which is over the limit, so the status is STALE
                    // and the method returns null. A timestamp after now gives a negative age, but
                    // fileTimeInFuture still marks it stale.
                    final boolean fileTimeInFuture = now < loader.timestamp;
                    final long fileAgeMilliSecs = now - loader.timestamp;
                    if (maxAgeMillis > 0L) {
                        // a max age of 0 or less disables the staleness check;
                        // a file dated in the future also counts as stale
                        if (fileTimeInFuture || (fileAgeMilliSecs > maxAgeMillis)) {
                            setStatus( PlaylistStatus.STALE );
                            return null;
                        }
                    }
                    // get the Playlist from the loader
                    Playlist playlist = loader.readPlaylist(this);
                    // The status depends on hasFailed() after reading, but the playlist is
                    // returned and passed to AudioService in both cases.
                    setStatus( loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return null;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if ( ( null == playlist ) || ( null == filename ) || ( "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        } else {
            // The SAVING status also stops onDestroy from cancelling the saver below.
            setStatus( PlaylistStatus.SAVING );
            // The saver replaces any earlier loader in the loader field, so a later CANCEL or
            // onDestroy() acts on this save.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( null != loader ) {
                try {
                    loader.save(this, filename);
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError(filename, null);
                }
            }
        }
	}

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, statusValue.name());
                // commit() writes synchronously. Every setStatus call runs on the worker thread,
                // so blocking is acceptable there, and the new value is stored before work
                // continues.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded( String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets the current playlist as a side effect. playlist.id is dereferenced below, and the
        // only caller passes a non-null playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the reason the load produced no playlist, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add in extra data about the attempt to load
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void broadcastPlaylistSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded( Playlist playlist ) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one here, not in the EXPAND branch itself.
        currentPlaylist = playlist;
        intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every failure and cancellation uses this one action, so receivers read EXTRA_STATUS to tell
	 * them apart. The filename and id extras are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add in extra data about the failed operation
        intent.putExtra(EXTRA_STATUS, status.name());
		if ( null != filename ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
		if ( null != playlistId ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast(intent);
    }

}
