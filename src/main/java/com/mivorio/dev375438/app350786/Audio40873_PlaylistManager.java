/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Every step records a
 * status in a volatile field and in private shared preferences, so other components can poll it
 * through readStatus and the is* helpers. The last loaded or expanded playlist is kept in a static
 * field that the broadcast senders set just before sending, and the expand and save actions work
 * from it. Cancel intents are caught in onStartCommand on the main thread, so they can flag the
 * running loader or builder while a worker intent is still in progress.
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

public class Audio40873_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_NOT_LOADED = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager";
	/**
	 * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so it outlives a single service instance; it changes on a successful load or expand
	 * broadcast, or through setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns the leading part shared by the ACTION_ constants; the EXTRA_ keys use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev375438.app350786.Audio40873.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio40873_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored yet; the stored text comes from name() in
	 * saveStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio40873_PlaylistManager() {
		// The name labels the worker thread; the platform needs this no-argument constructor to
		// create the service.
		super("Audio40873_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

    @Override
	public void onDestroy() {
		// A loader kept for saving is left alone so a save in progress is not marked cancelled; a
		// loader that is still loading is cancelled by setting its state directly.
		if (
            status != PlaylistStatus.SAVING && 
            loader != null &&
            (loader.isRunning() || loader.isPending()) 
        ) { 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
        }
        if (
            expander != null &&
            (expander.isPending() || expander.isRunning()) 
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra gives one day; an explicit 0 or a negative value disables the age
			// check in loadPlaylist.
			final long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(playlistFilename, null);
			} else {
				final Playlist playlist;
				playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillisecs);
				// Cancellation is checked after the load returns, and CANCELLED_LOADING overwrites
				// whatever status loadPlaylist stored.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				} else {
					if (playlist != null) {
						sendLoadedBroadcastMsg(playlist, playlistFilename);
					} else {
						// A null result covers not found, stale and failed reads; the receiver
						// tells them apart by the status name carried in EXTRA_STATUS.
						sendNotLoadedBroadcast(playlistFilename);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of the static field, so a later change to currentPlaylist does
			// not alter the base mid-build.
			final Playlist basePlaylist = currentPlaylist;
			if (basePlaylist != null) {
				Playlist expanded = null;
				final Resources res;
				final String filename;
				final int filesResId;
				final int titlesResId;
				final int descrResId;
				final String sourceId;
				final int trackTypesResId;
				sourceId = basePlaylist.id;
				// Each array id defaults to 0 when its extra is missing, and 0 is not a valid
				// resource id, so callers must supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only a cancel that arrived before building is seen here; one that arrives during
				// the build is caught through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourceId);
					return;
				} else {
					res = getResources();
					if (res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it
						// mid-build; metadata is copied from the base and the tracks come from the
						// four resource arrays.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] fileNamesArray;
							final String[] titlesArray;
							final String[] descsArray;
							final String[] trackTypesArray;
							fileNamesArray = res.getStringArray(filesResId);
							titlesArray = res.getStringArray(titlesResId);
							descsArray = res.getStringArray(descrResId);
							trackTypesArray = res.getStringArray(trackTypesResId);
							expander.author = basePlaylist.author;
							expander.description = basePlaylist.description;
							expander.genre = basePlaylist.genre;
							expander.image = basePlaylist.image;
							expanded = expander
								.addTracks(fileNamesArray, titlesArray, descsArray, trackTypesArray)
								.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourceId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded copy becomes currentPlaylist in the broadcast that follows.
						AudioService.onPlaylistExpanded(expanded);
						sendExpandedBroadcastMsg(expanded);
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, sourceId);
					}
				}
			} else {
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind running work; it is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
                }
				if (expander != null) {
                    expander.cancel();
                }
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the file, measures its age from the loader's timestamp and reads it only if fresh
	 * enough. With maxAge 86,400,000 and a timestamp 90,000,000 ms before the start, the age
	 * exceeds the limit, the status becomes STALE and null is returned; a timestamp after the
	 * start gives a negative age, which is also stale when maxAge is above 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		Playlist.PlaylistLoader playlistLoader;
		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTimeMillisecs;
				final long playlistAgeMillisecs;
				startTimeMillisecs = System.currentTimeMillis();
				playlistLoader = loader;
				playlistLoader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlistAgeMillisecs = startTimeMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlistLoader = loader;
						playlist = playlistLoader.readPlaylist(this);
						// The loader's failure flag is checked again because reading can fail
						// after a successful open.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				// Returning here leaves the error steps below for the IOException path only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Stores the status both in memory, for the broadcast extras, and in preferences, for
		// readStatus in other components.
		saveStatus("STATUS", status);
	}

	private void sendLoadedBroadcastMsg(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes here, so a failed or cancelled load leaves the previous
			// playlist in place.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendExpandedBroadcastMsg(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * expect either one to be missing.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences;
		final SharedPreferences.Editor editor;
		preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

}
