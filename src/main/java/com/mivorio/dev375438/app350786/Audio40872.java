/*
 * Runs a soundboard-style playlist screen: a RecyclerView lists audio tracks, and taps, buttons
 * and context menu items drive a bound AudioService for playback and a bound AudioCacheService for
 * downloads and cached files. The playlist is built directly from resource arrays, or, when those
 * arrays need expanding, loaded or expanded by Audio40872_PlaylistManager. The finished playlist
 * comes back through a local broadcast and the manager's static last-playlist slot. Setting a
 * track as ringtone, notification or alarm sound goes through a write-settings screen and a
 * storage permission request, with pendingRequestCode and pendingItemPosition carrying the choice
 * between callbacks. Track details use two dialogs: progress dialog 3 starts a loader, and info
 * dialog 2 shows the result. Services are bound and receivers registered in onStart and released
 * in onStop, and playback is stopped when the user leaves other than through a configuration
 * change.
 */
package com.mivorio.dev375438.app350786;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio40872 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sNeedsInit = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static final String ANALYTICS_ID = "Soundboard";
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means not resolved yet; onCreate fills it from the accent color once, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching
     * the context menu groups. -1 means nothing is pending. The code is stored here because the
     * permission and settings callbacks arrive later, after the menu handler has returned.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track that waits for a permission, or -1; set and cleared together with
     * pendingRequestCode.
     */
    private int pendingItemPosition = -1;
    /**
     * Null until onCreate builds it from resources or a PlaylistManagerReceiver broadcast supplies
     * it, so nearly every user checks it first. When the service already holds an equal playlist,
     * the service connection may replace this with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created once by setRepeatMode and then reused, so a second repeat-mode message replaces the
     * first instead of stacking a new toast.
     */
    private Toast toast = null;
    private int defaultFlagA = -536870913;
    private int defaultFlagB = -536870913;
    /**
     * Set when trackServiceConnection connects and cleared in onDestroy. The binder reference may
     * also yield null, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound reflects the connection callbacks. bindRequested is set before bindService so
     * that onStart and playTrack do not bind twice, and onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate resets
     * it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * True when the resource arrays must be expanded by the playlist manager rather than built in
     * place. This turns on the reload in onRestart and the save in onStop, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be visible. Either dialog button or a cancel clears it,
     * and it is saved so a recreated activity can restore the dialog contents.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. onPrepareDialog(3) reads it to start the lookup, and
     * it is saved as a parcelable so a lookup cut short by recreation can restart.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the stream that last failed its metadata lookup. isNotLastFailedStream compares
     * against it, and it is carried across recreation in the saved state. It is volatile because
     * loader callbacks may touch it from another thread.
     */
    volatile String lastFailedStreamUri;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause. onDestroy and
     * onUserLeaveHint read it so that a rotation or other configuration change does not stop
     * playback.
     */
    private boolean configurationChanging;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share toolbar action. Each menu builder and handler tests its own flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog(2), and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Last text shown in the track title view; it is saved and restored so an error message
     * survives recreation.
     */
    private String statusText;
    private AudioCacheApi cacheApi;
    private boolean timeBlinkVisible = false;
    private int toolbarSwatch;

    /**
     * Each run of the wrapped runnable shows or hides the elapsed-time label and then flips the
     * flag. Starting from false, the first run hides the label and the next run shows it again.
     */
    private BlinkTask timeBlinker =
            new BlinkTask(new Runnable() {
                @Override
                public void run() {
                    // Blink the elapsed time display
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * showTrackInfo and onPrepareDialog use it to defer dialog and toast work.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's playback position into the seek bar and elapsed-time label. A position
     * of -1 means the service has none, and the label then reads "0:00". The runnable reposts
     * itself once a second through the seek bar only while the service is playing, so it stops on
     * its own when playback stops or pauses. It returns at once once onStop has cleared seekBar.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService == null || seekBar == null)
                        return;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The time label is looked up lazily and cached, because the view may not
                        // exist when the field is first needed.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            };
    /**
     * Display rotation recorded at the end of onCreate; onPause compares against it to tell
     * whether the display has turned since creation.
     */
    private int initialRotation = -1;
    /**
     * Track to start automatically, taken from the "AutoPlayTrack" intent extra on a fresh start;
     * -1 means none. Whichever comes first, the service connection or refreshPlaylistView,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects this screen to AudioService and settles whose playlist wins. If the service has no
     * playlist or an empty one, it takes ours. If the service's playlist is the same list by
     * isSameAs, the activity adopts the service's instance, so both see one current index and
     * state. If the service plays a different list, it is left alone. Afterwards any pending
     * auto-play is started.
     */
    private ServiceConnection trackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries the service through serviceReference; if that yields null,
            // audioService stays null and the playlist reconciliation below is skipped.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {

                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's instance replaces ours, and the adapter is pointed at it too,
                    // so that list highlights follow the service's current index.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                    // Show the service's copy of the playlist in the list
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play track takes priority over playFirstOnConnect. Both flags
                // are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binds AudioCacheService, which keeps per-track download and progress records. While it is
     * connected, context menu actions call it directly; otherwise they fall back to starting it
     * with intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Set the cache file names
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio40872_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache API handle belongs to the cache connection, so it is dropped when that
            // connection is lost.
            cacheApi = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, so navigation targets can
        // change without code edits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the "listening to" text for sharing. With a title, metadata that is present is
     * appended in brackets in the order artist, album, year. For example, title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)", and title "Song" with only album "B"
     * gives "Song (B)". Web links also get a space and their URI. Without a title, the URI alone
     * is used. A null item yields an empty label. The result is always wrapped in
     * R.string.listening_to.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                label = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (item.isWebLink()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    @Override
    public final void onTrackClick(int pos) {
        // A negative position, such as a row whose adapter position is not yet known, is ignored.
        if (pos < 0) return;
        playTrack(pos);
        // The two getter calls compute values that are discarded; the event is recorded with fixed
        // category, action and label strings.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_ID, "Play", "Audio40872");
    }

    /**
     * Starts playing the given list position through the service. The playlist's current index is
     * updated first so the list highlight moves even when playback cannot start. The item is read
     * from the adapter, and nothing is sent unless both the item and audioService exist. The
     * service gets our playlist and a play intent carrying TRACK_INDEX, and it is bound with that
     * same intent if the connection has dropped.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setContinuePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio40872.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached view makes setStatusText look the title view up again on its
            // next call.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Adds up to four entries for the long-pressed row. The group id encodes the action (1
     * ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the list position,
     * which onContextItemSelected uses as the track index. Invalid positions or a missing playlist
     * add nothing. The ringtone entry is left out on devices without telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu,
                                       int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition))
            return;
        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set when the menu was built; -1 marks an entry that
        // is not tied to a track and goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatch is by group id. Groups 1 to 4 come from onCreateTrackMenu, and the remaining
        // cases are PlaylistAdapter's own groups.
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs write-settings access first. Without it,
                    // requestWriteSettingsPermission opens the system settings screen, and
                    // onActivityResult later resumes through setSoundWithPermission with the
                    // stored code and position.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Set as notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Set as alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    // The intent stays null when the playlist or item is missing, so only the
                    // error toast is shown and no chooser opens.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it once the download finishes. A play
            // intent for AudioService is wrapped in a PendingIntent and given to the cache
            // service. It carries the track index, player type 1, playlist id, manager action
            // prefix, title and a second PendingIntent that reloads the saved playlist JSON. Each
            // PendingIntent gets its own NotificationIds.next() request code, so the two do not
            // match each other.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download the track and play it when ready
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        PendingIntent pendingIntent = null;
                        int requestCode = NotificationIds.next();
                        Intent playIntent = new Intent("com.mivorio.dev375438.app350786.audio.action.PLAY", null, Audio40872.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                        final Playlist playlistCopy = playlist;
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_MANAGER_PREFIX", Audio40872_PlaylistManager.getActionPrefix());
                        final String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio40872_PlaylistManager.createLoadIntent(this, "Audio40872_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // When the cache service is bound it is called directly; otherwise it
                            // is started with a DOWNLOAD intent whose AUTOPLAY extras carry the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(ANALYTICS_ID, "Play", "Audio40872");
                        }
                    }
                }
                break;
            // Plain download without auto-play; live streams and local items are skipped because
            // only remote, non-live items qualify.
            case PlaylistAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download file
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false);
                            // Start the service
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is not connected the choice does
            // nothing.
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_PLAY_CURRENT:
                // Play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ID, "Play", "Audio40872");
                break;
            // Pause applies only when the service is playing this playlist and the chosen row is
            // its current track. For example, pausing row 2 while row 4 is current sends nothing.
            case PlaylistAdapter.GROUP_PAUSE:
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean onThisPlaylist = (playlist != null && playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex));
                    if (onThisPlaylist) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio40872.this, audioService.getClass()));
                    }
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean onThisPlaylist = (playlist != null && playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex));
                    if (onThisPlaylist) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio40872.this, audioService.getClass()));
                    }
                }
                break;
            // Restart on the current track resets the service and zeroes the stored progress for
            // that item. For any other row, only the stored progress is zeroed, and only when the
            // cache service is bound. The list is redrawn only if something changed.
            case PlaylistAdapter.GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, directly through the bound service or else by starting it
            // with a DELETE intent.
            case PlaylistAdapter.GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Delete file
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
                            // Start the service
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Sets the item to look up and opens progress dialog 3; onPrepareDialog(3) then starts
            // the loader that leads to showTrackInfo.
            case PlaylistAdapter.GROUP_TRACK_INFO:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs a sound-setting request once storage access is settled. It first records the code and
     * position, because the permission result callback carries only the code. If storage is
     * granted, it dispatches codes 1 to 3 to setAsSound and clears the pending fields. Otherwise
     * it requests the permission, first through an explanation dialog when the platform asks for
     * one. Declining that dialog or cancelling it clears the pending request.
     * onRequestPermissionsResult finishes the granted case.
     */
    private void setSoundWithPermission(int requestCode, int itemPosition) {
        // The request code and item position are stored in fields because the permission callbacks
        // get back only the request code.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(Audio40872.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio40872.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio40872.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending request
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    // Set ringtone
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    // Set notification sound
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Set alarm sound
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Called on the main thread, from the stream loader's callback (onPostExecute) or from
     * onPrepareDialog; the UI work is posted to the handler so it runs after that call returns.
     * The task and pending item are cleared at once so no cancel can act on a finished lookup.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed rather than dismissed, so the next
                            // showDialog(3) creates it again and its cancel listener starts clean.
                            removeDialog(3);
                            String shoutcastSummary = "";
                            if (info != null && info != TrackInfo.empty()) {
                                String newline = System.getProperty("line.separator");
                                trackInfoTitle = info.getTitle().length() > 0 ? item.title + newline + newline + info.getTitle() : item.title;
                                shoutcastSummary = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Artist, album and year are blanked here, so their sections are
                            // hidden when onPrepareDialog(2) fills the view.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = shoutcastSummary;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog(2) creates the dialog on first use and calls
                            // onPrepareDialog(2) every time, which copies these fields into the
                            // view.
                            showDialog(2);
                            isNotLastFailedStream(item.uri);
                        }
                    });
        }
    }

    /** Clears the pending lookup: the task and the pending item. */
    void purgeTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Runs after every track-info field is set; the dialog opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Prepares the info dialog's view. The callbacks call it before or after they set the fields,
     * so it leaves the fields alone; onPrepareDialog(2) fills the view.
     */
    void setTrackInfoView() {
    }

    private boolean isNotLastFailedStream(final String uri) {
        // True only for a non-null value that differs from lastFailedStreamUri.
        return (uri != null && !uri.equals(lastFailedStreamUri));
    }

    /**
     * Asks the user to grant write-settings access. The code and position are stored first,
     * because the system settings screen returns only through onActivityResult with request code
     * 50. A positive answer opens that screen for this app's package. A negative answer or a
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev375438.app350786"));
                                // Start activity for result
                                startActivityForResult(manageIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The permission was not granted so clear the pending request
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Callers pass a click listener that switches on the which argument and a cancel listener that
     * clears the pending request; both reach the dialog through the chained builder calls here,
     * and the dialog is shown at once.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a_2(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio40872.this, audioService.getClass());
                    // Without a playlist the service is asked for index 0; otherwise it resumes at
                    // the playlist's current index.
                    serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_ID, "Play", "Audio40872");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio40872.this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio40872.this, audioService.getClass()));
                }
                break;
            }
            // Previous and next go to the service only while it plays this playlist. Otherwise the
            // playlist's own index moves and the list is redrawn, so the next play starts from the
            // new position.
            case R.id.prev:
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio40872.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio40872.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
            // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            // setRepeatMode applies the new mode, stores it and shows a toast with the new state.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. It checks in
     * order: external storage is mounted, a playlist exists, the index is valid, the item is not a
     * live stream, and a ringtone is only set where telephony exists. Each failed check shows a
     * toast and stops. The service gets the item, the playlist folder and the RingtoneManager
     * type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int itemPosition, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType));
            Toast.makeText(Audio40872.this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Notify that live streams not supported
                    final String msg = getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Notify that ringtones cannot be set if no phone service available
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                // Start the service
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only, shared or removed storage all return
        // false.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE marks the device
     * as having no phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone != null) {
            if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages. Any other
     * value throws IllegalArgumentException, and setAsSound passes only these three.
     */
    private String soundTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Sets up the list and then obtains a playlist by one of three routes. If the playlist manager
     * is already loading or expanding, no new request is started. If the resource arrays need no
     * expansion, the playlist is built synchronously from them. Otherwise a load of the saved JSON
     * is requested and its result arrives as a broadcast. Saved state is read before this choice
     * because whether track info is being restored decides the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio40872_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Set up the view manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first resolution of the accent color is kept, since -1 marks the unset value.
        if (themeColor == -1) themeColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The flag starts true when the info dialog was open, and it also becomes true when a
            // lookup was in flight, shown by a saved pending item.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            // Track info dialog
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text is pushed into the title view at once, so an error message is
            // visible again after rotation.
            if (statusText != null) setStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; a recreated activity has saved state, and
        // reading them again would start the same track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        if (!Audio40872_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition records expandability while testing it, so
            // playlistExpandable is right for either branch.
            if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio40872_track_types, R.array.Audio40872_track_files))) {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio40872/playlist_3";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio40872_track_files, R.array.Audio40872_track_titles, R.array.Audio40872_track_descriptions, R.array.Audio40872_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Using the class name as id lets isSameAs recognize this playlist when the
                // service already holds a copy.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        } else {
            // While the manager is busy, the expandability flags come from saved state on
            // recreation and are only computed anew on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40872_track_types, R.array.Audio40872_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh spinner is requested; if the menu does not exist
            // yet, startRefreshProgress defers it through progressWhenReady.
            if (Audio40872_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        loadAds();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation at creation is the reference that onPause compares against.
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, stream summary
     * and description shows its heading, divider line and text only when its field is non-empty,
     * and hides all three otherwise. Dialog 3 starts the lookup each time it is prepared. Live
     * streams use RemoteTrackInfoLoader, bundled assets AssetTrackInfoLoader and other items
     * NetworkTrackInfoLoader. Results reach showTrackInfo through the callback objects.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header;
                    View line;
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Must use a final variable within the runnable
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem pendingItem = pendingTrackItem;
                    // The live-stream branch returns early, skipping the break; the other item
                    // types continue below.
                    if (pendingItem.type.isLiveStream()) {
                        // Stream metadata is fetched over the network only when isNotLastFailedStream
                        // passes for the URI. Otherwise an empty result is shown right away.
                        if (isNotLastFailedStream(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(new Audio40872TrackDownloadCallback(this, pendingItem));
                            trackInfoTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                        return;
                    }
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback callback = new Audio40872TrackInfoCallback(this, pendingItem);
                    // Asset paths are joined with the playlist folder when there is one. For
                    // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null
                    // or empty folder gives "a.mp3".
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoLoader task = new AssetTrackInfoLoader(callback);
                        trackInfoTask = task;
                        try {
                            final String assetName = pendingItem.uri;
                            final String folderName = playlist != null ? playlist.folder : null;
                            String assetPath = "";
                            if (folderName != null && !"".equals(folderName))
                                assetPath = folderName + "/" + assetName;
                            else
                                assetPath = assetName;
                            // openFd throws IOException when the asset is missing. The task and
                            // pending item are then cleared, and a fallback runnable is posted
                            // instead of a result.
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio40872TrackInfoFallback(this, pendingItem));
                            }
                        }
                    } else {
                        NetworkTrackInfoLoader task = new NetworkTrackInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                } else {
                    // Preparing dialog 3 without a pending item, for example after state
                    // restoration lost it, posts an error toast rather than starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio40872TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Creates each managed dialog once per id until removeDialog is called. Dialog 2 inflates the
     * info layout and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState, and
     * its button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it stops a running lookup and removes the dialog so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a_2(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a lookup is running. The task is interrupted and
                        // the pending item dropped, so no late result opens the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar, or removed when
     * sharing is disabled. The refresh item is kept only for expandable playlists, and refresh
     * progress asked for before the menu existed starts now. The superclass's three-argument
     * variant produces the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchType, int color) {
        // A swatch type of -1 is ignored, so the last valid swatch is kept.
        if (swatchType != -1) {
            toolbarSwatch = swatchType;
        }
    }

    /**
     * Handles the toolbar and overflow actions. handled stays false for unmatched items and for
     * repeat choices made without a playlist, so those reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so restoreListScroll can return to
                // it when the refreshed playlist is displayed.
                saveListScroll();
                loadAndExpandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ID, "Refresh", "Audio40872");
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text while the service is
                // active, ignoring the no_track placeholder, with a web link's URI appended.
                // Otherwise it uses the playlist's current item, and the app name as a last
                // resort. For example, an active service playing "Song" gives the listening_to
                // text for "Song".
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is reported as handled even when no service is bound, so the superclass
                    // never sees this id.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode; OFF and any unmatched
     * mode leave the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeMenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeMenuItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem menuItem = repeatMenu.findItem(modeMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists can change while the activity is stopped. A restart reloads
        // them, expanding again or accepting a saved copy up to one day old.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            // Only the EXPANDED and SAVED statuses trigger a reload; any other status leaves the
            // current playlist as it is.
            final PlaylistStatus playlistStatus = Audio40872_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadAndExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, the pending lookup, status text and refresh flags. The
     * dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Called at the start of the visible lifetime.
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The seek bar is looked up again each start because onStop clears it.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        /* Bind to the service(s) */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 1 lets the service know which player kind binds to
            // it.
            Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.soundboard.action.START", null, Audio40872.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // This bind is unconditional and is matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        /* Set up receivers for broadcasts from all services */
        /* Audio service receiver */
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        /* Set ringtone receiver */
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        /* Playlist manager receiver */
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases what onStart took. An expandable playlist is saved unless the manager is already
     * saving or expanding. A running cache sync is cancelled, and its loop stops at the next
     * isCancelled check. Both services are unbound and all receivers unregistered. The cached
     * views are dropped, so progressRunnable and the position broadcasts stop touching the seek
     * bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        /* Make sure to free up all the resources */
        if (playlistExpandable) {
            if (!Audio40872_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        /* Cancel async sync activity on cache */
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        /* Audio service */
        if (bindRequested) {
            // The flags are reset by hand because unbinding does not deliver
            // onServiceDisconnected; without the reset, the next onStart would skip binding.
            unbindService(trackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stops playback when the activity is destroyed for good, not when it is recreated for a
     * configuration change. It also cancels any running track-info lookup so its callback cannot
     * reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audio40872.this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // We've unbound from the service since onStop
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback when the screen pauses with the display still at its creation rotation. If
     * the rotation differs, playback continues; for example, created at ROTATION_0 and paused at
     * ROTATION_90 keeps playing. The list scroll position is saved each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotationNumber = display.getRotation();
                if (initialRotation == rotationNumber) {
                    startService(new Intent(audioService.getStopAction(), null, Audio40872.this, audioService.getClass()));
                }
            }
        }
        saveListScroll();
        // Resetting here means configurationChanging is true only when
        // onRetainCustomNonConfigurationInstance runs after this pause, which happens when the
        // activity is recreated for a configuration change.
        configurationChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home button or a similar user action stops playback, unless a
        // configuration change is under way.
        if (audioService != null && !configurationChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, Audio40872.this, audioService.getClass()));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is being recreated for a configuration change,
        // so the flag tells onDestroy to keep playback running.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access was granted and the
     * request was not cleared in the meantime, setSoundWithPermission resumes with the stored code
     * and position and then goes on to the storage permission check. Otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            // Check if WRITE_SETTINGS permission granted
            if (canWriteSettings()) {
                // Make sure not cleared
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                // Clear the pending request
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, write-settings access is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_SETTINGS permission check required on Android M and up
            result = Settings.System.canWrite(Audio40872.this);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        loadAds();
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 call setAsSound with the stored position
     * when the first result is granted. An empty result array, as when the request is interrupted,
     * counts as denied. The pending fields are cleared for every code, including the ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request codes 1 to 3 match the context menu groups. pendingItemPosition holds
                // the item position because the callback does not carry it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ID;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio40872_activity_title);
    }

    /**
     * Lower-cases the constant and appends a suffix, so "Soundboard" becomes "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ID.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void loadAds() {
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text for the saved state and shows it. The view lookup is cached, and playTrack
     * and onStop clear the cache so a fresh lookup happens next time.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the playlist and the shared
     * preference "REPEAT_MODE" as the enum name. commit writes synchronously. A toast appears only
     * for a non-empty message, so the options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins whenever a preferences object is returned. Because the read
     * defaults to OFF when nothing is stored, the playlist and service fallbacks are reached only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatModePreference();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The mode comes from the playlist, then from the service, and defaults to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name;
     * setRepeatMode writes only enum names.
     */
    private Playlist.RepeatMode readRepeatModePreference() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the position saved under "listIndex" in this activity's private preferences, or
     * to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, is saved
            // as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * list as ours by isSameAs.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON afterwards. An empty playlist with this screen's name, id and current modes is placed
     * in the manager's static slot first, so the manager has the metadata when it starts. The
     * result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh spinner is started until
     * then.
     */
    private void loadAndExpandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio40872_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio40872/playlist_3";
        playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Playlist emptyPlaylist = playlistBuilder.build();
        Audio40872_PlaylistManager.setLastPlaylist(emptyPlaylist);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40872_track_files);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40872_track_titles);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40872_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40872_track_types);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40872_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Requests the saved playlist JSON with the given maximum age. The answer arrives as
     * PLAYLIST_LOADED, handled by adopting the manager's last playlist, or as PLAYLIST_NOT_LOADED,
     * which falls back to a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.LOAD",
                null, this, Audio40872_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40872_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Start the service
        startService(serviceIntent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist in
     * afterwards, then restores the scroll position. If the service is bound, pending auto-play
     * runs only when the service is stopped, or paused on a different playlist, so playback of
     * this list is never interrupted. autoPlayTrack is consumed even when nothing starts. With no
     * pending request, the method returns before clearing playFirstOnConnect.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio40872);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean onThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean onThisPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply handed over. If the service
        // holds a list other than our old object and of a different identity, it is left alone.
        // Otherwise the service's current track is located in the new list: the service's own
        // index when it still matches the playing item, else a search by item and then by URI. For
        // example, a track at index 3 of the old list found at index 5 of the new one becomes
        // index 5. The service's playlist state is then copied across.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playlistState = audioService.getPlaylistState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the save intent starts, so the
     * manager finds it when it runs.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.action.SAVE",
                null, this, Audio40872_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40872_playlist.json");
        Audio40872_PlaylistManager.setLastPlaylist(playlist);
        // Start the service
        startService(serviceIntent);
    }

    /**
     * Shows refresh progress on the refresh item. Before onCreateOptionsMenu has stored that item,
     * the request is only remembered in progressWhenReady and carried out when the menu is built.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Show the progress once the menu item exists
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Reconciles the cache service's records with files on disk and with the current playback
     * state, off the main thread. Everything is reached through the activity field, which must
     * refer to the activity before execute runs. The loop checks isCancelled on every item, so
     * cancelling in onStop ends it early. onPostExecute redraws the list only when a record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Boolean, Boolean> {

        Audio40872 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean enableCache = CachePreferences.isCachingEnabled();
                final boolean downloadOnQueue = CachePreferences.isAutoQueueEnabled();
                if (activity.audioService != null) {
                    final boolean onOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the current track for comparisons
                    AudioItem currentTrack = (onOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String trackId = audioItem.uri;
                        final boolean isCurrent = audioItem.matches(currentTrack);
                        // See if we have a cache item that we can change the status of
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(trackId);
                            // A record marked cached loses that mark when caching is disabled, it
                            // has no file name, or its file no longer exists. A DOWNLOADED record
                            // that is not yet marked cached becomes cached if its file exists, or
                            // is reset to NONE if it does not.
                            if (item.cached) {
                                final boolean noLocalFile = !(enableCache
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                                if (noLocalFile) {
                                    // The cached file is gone; clear the cached flag
                                    activity.audioCacheService.setCompleted(trackId, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // Make sure the local file still exists
                                final boolean hasLocalFile = (enableCache
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                                if (hasLocalFile) {
                                    // Mark the track as cached
                                    activity.audioCacheService.setCompleted(trackId, true);
                                } else {
                                    // Change the cache status to none
                                    activity.audioCacheService.setStatus(trackId, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.Status status = item.status;
                            // With auto-queue on, QUEUED remote, non-live tracks start
                            // downloading. Records still showing PLAYING or STREAMING are set to
                            // STOPPED unless they belong to the service's current track on this
                            // playlist.
                            if (downloadOnQueue && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING) {
                                if (!onOurPlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. Any other state leaves the record
                        // unchanged.
                        if (onOurPlaylist) {
                            if (isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service so just check for out of date downloads
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String trackId = audioItem.uri;
                        // See if we have a cache item that we can change the status of
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(trackId);
                            if (item.cached) {
                                final boolean noLocalFile = !(enableCache
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                                if (noLocalFile) {
                                    // The cached file is gone; clear the cached flag
                                    activity.audioCacheService.setCompleted(trackId, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // Make sure the local file still exists
                                final boolean hasLocalFile = (enableCache
                                        && activity.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                                if (hasLocalFile) {
                                    // Mark the track as cached
                                    activity.audioCacheService.setCompleted(trackId, true);
                                } else {
                                    // Change the cache status to none
                                    activity.audioCacheService.setStatus(trackId, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return (changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            // Compares the action against the two actions this receiver is registered for in
            // onStart.
            final String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;
            } else if ("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces ours, and the load
     * result is saved again. PLAYLIST_NOT_LOADED starts a full expansion. Errors stop the refresh
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the test compares the
                // service's list with the old playlist. It is true when the service has no list or
                // already plays ours.
                boolean playListIsNative = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the replacement because getShuffleMode reads the
                // playlist field; reading them first lets the new playlist keep the current modes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40872_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved again after it is attached and displayed.
                    savePlaylist();
                    if (playListIsNative) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadAndExpandPlaylist();
            } else if ("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playListIsNative = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40872_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (playListIsNative) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion is done; clear the refresh progress
                stopRefreshProgress();
            } else if ("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev375438.app350786.Audio40872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Relays AudioService broadcasts to the screen while the service plays this playlist. A state
     * change redraws the list, a position change moves the seek bar and elapsed-time label, and an
     * error message replaces the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only react to broadcasts while our playlist is playing
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    // A broadcast without a position extra resets the bar and label to 0.
                    int position = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }
}
