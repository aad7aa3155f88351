/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Progress is kept as a status that is held
 * in a field and also written to private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. A load opens a file with a PlaylistLoader, rejects it if
 * it is too old, and reads it into lastPlaylist. An expand copies lastPlaylist's metadata into a
 * PlaylistBuilder, adds tracks from four string-array resources, and may then save the result; a
 * save writes lastPlaylist to a file. Cancel intents are handled in onStartCommand on the main
 * thread, so they can mark a loader or expander that onHandleIntent is still running.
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

public class Audio40872_PlaylistManager extends IntentService {
    private static final String PREFERENCE_NAME = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError put it
	 * into EXTRA_STATUS, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The main thread (onStartCommand, onDestroy) and the worker thread (onHandleIntent) both read
	 * these three fields, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only onStartCommand writes this, setting it to true, and the load and expand branches check
	 * it.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared across the process; load and expand both replace it, and save and expand both read
	 * it, so an expand or save fails while nothing has been loaded, expanded or set.
	 */
	private static Playlist lastPlaylist;

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public Audio40872_PlaylistManager() {
		super("Audio40872_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; writeStatus stores enum names, and
	 * valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding also counts as loading, and as saving in isSavingOrExpanding, so either check stays true
		// while an expansion runs.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every ACTION_ and BROADCAST_ name above starts with this prefix, but the EXTRA_ keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio40872_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is also used for saving, so the SAVING check keeps a running save from
	 * being cancelled. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, computed as
			// an int and widened to long.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself (STALE, NOT_FOUND, ERROR_LOADING or FRESH), and
			// broadcastNotLoaded passes that status on.
			Playlist loaded = loadPlaylist(filename, maxAgeMillis);

			// Report a cancellation if the service, the loader or the expander was cancelled

			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loaded == null) {
				broadcastNotLoaded(filename);
				return;
			}else if (loaded != null) {
				// broadcastLoaded also makes the loaded playlist the new lastPlaylist.
				broadcastLoaded(filename, loaded);
			}
		}else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Reading the shared field once keeps every later step working on the same playlist,
			// even if lastPlaylist is replaced meanwhile.
			Playlist beforeExpansion = lastPlaylist;

			if (beforeExpansion == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String beforeID = beforeExpansion.id;

			boolean saveAfterExpanding = false;

			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty filename blocks saving here. A null filename passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expanded;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, beforeExpansion.id);
				expanded = null;
				return;
			} else {
				Resources resources = getResources();

				if (resources == null) {
					expanded = null;
				}else{
					// The builder keeps the original id and name, so the expanded playlist carries
					// the same id that the error broadcasts report.
					expander = new Playlist.PlaylistBuilder(beforeExpansion.id, beforeExpansion.name);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.artist = beforeExpansion.artist;
						expander.genre = beforeExpansion.genre;
						expander.album = beforeExpansion.album;
						expander.artwork = beforeExpansion.artwork;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}else{
						expanded = null;
					}
				}
			}

			// The expander can be cancelled from onStartCommand while addTracks or build runs, and
			// that outcome takes priority over the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, beforeID);
				return;
			}

			// The order here is: set the status, notify AudioService, then broadcast. Any save
			// that follows uses the expanded playlist directly.
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// broadcastExpanded makes the expanded playlist the new lastPlaylist.
				AudioService.onPlaylistExpanded(expanded);
				broadcastExpanded(expanded);

				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, beforeID);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The save source is whatever lastPlaylist holds now: the last load, expansion or
			// setLastPlaylist call.
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel takes
		// effect while an earlier request is still running rather than waiting behind it. The
		// cancel intent itself is still passed to super, and onHandleIntent then ignores it.
		if (intent != null  && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

			if (expander != null) {
				expander.cancel();
            }

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit in writeStatus is synchronous, so readStatus in another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, msAge
	 * exceeds the limit, so the status becomes STALE and null is returned without reading. A
	 * timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				boolean loaderCancelled = loader.isCancelled();
				boolean loaderFailed = loader.hasFailed();

				// If the loader was cancelled but did not fail, no status is set and null is
				// returned; the caller then sees isCancelled and reports CANCELLED_LOADING.
				if (!loaderCancelled && !loaderFailed) {
					long msAge = now - loader.timestamp;

					if (maxAgeMillis > 0 && (msAge < 0 || msAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.readPlaylist(this);
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loaderFailed) {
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
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field with one that wraps the playlist, so a cancel arriving
		// during the save reaches this loader. onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// A successful save returns here. An IOException falls through to the error status and
			// broadcast below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		// The status is stored under the key passed in; setStatus always passes PREF_STATUS, which
		// is the key readStatus looks up.
		if (prefs != null) {
		 	SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist loaded) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets
			// this playlist.
			lastPlaylist = loaded;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the shared playlist is replaced before receivers are told.
			lastPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// one being absent. For example, expand errors carry only the id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
