/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request acts at once on the main thread through volatile flags and the current
 * loader or builder. Each step records a PlaylistStatus both in a field and in a private
 * preferences file, so the static status helpers can report progress to other components. A loaded
 * or expanded playlist is kept in the static sharedPlaylist, which later expand and save requests
 * read, so those need an earlier load or a setSharedPlaylist call. Each outcome is built into an
 * intent carrying the filename, playlist id or status and handed to the LocalBroadcastManager.
 */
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

public class Audio40865_PlaylistManager
	extends IntentService {
	
    /**
     * Prefix of every action and broadcast action, exposed by getActionPrefix; extra keys use
     * their own prefix without the Audio40865 segment.
     */
    static private final String ACTION_PREFIX
	    = "com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.";
	
    static private final String
    	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
	static private final String
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static private final String
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static private final String
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static private final String
    	BROADCAST_ACTION_PLAYLIST_LOADED
    		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    static private final String
		BROADCAST_ACTION_PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static private final String
	    BROADCAST_ACTION_PLAYLIST_EXPANDED
		    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static private final String
		BROADCAST_ACTION_PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static private final String
		BROADCAST_ACTION_ERROR
			= ACTION_PREFIX + "broadcast.ERROR";
	
    static private final String
    	EXTRA_PLAYLIST_ID
    		= "com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID";

    static private final String
    	EXTRA_FILENAME
    		= "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME";

    static private final String
		EXTRA_STATUS
			= "com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS";

    static private final String
		EXTRA_FILES_RES_ID
			= "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID";

    static private final String
	    EXTRA_TITLES_RES_ID
		    = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID";

	static private final String
	    EXTRA_DESCRIPTIONS_RES_ID
		    = "com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static private final String
	    EXTRA_TRACK_TYPES_RES_ID
		    = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static private final String
	    EXTRA_MAX_AGE_MILLISECS
		    = "com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static private final String
	    EXTRA_SAVE_AFTER_EXPANDING
		    = "com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file whose only entry is PREFERENCES_STATUS, read and written by every
	 * instance of the service.
	 */
	static private final String
	    PREFERENCES_FILE_NAME
		    = "com.mivorio.dev375438.app350786.Audio40865.PlaylistManager";

	static private final String
	    PREFERENCES_STATUS = "STATUS";
	
	private LocalBroadcastManager
		broadcastManager;
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread; nothing here
	 * clears it, so it holds until this instance is destroyed.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted status for this instance; volatile since the worker writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load and each save; kept in a field so the main thread can cancel whichever
	 * loader the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static so it outlives the service instance; written by the worker after a load or expansion
	 * and by setSharedPlaylist.
	 */
	static private Playlist sharedPlaylist;
	
	/**
	 * Creates the service; the name is used for its worker thread.
	 */
	public Audio40865_PlaylistManager() {

		super("Audio40865_PlaylistManager");
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is busy while status is SAVING is not marked cancelled, whereas a pending
		// or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running; the cancel intent is then queued like any other and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(
			Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status, which is UNKNOWN when none is stored; valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_STATUS)) {
				result = PlaylistStatus.valueOf(
						preferences.getString(PREFERENCES_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {

		// Every status change goes through here, so the field and the preferences entry stay
		// equal.
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling worker thread, so the stored status
				// is in place before the next step runs.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context appContext, String filename) {

		Intent intent = new Intent(
				ACTION_LOAD, null,
				appContext, Audio40865_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A load intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // i.e. never expire
		return intent;
	}

	/**
	 * Opens the file, checks its timestamp against maxAgeMillis and reads it; on cancellation,
	 * expiry, a failed open or an I/O error it returns null, setting the matching status except on
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from just before opening: with the one-day default and a
				// timestamp two hours old, an age of 7,200,000 ms is within 86,400,000, so the
				// file is read.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageMilliSecs = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as expired unless
					// the check is off.
					if (maxAgeMillis <= 0 // i.e. don't consider expiration
							|| (ageMilliSecs >= 0
									&& ageMilliSecs <= maxAgeMillis)) {

						Playlist playlist = loader.readPlaylist(this);
						// A read that fails partway still returns the playlist and hands it to
						// AudioService, but records ERROR_LOADING.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					// Reached only for a read that was neither cancelled nor failed but too old; a
					// cancelled read returns null and the caller reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static private boolean nullOrEmpty(String s) {
		return s == null || "".equals(s);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error intent, the same as an IOException does.
		if (playlist != null
				&& !(nullOrEmpty(filename))) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, and because status is already SAVING, onDestroy does not
			// mark this one cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id are added only when
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so a LOADING, EXPANDING or SAVING value left by an
	 * instance that stopped before finishing still counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handles one queued request at a time on the worker thread.
	 *
	 * @param intent the request; may be null
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day when the sender gave no max age.
				long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (nullOrEmpty(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation is checked after the load because the flag may be set while it
				// runs, and it wins over a loaded playlist, which is then not stored in
				// sharedPlaylist.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the intent is handed on, so getSharedPlaylist already
						// returns the new playlist by then.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.a(broadcastIntent);
					}
				} else { // playlist load failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so
					// receivers can tell why loading failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.a(broadcastIntent);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String sharedId = null;
				Playlist playlist = null;
				// Read once into a local, so a setSharedPlaylist call during expansion does not
				// change the base being expanded.
				Playlist basePlaylist = sharedPlaylist;
				if (basePlaylist != null) {
					sharedId = basePlaylist.id;
				} else { // sharedPlaylist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename passes this test and then
				// fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the base playlist's id and name and takes its
						// settings, attributes, options and metadata before the resource tracks
						// are added.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.settings = basePlaylist.settings;
							expander.attributes = basePlaylist.attributes;
							expander.options = basePlaylist.options;
							expander.metadata = basePlaylist.metadata;
							playlist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during building wins over any playlist already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedId);
					return;
				}
				if (playlist != null) {
					// EXPANDED is recorded first; an optional save then moves the status to SAVING
					// and on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.a(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sharedId);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment; with none, savePlaylist ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			
            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here ; handled in onStartCommand()
            }
		}
	}
}
