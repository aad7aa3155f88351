/*
 * Keeps an in-memory cache map of downloaded audio for the current cache file and drives the
 * services that fill and persist it. Downloads go to FileDownloader, saves to AudioCacheSaver,
 * loads to AudioCacheLoader, and updates for other cache files to AudioCacheUpdater; four inner
 * receivers, registered in onCreate, get their outcomes back as local broadcasts. The receivers
 * share the cache, the file-name fields, pendingDownloads and downloadCount with the public
 * methods. requestDownload raises downloadCount and enters the foreground, and each finished,
 * cancelled or failed download lowers it; at zero the cache is saved if changed and the foreground
 * notification is removed. Status changes stamp lastChangeTime, and hasUnsavedChanges compares
 * that stamp with lastSaveTime.
 */
package com.mivorio.dev375438.app350786;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing each call on to the current AudioCacheMap. Once onDestroy
 * has nulled the cache, the getters return empty values or false.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Set from saveStartTime when a save reports SAVED. hasUnsavedChanges is true while
	 * lastChangeTime is later than this.
	 */
	private long lastSaveTime;
	/**
	 * Stamped when a save is started. For example, a change at 100, a save started at 200 and a
	 * change at 250 leave lastSaveTime at 200 after SAVED, so 250 > 200 still counts as unsaved.
	 */
	private long saveStartTime;
	/**
	 * Stamped by statusListener on every status change and by the loader receiver after a load or
	 * merge, so the next saveIfChanged writes the file.
	 */
	private long lastChangeTime;
	private AudioCacheApi.StatusListener externalListener;
	/**
	 * Starts empty, so the first switchToFile adopts the new file through setCurrentFile(filename,
	 * true) without saving anything first.
	 */
	private String currentFilename = "";
	/**
	 * Name of the load in progress. Loader broadcasts for any other name are ignored, and
	 * startLoading does not start the same name twice.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in progress. Saver broadcasts for any other name are ignored, and saveCache
	 * does not start the same name twice.
	 */
	private String savingFilename;
	/**
	 * Loaded by the saver receiver once the running save ends, whatever its outcome.
	 */
	private String queuedFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Shared by all instances and created lazily as a ConcurrentHashMap keyed by cache file name.
	 * saveCache registers a map here before starting the saver, so code that only has the file
	 * name can find it through getCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs whose download this service is waiting on. The set is nulled whenever it becomes empty,
	 * so each caller checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started but not yet finished. Each terminal broadcast lowers it, and it is clamped
	 * at zero so extra broadcasts cannot push it negative.
	 */
	private int downloadCount;

	/**
	 * Attached to every map that becomes current, so delete results from any map are reported as
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String fullPath, boolean success) {
			if (success)
				broadcastDeleted(key, fullPath);
			else
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, fullPath));
		}
	};

	/**
	 * Created during construction, before onCreate. It gets its statusListener only when onCreate
	 * runs.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Every AudioCacheMap this class creates is given this value.
	 */
	static int getDefaultCacheSize() { return 1024; }

    /**
     * Reacts to FileDownloader broadcasts. For DOWNLOADING, PROGRESS, CANCELLED and ERROR it only
     * acts when the URI is in the current cache or the broadcast names the current cache file; for
     * DOWNLOADED, see the branch below.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		String audioCacheFilename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.AUDIO_CACHE_FILENAME");
		// False for downloads started while another cache file was current, because
		// requestDownload tags each download with the currentFilename of that moment.
		boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

		if ("com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFile || cache.hasItem(fromUri))) {

                // Adding the URI to pendingDownloads here lets the later DOWNLOADED, CANCELLED or
                // ERROR broadcast count it against downloadCount.
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, intent.getStringExtra("com.mivorio.dev375438.app350786.extra.TO_PATH"));
			}
		}

		if ("com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

			  // Cache bookkeeping, autoplay and the counter apply only when the item is known
			  // here. The updater hand-off further down runs for any non-empty URI that belongs to
			  // another file.
			  if (isCurrentFile || cache.hasItem(fromUri)) {

				cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

				// The pending intent is sent only when the download was requested with autoplay; a
				// cancelled pending intent is silently skipped.
				if (intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) { /* Ignore. */ }
					}
				}

				// Computed before the URI is removed below, since the removal would make
				// isPendingDownload return false.
				boolean isDownload = isCurrentFile || isPendingDownload(fromUri);
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
                broadcastDownloaded(fromUri, intent.getStringExtra("com.mivorio.dev375438.app350786.extra.TO_PATH"));

				// Only downloads this service counted lower downloadCount. When the last one ends,
				// the cache is saved if changed and the notification is removed together with the
				// foreground state.
				if (isDownload) {
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			  }

				// A download that started for another cache file is recorded in that file by
				// AudioCacheUpdater. The updater's SAVED, CANCELLED or ERROR broadcast then goes
				// to AudioCacheUpdaterReceiver.
				if (!isCurrentFile) {
					String toPath = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.TO_PATH");
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
							fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						// Mark as downloaded in the cache file the download was started for
						Intent updaterIntent = new Intent("com.mivorio.dev375438.app350786.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						// All the downloader's extras are copied first. The three puts that follow
						// then overwrite the file name, key and path with the values checked
						// above.
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.mivorio.dev375438.app350786.extra.KEY", fromUri);
						updaterIntent.putExtra("com.mivorio.dev375438.app350786.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
		}

		if ("com.mivorio.dev375438.app350786.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFile || cache.hasItem(fromUri))) {

                // Both sizes default to 0 when the extra is missing.
                long progressBytes = intent.getLongExtra("com.mivorio.dev375438.app350786.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev375438.app350786.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.TO_PATH");

                // Get filename
                String filename = "";
                // Keeps the text after the last '/', or after the last '\' when there is no '/'.
                // For example, "/x/cache/a.mp3" gives "a.mp3", and a path with neither separator
                // is used whole.
                if (toPath != null) {
                    int p = toPath.lastIndexOf( '/' );
                    if (p < 0) p = toPath.lastIndexOf( '\\' );
                    filename = toPath;
                    if (p >= 0) filename = filename.substring(p+1);
                }

                // Update the notification
                Notification notification =
                    getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress(
                                (int)totalBytes,
                                (int)progressBytes,
                                false)
                        .build();

                // Uses the same id as startForeground, so this replaces the content of the
                // foreground notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
		}

		// A cancel lowers the count the same way as a finished download, so the foreground state
		// ends even when the last download is cancelled.
		if ("com.mivorio.dev375438.app350786.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFile || cache.hasItem(fromUri))) {

                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                if (isCurrentFile || isPendingDownload(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					downloadCount--;
					// Also runs for a URI of the current file that is not in pendingDownloads; at
					// zero the cache is saved and the foreground notification removed.
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
                }
            }
		}

		// Sends the downloader's own message when one is present, and otherwise the generic ERROR
		// broadcast with an empty FILE extra.
		if ("com.mivorio.dev375438.app350786.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFile || cache.hasItem(fromUri))) {

                cache.setStatus(fromUri, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                	broadcastErrorMessage(fromUri, errorMessage);
				else
					broadcastError();

				// Counting rules are the same as for CANCELLED: the URI must be pending or the
				// broadcast must belong to the current file.
				if (isCurrentFile || isPendingDownload(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            }
		}
	}
}

	/**
	 * Uses the same notification id that PROGRESS updates later post to.
	 */
	@SuppressWarnings("WeakerAccess")
	private void startForegroundDownload(Notification notification) {
		// Called only when a download is started; DOWNLOADED, CANCELLED and ERROR broadcasts
		// lower downloadCount.
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores a null or empty name, and removes the entry when the map is null.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}

    /**
     * Handles AudioCacheLoader outcomes. Broadcasts flagged MERGE_AND_DELETE come from
     * mergeAndDelete and are treated separately from ordinary loads of the current file.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if (filename != null && filename.length() > 0) {

                // Merge mode only acts when the loaded name is not the current file and a map is
                // registered under it. Otherwise nothing is broadcast and the method still
                // returns.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean success = false;
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        if (cacheMap != null) {
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;

                                // merge is called on the loaded map with the current cache as its
                                // argument. The loaded map then becomes the current cache and is
                                // registered under currentFilename.
                                if (cacheMap != cache && cache != null) cacheMap.merge(cache);
                                cache = cacheMap;
                                putCacheMap(currentFilename, cache);
                            }

							// The merged file is deleted on a background task. The callback
							// ignores the result, so a failed delete is not reported.
							File cacheFile = getFileStreamPath(filename);
							final String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public void onComplete(boolean deleted) {
                                            }
                                        }
                                    )
                                .execute(path);
							}

							// Mark the merged file so it is not merged again
							AudioCacheService.markNotFound(AudioCacheService.this, filename);

							// Removes the static entry under the merged name, so the map now lives
							// only under currentFilename.
							if (filename != null && filename.length() > 0 && cacheMaps != null)
								cacheMaps.remove(filename);

							success = true;
                        }
					}

					if (success) {
						lastChangeTime = System.currentTimeMillis(); // Make sure it gets saved
						broadcastLoaded(filename);
                    }
                    // Returns so that the ordinary LOADED handling below does not run for a merge.
                    return;
                }

				// Only a load of the current file is applied. loadingFilename is cleared after
				// setCurrentFile, so if no map is registered, the startLoading call inside
				// setCurrentFile sees the same name and does not start a second load.
				if (filename.equals(currentFilename)) {
					setCurrentFile(filename, true);
					if (filename.equals(queuedFilename))
						queuedFilename = "";
					lastChangeTime = System.currentTimeMillis(); // Make sure it gets saved
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			}
		}

		// Only a cancel of the tracked load is reported.
		if ("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if (filename != null && filename.equals(loadingFilename)) {
				broadcastCancelled(filename);
				loadingFilename = "";
			}
		}

		// In merge mode a missing file is remembered in preferences, so mergeAndDelete will not
		// ask for it again. An ordinary load reports a generic error.
		if ("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete) {
				// Record marker that the file was not found, so it is not requested again
				AudioCacheService.markNotFound(AudioCacheService.this, filename);
			} else {
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}

		// Errors from merge loads are dropped without a broadcast. Only the tracked ordinary load
		// reports an error.
		if ("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", false);
			if (!mergeAndDelete) {
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
}

    /**
     * Handles AudioCacheUpdater outcomes for downloads recorded in another cache file. Pending
     * keys lower downloadCount exactly as a downloader outcome would.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			String key = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.KEY");

			if (key != null && key.length() > 0) {

				String path = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.PATH");

				// Autoplay fires only if the SAVED broadcast itself carries the AUTOPLAY extras.
				if (intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) { /* Ignore. */ }
					}
				}

				// DOWNLOADED is broadcast in both branches. Only a pending key also lowers the
				// counter and may end the foreground state.
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			}
		}

		if ("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			String key = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.KEY");
			if (key != null && key.length() > 0) {

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

		if ("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
			String key = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.KEY");
			if (key != null && key.length() > 0) {

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}

    /**
     * Writes the boolean "notfound_" + filename into the "AudioCacheService" preferences. apply()
     * writes asynchronously, and nothing in this class removes the marker.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Reads the marker written by markNotFound. It is false for a null or empty name or when the
	 * marker is absent.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Handles AudioCacheSaver outcomes for the tracked save. All three outcomes clear
     * savingFilename and start any queued load, but only SAVED advances lastSaveTime.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {

				// Changes made while the save ran may be missing from the file, so they stay unsaved.
				lastSaveTime = saveStartTime;

				broadcastSaved(filename);

				savingFilename = "";

				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}
			}
		}

		if ("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {

				broadcastCancelled(filename);

				savingFilename = "";

				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}
			}
		}

		if ("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {

				broadcastError();

				savingFilename = "";

				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}
}

	/**
	 * Does nothing when no change has been stamped since the last completed save.
	 */
	@SuppressWarnings("WeakerAccess")
	private void saveIfChanged() {
		// Saves to currentFilename.
		if (hasUnsavedChanges()) {
			saveCache(currentFilename, cache);
		}
	}

	/**
	 * Tells listeners that a request was answered from a file already on disk, without any
	 * download.
	 */
	@SuppressWarnings("WeakerAccess")
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration depends on it.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Wraps this instance in a ServiceBinder, so bound clients call the AudioCacheApi methods
		// directly.
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the notification channel, makes sure a cache map exists, and registers each receiver
	 * only if it is not already registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8 hidden notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// The id "audio_cache" matches the one getNotificationBuilder uses. Low importance, a
			// hidden lock-screen entry and no badge, lights or vibration keep the download
			// notification quiet.
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing cache, or one that is the shared EMPTY map, with a fresh map before
		// the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		// statusListener is a field initialised during construction, so it is already set when
		// onCreate runs.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev375438.app350786.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev375438.app350786.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev375438.app350786.FileDownloader.broadcast.ERROR");

			// The broadcast helpers in this class add CATEGORY_DEFAULT to every intent, and each
			// filter here declares the same category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save or load can be tracked before its receiver exists, so each name is reset
				// once its receiver is registered.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev375438.app350786.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so the final save's SAVED broadcast is not
	 * handled here and lastSaveTime stays unchanged. The cache is then detached from its listeners
	 * and nulled, while its entry in the static cacheMaps stays.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

        // Dispose of loaded cache
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
	 * fall back to currentFilename when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED
	 * saves only when hasUnsavedChanges is true.
	 */
	@Override
	public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.START")) {

            // Nothing to do
			
		} else 
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && 
					(currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
			
		} else 
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.LOAD_CACHE")) {
			
			String filename = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && 
					(currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			
			startLoading(filename);

		} else 
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.SET_ITEM")) {
			
			
			
		} else 
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT");

            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
			
		} else 
		if (action.equals("com.mivorio.dev375438.app350786.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.FROM_URI");

            deleteCachedFile(fromUri);

		}
		// START_NOT_STICKY means the system does not recreate the service after killing it while
		// no start commands are pending.
		return START_NOT_STICKY; // not START_STICKY
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@SuppressWarnings("WeakerAccess")
	private void saveCache(String filename) {
		saveCache(filename, cache);
	}

	/**
	 * Does nothing for an empty name, a null map or a save already running for the same name. A
	 * save for a different name replaces savingFilename, so broadcasts from the earlier save are
	 * ignored.
	 */
	private void saveCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saveIntent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// The map has just been registered under the name in cacheMaps, so the saver, started
			// as a foreground service, receives only the file name.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	@SuppressWarnings("WeakerAccess")
	void startLoading(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (!filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
			loadingFilename = filename;
            startService(loadIntent);
			if (filename.equals(queuedFilename))
				queuedFilename = "";
        }
    }
	
	/**
	 * When a map is registered under the name it becomes current; with keepChanges, merge is first
	 * called on it with the old cache as argument. Otherwise a fresh empty map is registered and a
	 * load is started. In both cases the file becomes current.
	 */
	private void setCurrentFile(String filename, boolean keepChanges) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;

			putCacheMap(filename, cache);
			startLoading(filename);
		} else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;

			if (keepChanges && cache != null && cacheMap != cache) {
				cacheMap.merge(cache);
			}
			cache = cacheMap;
		}
		currentFilename = filename;
	}
	/**
	 * Switching to the current name does nothing. With no current name the new file is adopted
	 * with changes kept. Otherwise the current map is registered and saved, and the new file is
	 * adopted without merging.
	 */
	public void switchToFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) return;

				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}

				// Keep the current cache in the map and save it before switching
				putCacheMap(currentFilename, cache);
				saveCache(currentFilename);
			}
			setCurrentFile(filename, false);
		}
	}

	// Starts loading another cache file to merge it into the current one and delete it
	public void mergeAndDelete(String filename) {
		// Skips names already marked not found and the current file. Unlike startLoading, it does
		// not set loadingFilename, so ordinary load tracking is left alone.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
			loadIntent.putExtra("com.mivorio.dev375438.app350786.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * Compares timestamps only, so it is true from the first status change until a save started
	 * after that change reports SAVED.
	 */
	@SuppressWarnings("WeakerAccess")
	private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

	/**
	 * These AudioCacheApi setters do nothing after onDestroy has nulled the cache.
	 */
	@Override
	public void setStatus(String key, CacheItem.Status status) {
		if (cache != null)
            cache.setStatus(key, status);
	}

	@Override
	public void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
		if (cache != null)
			cache.setProgressAndStatus(key, progress, status);
	}

	@Override
	public void setCompleted(String key, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(key, downloaded);
	}

	/**
	 * Created once and reused, so text and progress set for one update stay on the builder until
	 * they are set again.
	 */
	@SuppressWarnings("WeakerAccess")
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Adding a URI twice has no effect because the set keeps one copy of each value.
	 */
	@SuppressWarnings("WeakerAccess")
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	@SuppressWarnings("WeakerAccess")
	boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public boolean download(String fromUri) {
		return requestDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is served from an existing cached file, or has
	 * a download started. It returns false for a null or empty URI, a missing cache, or disabled
	 * caching.
	 */
	public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);

                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) { /* Ignore. */ }
					}
					return true;
				}
			}

			if (CachePreferences.isCachingEnabled()) {
				// Called before the download service starts, so downloadCount already covers this
				// download when its DOWNLOADING and later broadcasts arrive.
				startForegroundDownload(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				new File(cache.getDirectory()).mkdirs();

				String cacheFilename = cache.createCacheFilename(fromUri);

				cache.setCacheFilename(fromUri, cacheFilename);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", fromUri);

				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file, so a DOWNLOADED broadcast that
				// arrives after a switch is routed to AudioCacheUpdater.
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.OVERWRITE", false); // always false
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev375438.app350786.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(downloadIntent);

				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Sends a cancel only for items that are QUEUED or DOWNLOADING. Status changes and counter
	 * updates wait for the downloader's CANCELLED broadcast.
	 */
	public void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev375438.app350786.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.mivorio.dev375438.app350786.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("WeakerAccess")
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    @SuppressWarnings("WeakerAccess")
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

    @SuppressWarnings("WeakerAccess")
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev375438.app350786.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

	@SuppressWarnings("WeakerAccess")
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * All three error helpers use the same ERROR action; they differ only in the FILE and
	 * ERROR_MESSAGE extras they attach.
	 */
	@SuppressWarnings("WeakerAccess")
	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("WeakerAccess")
	void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("WeakerAccess")
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The no-argument form always sends an empty FILE extra.
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("WeakerAccess")
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev375438.app350786.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change in an attached map marks the cache as unsaved, is broadcast as
	 * STATUS_CHANGE with the status name, and is passed to externalListener when one is set.
	 */
	private AudioCacheApi.StatusListener statusListener =
			new AudioCacheApi.StatusListener() {
				@Override
				public void onStatusChanged(String key, CacheItem.Status status) {

					lastChangeTime = System.currentTimeMillis();

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev375438.app350786.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev375438.app350786.extra.STATUS", status.name());
					intent.putExtra("com.mivorio.dev375438.app350786.extra.FILE", key);
					localBroadcastManager.sendBroadcast(intent);

					if (externalListener != null)
						externalListener.onStatusChanged(key, status);
				}
			};

	/**
	 * Returns true whenever caching is enabled and the key is cached, even if the path is empty or
	 * the later delete fails. The outcome of the delete arrives as a DELETED or ERROR broadcast.
	 */
	public boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0
				&& CachePreferences.isCachingEnabled() && cache.isCached(key)) {
			// Captured so the callback updates the map that held the file, not whichever map is
			// current when the task finishes.
			final AudioCacheMap cacheMap = cache;

            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean fileDeleted) {
                                if (fileDeleted) {
									// Runs when the delete task completes; by then cache may have
									// been replaced or nulled by onDestroy, so the map that held
									// the file is updated.
									cacheMap.setDownloaded(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                    )
					.execute(path);
                } else {
					// A file already missing from disk is marked as not downloaded at once,
					// without a delete task or a DELETED broadcast.
					cache.setDownloaded(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
		return false;
	}

	/**
	 * Returns CacheItem.empty() instead of null once the cache has been released.
	 */
	public CacheItem getCacheItem(String key) {
        if (cache != null)
        	return cache.getItem(key);
        else
        	return CacheItem.empty();
    }

	public boolean hasItem(String key) {
		if (cache != null)
        	return cache.hasItem(key);
        else
        	return false;
    }

	public boolean isCached(String key) {
		if (cache != null)
        	return cache.isCached(key);
        else
        	return false;
    }

    /**
     * Passed on to the current map under its given name; returns an empty string when there is no
     * cache.
     */
    public String getFilePath(String filename) {
		if (cache != null)
        	return cache.getFilePath(filename);
        else
        	return "";
    }

	@Override
	public String getFileName(String key) {
		if (cache != null)
			return cache.getFileName(key);
		else
			return "";
	}

	/**
	 * Returns an empty string when there is no cache.
	 */
	public String getCacheDirectory() {
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
	}
}
