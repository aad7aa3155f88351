/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback, caching and ringtone
 * use through services. Playback commands are intents started on a bound AudioService, and an
 * AudioCacheService bound alongside it receives download, delete and progress requests and holds
 * the cache status shown in the rows. When the track resources describe an expandable playlist,
 * Audio40874_PlaylistManager is asked to load or expand it and answers with local broadcasts.
 * Those broadcasts install the playlist, reconcile it with what the service plays and redraw the
 * list; otherwise onCreate builds the playlist straight from resource arrays. onStart binds the
 * services and registers the receivers that onStop unbinds and unregisters, so the two must stay
 * paired. Context-menu actions run a chain of write-settings and storage permission steps before
 * SetRingtoneService starts, and a track info dialog is filled from shared trackInfo fields that
 * asynchronous loaders set.
 */
package com.mivorio.dev375438.app350786;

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
import android.content.res.AssetFileDescriptor;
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

/**
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's track-click and
 * context-menu callback, which is why refreshPlaylistView passes this activity to the adapter in
 * those roles.
 */
public class Audio40874 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Category, action and label passed to Analytics.trackEvent whenever a track is started; the
     * refresh menu item reuses the category and label with its own action.
     */
    private static final String EVENT_ACTIVITY = "Soundboard";
    private static final String EVENT_ACTION = "Play";
    private static final String EVENT_LABEL = "Audio40874";

    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    // Dialog identifiers
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it on every showing.
     */
    static final int DIALOG_GETTING_INFO = 3;

    // Permission request codes
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * The codes 1, 2 and 3 serve three roles at once: they are the context-menu group ids set in
     * onCreateTrackMenu, the runtime permission request codes, and the keys
     * requestFileSavePermission maps to ringtone, notification and alarm sound types; the share
     * item uses the next value, 4.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then continues the permission chain.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Last status or error text shown in the track title view; it is saved in the instance state
     * and put back through setStatusText in onCreate.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache pass outlives the started state of the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area: saved from the live view in
     * onSaveInstanceState and applied in a posted runnable by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's model: showTrackInfo and the loader callbacks write
     * them, onPrepareDialog shows a row only for a non-empty value, and all of them are saved and
     * restored so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending: the track-info menu action sets it before showing the
     * progress dialog, onPrepareDialog reads it to start a loader, and it is cleared when results
     * arrive or the lookup is cancelled. It is saved as a parcelable, so a recreated screen
     * resumes the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently in flight, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address of the last stream whose metadata fetch failed; isNotLastFailedStream compares
     * against it to skip refetching. It is declared volatile, so a write from any thread is
     * visible to reads on the main thread, and it is carried across recreation in the instance
     * state.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the track-type and file arrays describe an expandable playlist; it decides whether
     * the playlist comes from the manager service, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and the audio service exist;
     * onServiceConnected and refreshPlaylistView clear it after they act on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration-change recreation, and reset in onPause; onDestroy and onUserLeaveHint leave
     * playback running while it is set.
     */
    private boolean retainingInstance;
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is created or when the menu drops it;
     * showRefreshAction and hideRefreshAction act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track info dialog is meant to be visible; the dialog's button and cancel clear
     * it, onPrepareDialog fills the view only while it is set, and onCreate loads the playlist
     * with a zero maximum age when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen; onServiceConnected may swap it for the service's own instance when
     * the tracks match, and the manager broadcasts replace it with the loaded playlist.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * -1 means no permission flow is in progress; these two carry the chosen action and track
     * across the system permission dialog and the settings screen, and every branch that ends the
     * flow sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated taps on the repeat indicator update the same
     * toast instead of creating a new one each time.
     */
    private Toast toast = null;

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is true from the
     * bindService call until onStop unbinds. Together they keep onStart and playTrack from binding
     * the audio service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag controls both whether onCreateTrackMenu adds its item and whether
     * onContextItemSelected acts on it.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * Controls whether the toolbar share action is shown always or removed from the options menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Blink phase read and flipped by timeBlinker on each run.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it, such
     * as the showTrackInfo work, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, -1 until then; onPause compares the current rotation
     * with it.
     */
    private int displayRotation = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is read only on a
     * fresh launch so a recreated screen does not start playback again.
     */
    private int autoPlayTrack = -1;
    private boolean cacheServiceBound;

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio40874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return EVENT_ACTIVITY;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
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
     * -1 means the swatch has no usable colour, in which case the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {

        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Builds the text wrapped in the listening_to string. A track titled Song with artist A, album
     * B and year 1999 gives "Song (A, B, 1999)"; with only album B and year 1999 it gives "Song
     * (B, 1999)"; with none of the three it gives plain "Song". A null item gives listening_to
     * with an empty argument.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {

        StringBuilder sb = new StringBuilder();
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album and year
                // is non-empty, so a bare title never gets empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    sb.setLength(0);
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasAlbum) {
                            sb.append(album);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Web links get their address appended after a space, so "Song (A)" becomes "Song
                // (A) <uri>"; a title that is empty at this point gets the address with no leading
                // space.
                if (trackItem.isWebLink()) {
                    if (title.length() > 0) {
                        sb.setLength(0);
                        sb.append(title);
                        sb.append(" ");
                        title = sb.toString();
                    }
                    title = title + trackItem.uri;
                }
            } else {
                // Without a title the track's address stands in as the title, and with neither the
                // argument is empty.
                String link = trackItem.uri;
                if (link != null && link.length() > 0) {
                    title = trackItem.uri;
                } else {
                    title = "";
                }
            }
            return getString(R.string.listening_to, title);
        }
        return getString(R.string.listening_to, "");
    }

    /**
     * Starts or completes the storage-permission step for setting a sound. The code and track
     * index are stored first because the dialog listeners and onRequestPermissionsResult run later
     * and read only the fields. Without the permission it either explains and asks through
     * showConfirmDialog or asks at once; with it, setAsSound runs immediately.
     */
    private void requestFileSavePermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        // Checks whether WRITE_EXTERNAL_STORAGE is already granted; only a non-granted state leads
        // to a request.
        if (android.support.v4.content.a_2.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees
            // file_save_permission_request; only the positive button goes on to the system
            // request, and any other button or a cancel ends the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored field as the request code, so the later
                                // onRequestPermissionsResult dispatches on the same action that
                                // was chosen, for example 3 for an alarm sound.
                                ActivityCompat.requestPermissions(Audio40874.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog is shown directly with requestCode;
                // the outcome arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission; set the ringtone
            switch (requestCode) {
                case REQ_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the flow finished without any callback; a code other than 1 to
            // 3 sets nothing but still ends the flow.
            pendingPermissionRequest = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing how old the saved copy may
     * be. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
     * and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.LOAD",
                null, this, Audio40874_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40874_playlist.json");
        // onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when a track info dialog is
        // showing or pending; onRestart passes DateUtils.DAY_IN_MILLIS, the same one day.
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lower-cases the category and adds a suffix, giving "soundboard_event".
     */
    private static String getEventName() {

        return (EVENT_ACTIVITY.toLowerCase() + "_event");
    }

    /**
     * Called by PlaylistAdapter when a row is tapped.
     */
    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as -1 when the adapter cannot resolve the row, are ignored, so
        // neither playback nor analytics happen.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
        }
    }

    /**
     * Adds the per-track actions to the row's context menu. Each item uses the action code as its
     * group id and the track position as its item id, which is how onContextItemSelected later
     * knows both; an invalid position leaves the menu without these items.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // The header uses the track title, or a generic title when the playlist has no item at
        // that position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only on devices with a phone radio, matching the check
            // setAsSound repeats later.
            if (showRingtoneOption && hasCellularPhone()) {
                menu.add(REQ_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(REQ_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(REQ_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                // Share uses group 4, one past the alarm code, and onContextItemSelected matches
                // it by the same expression.
                menu.add(REQ_SET_ALARM + 1, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service first, so current playback follows
     * even without a playlist, then the playlist, then the shared preferences that getRepeatMode
     * reads first. A null or empty toastText skips the toast, which is how the options-menu items
     * change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preferences file name is shared with loadRepeatModePref, so the two must stay
        // identical for the mode to persist.
        SharedPreferences prefsRepeat = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefsRepeat != null) {
            SharedPreferences.Editor prefsEditor = prefsRepeat.edit();
            if (prefsEditor != null) {
                // The mode is stored by enum name in the same preferences file that
                // loadRepeatModePref reads, so renaming a constant makes valueOf throw there on
                // saved values of the old name.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager service to save the playlist to the JSON file. The playlist is not put in
     * the intent; it is handed to Audio40874_PlaylistManager through setCurrentPlaylist before the
     * service is started, so that order must be kept.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.SAVE",
                null, this, Audio40874_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40874_playlist.json");
        Audio40874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a confirmation dialog with msg, giving onYesClickListener to the builder for its
     * buttons and onCancelListener for cancelling. Callers tell the buttons apart by the which
     * argument, and only BUTTON_POSITIVE continues their flow.
     */
    private void showConfirmDialog(String msg,
                                   final DialogInterface.OnClickListener onYesClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.c.a_2 builder = new android.support.v7.app.c.a_2(this);
        builder.b(msg)
                .a(onYesClickListener)
                .b(onYesClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /**
     * True only for a non-null address that differs from lastFailedStreamUri; a null address gives
     * false, and a non-null address with no recorded failure gives true.
     */
    private boolean isNotLastFailedStream(final String uri) {

        if (uri != null && !uri.equals(lastFailedStreamUri)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track title view.
     */
    private void setStatusText(final String text) {

        statusText = text;
        // The view is looked up again whenever the cached reference is null, because playTrack and
        // onStop drop it.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; the first run hides it,
     * since timeVisible starts false. Nothing happens while that view has not been looked up.
     */
    private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible
                        ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Starts the write-settings step of the ringtone flow. It stores the action and track first,
     * then asks for confirmation; the positive button opens the system screen for this app's
     * package, and the result returns to onActivityResult under REQ_WRITE_SETTINGS, which
     * continues with requestFileSavePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent askWriteSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        askWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev375438.app350786"));
                        startActivityForResult(askWriteSettingsIntent, REQ_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {

                pendingPermissionRequest = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * Reconciles a freshly loaded playlist with the service before handing it over. If the service
     * holds a different playlist object with different tracks it is left untouched. With the same
     * tracks, the new playlist takes over the service's current position and playlist state, then
     * becomes the service's playlist.
     */
    private void setPlaylistFromManager(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index carry-over is skipped when the service already holds the playlist object
                // this screen had, but the state is still copied below.
                if (!servicePlaylist.equals(this.playlist)) { // if not the same playlist
                    if (!servicePlaylist.isSameAs(playlist)) { // if not the same tracks
                        return;
                    }
                    // The service's own index is trusted only when its item matches the item being
                    // played. Otherwise the playing item is searched in the new playlist, first by
                    // equality, then by address; for example, a playing item that now sits at
                    // position 5 makes 5 the index. No playing item gives -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = playlist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1, leaves the
                    // playlist's own current index alone.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playlistState = audioService.getPlaylistState();
            }
            // Reached also when the service has no playlist yet, in which case the new one is
            // simply handed over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Starts the track at trackIndex. The index is set on the playlist even when nothing can be
     * played yet, and the item is taken from the adapter. The play intent carries the index, and
     * the service is bound afterwards if it is not bound yet.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Relies on recyclerView having been set in onCreate; the adapter exists once
        // refreshPlaylistView has run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }
        // Without a bound service nothing is started; autoplay requests are instead carried by
        // autoPlayTrack and autoPlayPending until onServiceConnected.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Continue-playback is switched off whenever this screen starts, pauses, stops or
            // restarts a track itself.
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // A play intent can arrive before the bind requested in onStart completes; the flag
            // stops a second bind from being issued here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when a service is bound and its playlist matches this screen's playlist under
     * Playlist.isSameAs; receivers and the previous and next buttons use it to decide whether they
     * act on the service.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist and an item at
     * trackIndex exist, that the item is not a live stream and, for ringtones, that the device has
     * a phone radio. Each failed check shows its own toast and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back through broadcasts handled by SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {

        // Only MEDIA_MOUNTED counts as mounted, so read-only storage also ends here.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                trackItem = playlist.getItem(trackIndex);
            }
            if (trackItem != null) {
                // Live streams have no fixed file to use as a sound, so they are refused with the
                // type name in the message.
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is refused on devices without a phone radio; notification and alarm
                // sounds are still allowed there.
                if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The playlist folder is sent along with the item so the service can locate files
                // stored inside that folder.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the refusal toasts.
     */
    private String getSoundTypeName(final int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type throws, so callers must pass only ringtone, notification or
                // alarm.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Receives a lookup result, or TrackInfo.empty() for a stream whose fetch failed before, and
     * shows it. The pending state is cleared at once, so a later onPrepareDialog for the progress
     * dialog does not start another loader. The dialog work is posted to the handler, so it runs
     * on the main thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one.
                    removeDialog(DIALOG_GETTING_INFO);
                    String trackTitle = "";
                    String shoutcastInfo = "";
                    // Reference comparison: the result counts as empty only when it is the very
                    // object TrackInfo.empty() returns, or null.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = "";
                        if (trackInfo.getTitle().length() > 0) {
                            trackTitle = trackInfo.getTitle();
                        }
                        // A non-empty stream title goes under the track title after a blank line,
                        // giving "<track title>", an empty line, then "<stream title>".
                        if (trackTitle.length() > 0) {
                            trackTitle = trackItem.title + newline + newline
                                    + trackTitle;
                        } else {
                            trackTitle = trackItem.title;
                        }
                        // A status of 0 shows as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(trackInfo.status != 0?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackTitle = trackItem.title;
                    }
                    // Album, artist and year are cleared because this path has only stream data;
                    // the other loader callbacks fill those fields.
                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields just set;
                    // showingTrackInfo must already be true or the view stays unfilled.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastFailedStream(trackItem.uri);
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
     * so it leaves the fields alone; onPrepareDialog fills the view.
     */
    void setTrackInfoView() {
    }

    @Override
    public void onDestroy() {

        // Playback stops only when the activity finishes for good; during a configuration-change
        // recreation retainingInstance is set and the music continues.
        if (audioService != null && !retainingInstance
                && audioService.isPlaying()) {
            // stop playback of current item
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
        // Cancelling with interruption stops the loader from working on behalf of a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the coming destruction as a recreation before passing through the superclass's
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs once per id; the content for each showing is set later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it by id.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a_2 builder = new android.support.v7.app.c.a_2(this);
                // Both the button and a cancel clear showingTrackInfo, so a closed dialog is not
                // reopened after recreation.
                dialog = builder.a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {

                                    showingTrackInfo = false;
                                }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            // Indeterminate progress shown while a loader fetches the pending item's info.
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes the dialog, so
                // reopening it starts a new lookup; with no task running the cancel does nothing
                // further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns from the write-settings screen. The result code is not consulted; canWriteSettings
     * checks the actual setting.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                // When writing settings is now allowed and a flow is pending, the chain moves on
                // to the storage permission step with the stored action and track; otherwise the
                // flow ends.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1) {
                        // Start the save tracks permission request
                        requestFileSavePermission(pendingPermissionRequest, pendingPermissionTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
        }
        // The superclass still receives every result, including REQ_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Completes the storage-permission request by dispatching on the code stored when it was made,
     * using the track index kept in pendingPermissionTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case REQ_SET_RINGTONE:
                // An empty grantResults array counts as a denial, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, including codes passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so it returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Background pass that brings each track's cache record into line with the files on disk and
     * with the service's playback state. doInBackground returns whether any record was changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Host activity whose playlist and services the pass reads.
         */
        Audio40874 activity;

        @Override
        protected Object doInBackground(Object[] args) {

            // The work needs both a playlist and a bound cache service; without them nothing is
            // checked and the result is false.
            boolean changedSomething = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDeleteEnabled = CachePreferences.isAutoDeleteEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, comparing against
                    // AudioItem.empty() means no track counts as current.
                    AudioItem serviceTrackItem = isPlayingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancel(true) from onStop ends
                    // the pass between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String sourceUrn = trackItem.uri;
                            // Compared with AudioItem.empty() when the service plays another
                            // playlist, so no track of this list is treated as current.
                            boolean isCurrentItem = trackItem.matches(serviceTrackItem);
                            // Only tracks that already have a cache record are reconciled; the
                            // playback-status update further down applies to the current track
                            // either way.
                            if (activity.audioCacheService.hasItem(sourceUrn)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getCacheItem(sourceUrn);
                                if (cacheItem.cached) {
                                    // A cached record keeps its file only when caching is enabled,
                                    // the record names a non-empty file and that file exists; with
                                    // caching disabled every cached record is marked not
                                    // completed.
                                    boolean cacheFileExists = cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCompleted(sourceUrn, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED record becomes completed when its file is
                                    // found, or falls back to NONE when it is not; either change
                                    // counts as a change.
                                    boolean cacheFileExists = cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCompleted(sourceUrn, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrn, CacheItem.Status.NONE);
                                    }
                                    changedSomething = true;
                                }
                                // The status read here comes from the cache item fetched before
                                // the updates above.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-delete enabled, a QUEUED remote track that is not a
                                // live stream gets its download started; other QUEUED tracks are
                                // left as they are.
                                if (autoDeleteEnabled && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless it is
                                    // the current track of the playlist the service plays.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(sourceUrn, CacheItem.Status.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }
                            // The current track's status is written on every pass while the
                            // service plays or is paused, so such a pass counts as a change and
                            // redraws the list.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(sourceUrn,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrn,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changedSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(sourceUrn,
                                            CacheItem.Status.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else { // the cache service is up but not the audio service, just get the status of cache files
                    // Without the audio service only the file checks run; playback statuses are
                    // left untouched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String sourceUrn = trackItem.uri;
                            if (activity.audioCacheService.hasItem(sourceUrn)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUrn);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCompleted(sourceUrn, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cacheFileExists = cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCompleted(sourceUrn, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrn, CacheItem.Status.NONE);
                                    }
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean and unboxed again in onPostExecute.
            return changedSomething;
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task skips the redraw even when records changed.
            Boolean changedSomething = (Boolean)result;
            if (!isCancelled() && changedSomething && activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; it is registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text, track
     * and error changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // started from another list does not move this seek bar or change these rows.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change only redraws the rows; the adapter shows the current status of each
            // track.
            if ("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState
                        = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown on the seek bar and, formatted by
                // TimeFormatter, in the current-time view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev375438.app350786.broadcast.ERROR".equals(action)) {
                // Errors without a message are ignored; a message replaces the status text.
                String errorMessage
                        = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded playlist replaces the screen's
     * playlist, a missing saved copy triggers an expansion, and errors may end the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Loaded: the loaded playlist is adopted with the current repeat and shuffle modes,
            // reconciled with the service, shown, and saved back.
            if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: it is true when the service has no
                // playlist or holds one matching the old playlist, and only then is the new one
                // forced onto the service below.
                boolean serviceIsPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is passed through a static field of the manager, not through
                // the broadcast.
                Playlist loadedPlaylist = Audio40874_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    // Saving here writes the playlist back with the modes just applied.
                    savePlaylist();
                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same adoption as for a load, without a save, since the expand
                // request asked for a save after expanding.
                boolean serviceIsPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio40874_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Progress is ended even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on a name that is
                // not a constant.
                String status = intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error ends the refresh progress; other errors leave it
                    // running.
                    PlaylistStatus psStatus = PlaylistStatus.valueOf(status);
                    switch (psStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The context menu items carry the track position as their item id and the action as their
        // group id: groups 1 to 4 are set in onCreateTrackMenu and the others in PlaylistAdapter.
        // An id of -1 is not a track item.
        int trackIndex = item.getItemId();
        // Items that carry no track position are left to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Pause and stop only prepare this intent, which is started after the switch.
        Intent intent = null;
        // Ringtone, notification and alarm each recheck their show flag, then start the permission
        // chain: the write-settings step when needed, then storage, then setAsSound. For example,
        // on Android M without write access, choosing an alarm for track 2 runs
        // requestWriteSettingsPermission(3, 2), the settings screen, onActivityResult,
        // requestFileSavePermission(3, 2), onRequestPermissionsResult and finally setAsSound(2,
        // TYPE_ALARM).
        switch (item.getGroupId()) {
            case REQ_SET_RINGTONE:
                if (!showRingtoneOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestFileSavePermission(REQ_SET_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQ_SET_RINGTONE, trackIndex);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if (!showNotificationOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestFileSavePermission(REQ_SET_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQ_SET_NOTIFICATION, trackIndex);
                }
                break;
            case REQ_SET_ALARM:
                if (!showAlarmOption) {
                    break;
                }
                if (canWriteSettings()) {
                    requestFileSavePermission(REQ_SET_ALARM, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQ_SET_ALARM, trackIndex);
                }
                break;
            // Shares the selected track's text through ACTION_SEND, or toasts why no text could be
            // built.
            case REQ_SET_ALARM + 1: {
                if (!showShareOption) {
                    break;
                }
                Intent shareIntent = null;
                int errorMessageResId = 0;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // buildNowPlayingText wraps its text in the listening_to string; if the
                        // result is still empty, the app name is used instead.
                        String shareText = buildNowPlayingText(trackItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        errorMessageResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessageResId = R.string.error_no_playlist;
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // matching loader.
            case PlaylistAdapter.GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // The item stays pending until showTrackInfo or a cancel clears it, and it
                        // is saved if the screen is recreated in between.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it once the download finishes. A
            // PendingIntent that starts AudioService carries the track index, player type,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file, and the cache service is given it to fire.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from NotificationIds.next keep these PendingIntents
                        // from matching earlier ones, since the platform treats PendingIntents
                        // with equal request codes and equal intents, ignoring extras, as the
                        // same.
                        int requestCode = NotificationIds.next();
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev375438.app350786.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio40874_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TITLE",
                                    trackTitle);
                        }
                        // The nested load intent lets the playlist be loaded by the manager before
                        // playback, even when this screen is gone.
                        Intent loadIntent
                                = Audio40874_PlaylistManager.createLoadIntent(this,
                                "Audio40874_playlist.json");
                        playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        // Flags of 0 keep an existing PendingIntent with the same code and intent
                        // unchanged.
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise it is started
                            // with a DOWNLOAD intent with autoplay on and the PendingIntent to
                            // fire.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads a remote, non-live track without playing it, through the bound service
            // when available or a DOWNLOAD intent with autoplay off.
            case PlaylistAdapter.GROUP_DOWNLOAD: {
                if (playlist == null) {
                    return true;
                }
                Intent cacheIntent = null;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                if (cacheIntent != null) {
                    startService(cacheIntent);
                }
                break;
            }
            // Cancelling needs a bound cache service; without one, or without a playlist, the item
            // is still consumed.
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }
            // Both play groups start the chosen track, the same as tapping the row.
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_PLAY_CURRENT:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
                break;
            // Pause and stop act only when the chosen track is the current one in the playlist the
            // service plays; otherwise the item is consumed with no effect.
            case PlaylistAdapter.GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isTrackInThisPlaylist
                            = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isTrackInThisPlaylist) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isTrackInThisPlaylist
                            = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isTrackInThisPlaylist) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            // For the current playing track the service is reset and the saved position set to 0.
            // For any other track only the cache service's saved position is reset, and the list
            // is redrawn when something changed.
            case PlaylistAdapter.GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        // Resets the player for the track being played on the service.
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        // Progress is keyed by the playlist's item key for the track, not by the
                        // address.
                        audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file of the track, through the bound service or a DELETE intent
            // with the track's address.
            case PlaylistAdapter.GROUP_DELETE: {
                if (playlist == null) {
                    return true;
                }
                Intent cacheIntent = null;
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (audioCacheService == null) {
                        cacheIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", trackItem.uri);
                    } else {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
                if (cacheIntent != null) {
                    startService(cacheIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }

        // Every track group reaches here as handled, even when its show flag stopped it early.
        return true;
    }

    /**
     * Inflates the options menu and adjusts it: the share action is shown always or removed, and
     * the refresh item is kept only when needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is set to always show and given the share icon.
        if (showShareMenuItem) {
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
        // The kept refresh item is remembered for showRefreshAction and hideRefreshAction, and a
        // progress request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the superclass together with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for handled items; anything marked unhandled is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // Handle item selection
        boolean itemHandled = true;
        int messageResId = -1;
        String shareText = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (messageResId == -1) {
                    messageResId = R.string.no_current_track;
                }
                if (messageResId != -1) {
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
                break;
            // Share text comes from the service while it is active, else from the playlist's
            // current item, and falls back to the app name when both give nothing.
            case R.id.share:
                shareText = "";
                if (audioService != null
                        && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as if it were a track.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Web links get their address appended, after a space when there is already
                    // text.
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With the service idle, the playlist's current item is shared, but only when
                    // a current index is set.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // Saves the scroll position first so the redrawn list can return to it, then expands
            // the playlist again and logs the refresh.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_ACTIVITY, "Refresh", EVENT_LABEL);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // stop playback of current item
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                itemHandled = false;
                break;
            }
            // Each repeat item sets its mode without a toast; with no playlist the item is left to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            default:
                itemHandled = false;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops playback when the screen pauses for a reason other than rotation, and always saves the
     * list scroll position.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display
                    = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // displayRotation was recorded in onCreate, so a pause during which the rotation
                // changed leaves the music playing.
                if (displayRotation == rotation) {
                    // Stop playback unless the display rotated.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        // Reset here because onRetainCustomNonConfigurationInstance runs after onPause during a
        // recreation and sets the flag again only in that case.
        retainingInstance = false;
    }

    /**
     * Dispatches the transport buttons by view id; every command goes to the service as a started
     * intent.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                // Plays from the playlist's current index, which may be -1 when none is set, or 0
                // when there is no playlist.
                int currentTrack
                        = playlist != null? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
            // a toast for each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the
            // playlist's current index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) { // this playlist is playing
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) { // stop playback of current item and start the next item
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                // Moving by hand uses the MANUAL advance mode of the playlist.
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // pause playback
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // stop playback
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
    }

    /**
     * Shows the service's position on the seek bar and in the time view, then reschedules itself
     * through the seek bar every 1000 ms while the service keeps playing. The chain ends when
     * playback stops or when onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar gets -1, which it clamps to
                // its minimum, and the time view shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fills the dialog each time it is shown: the track info dialog from the trackInfo fields, and
     * the progress dialog by starting the loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the dialog should be showing and has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView
                            = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced by track_has_no_title.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View headingView
                            = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView
                            = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section of artist, album, year, stream data and description
                    // shows its heading, separator and text only when its value is non-empty, and
                    // is otherwise set to GONE so it takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView
                            = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                    = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new description text has
                                // been laid out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the loader that fits the pending item: remote metadata for live streams, an
            // asset loader for assets, and a network loader for everything else.
            case DIALOG_GETTING_INFO:
                // With no pending item, for example after the dialog was restored without a
                // request, the progress dialog is dismissed on the next loop pass with a toast.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // Live streams fetch remote metadata. Assets and other items use their own
                        // loaders, whose callback fills artist, album and year.
                        if (isNotLastFailedStream(pendingTrackItem.uri)) {
                            final AudioItem trackItem = pendingTrackItem;
                            pendingTrackItem = trackItem;
                            // A failed fetch records the address, so reopening the dialog for
                            // that stream shows the default page without fetching again.
                            RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(new Audio40874TrackDownloadCallback(this, trackItem));
                            trackInfoTask = remoteLoader;
                            remoteLoader.execute(trackItem.uri);
                        } else { // this isn't a new track; just show a default track info page without loading the URI
                            showTrackInfo(pendingTrackItem, TrackInfo.empty());
                        }
                    } else {
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;
                        // Assets are opened from the app's assets, inside the playlist folder when
                        // it is non-empty; folder sounds and address a.mp3 give the path
                        // sounds/a.mp3.
                        if (trackItem.isAsset()) {
                            AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(new Audio40874TrackInfoCallback(this, trackItem));
                            trackInfoTask = assetLoader;
                            try {
                                String assetFilePath = trackItem.uri;
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    assetFilePath = playlist.folder
                                            + "/" + assetFilePath;
                                }
                                AssetFileDescriptor assetFd
                                        = getAssets().openFd(assetFilePath);
                                assetLoader.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the lookup ends here and the
                                // fallback runnable is posted to the main thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio40874TrackInfoFallback(this, trackItem));
                                }
                            }
                        } else {
                            // Other items pass their address to the network loader.
                            NetworkTrackInfoLoader networkLoader = new NetworkTrackInfoLoader(new Audio40874TrackInfoCallback(this, trackItem));
                            trackInfoTask = networkLoader;
                            networkLoader.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item there is nothing to load, so an error toast runnable
                    // is posted instead.
                    handler.post(new Audio40874TrackInfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Connection for the audio service: on connect it shares the playlist with the service and
     * carries out any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder holds a reference to the service; a null result skips everything below
            // except marking the service bound.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // A service without tracks takes this screen's playlist; one with a matching
                // playlist is adopted instead, so index and state follow the service.
                if (serviceCurrentPlaylist == null
                        || serviceCurrentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                } else {
                    boolean same = playlist.isSameAs(serviceCurrentPlaylist);
                    if (same) {
                        // From here the screen and the adapter work on the very instance the
                        // service plays.
                        playlist = serviceCurrentPlaylist;
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }
                // An explicit autoplay track wins over the generic request for track 0, and both
                // requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect the service is pointed at the shared cache file
     * and this screen's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // The switch happens before the merge, so the entries are merged into the shared file.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio40874_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Sets up the list, restores the dialog and status state, and starts getting the playlist:
     * from the manager service when it is expandable, or built from resources otherwise.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Local broadcasts from the services reach the receivers registered through this manager
        // in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio40874_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Every key read here is written in onSaveInstanceState; a pending lookup item means the
        // lookup resumes when the progress dialog is prepared again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The generic autoplay request starts cleared on every creation.
        autoPlayPending = false;
        // A manager already loading or expanding is not asked again; its broadcast will deliver
        // the playlist.
        if (!Audio40874_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio40874_track_types,
                    R.array.Audio40874_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000; // default to 1 day
                // With the info dialog showing or pending, the load is requested with a maximum
                // age of 0 instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot expand is built at once from the file, title, description
                // and type arrays, with the current shuffle and repeat modes and the class name as
                // id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio40874" + "/" + "playlist_4";
                builder
                        .addTracks(this, R.array.Audio40874_track_files, R.array.Audio40874_track_titles, R.array.Audio40874_track_descriptions, R.array.Audio40874_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are worked out again; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio40874_track_types,
                        R.array.Audio40874_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh progress is shown, or recorded for when the
            // menu appears.
            if (Audio40874_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The starting rotation is kept for the comparison in onPause.
        Display display
                = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Saves the fields that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only when the dialog is showing; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stops playback when the user leaves the screen, for example with the home button, unless a
     * recreation is under way.
     */
    @Override
    protected void onUserLeaveHint() {

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // stop playback of current item
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
    }

    /**
     * When returning to a stopped screen with an expandable playlist, the playlist is expanded
     * again if the manager last reported EXPANDED, or reloaded with a one-day maximum age if it
     * reported SAVED; other statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio40874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Checks the repeat submenu item that matches the current mode; OFF and any other value check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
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
     * Uses the stored preference first; loadRepeatModePref falls back to OFF when no value is
     * stored, so the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefsRepeat = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefsRepeat != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefsRepeat.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, so
     * refreshPlaylistView can scroll back to it.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the services and registers the broadcast receivers for the started period; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {

        super.onStart();
        // Looked up again on each start because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // The audio service is bound only if no bind is active or pending, which keeps bindService
        // and unbindService calls paired.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent
                    = new Intent("com.mivorio.dev375438.app350786.soundboard.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter
                    = new IntentFilter("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter
                    = new IntentFilter("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }
    }

    /**
     * Saves the playlist if needed, cancels the cache pass, and releases every binding, receiver
     * and view reference taken in onStart.
     */
    @Override
    public void onStop() {

        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio40874_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending at stop is unbound too, so onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound on every stop, matching the bind on every start.
        unbindService(cacheServiceConnection);
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean hasCellularPhone() {

        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Used both to hide the ringtone menu item and to refuse setting a ringtone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ends refresh progress on the menu item, if any, and drops any request waiting for the menu.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it after
     * expanding. A playlist built without tracks, carrying the name, origin, modes and id, is
     * handed over first through setCurrentPlaylist. The result returns as PLAYLIST_EXPANDED or
     * ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40874.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio40874_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio40874" + "/" + "playlist_4";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio40874_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio40874_track_files);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio40874_track_titles);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio40874_track_descriptions);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio40874_track_types);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40874_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // save again.
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays on until the receiver hides it on success or on an expansion error.
        showRefreshAction();
    }

    /**
     * With the refresh item present it is updated at once and no replay is needed; without it,
     * progressWhenReady asks onCreateOptionsMenu to call this again once the item exists.
     */
    private void showRefreshAction() {

        boolean showProgress;
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
        progressWhenReady = showProgress;
    }

    /**
     * Shows the current playlist, creating the adapter the first time, restores the scroll
     * position, and then carries out any autoplay request once a playlist and a service exist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as track-click listener and context-menu
        // creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter
                    = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio40874);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter
                    = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a playlist or a bound service any autoplay request waits for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track plays only when the service is stopped, or paused on another playlist,
        // so ongoing playback is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean serviceIsPlayingPlaylist
                    = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !serviceIsPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The explicit track request is dropped even when it did not play.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean serviceIsPlayingPlaylist
                    = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !serviceIsPlayingPlaylist)) {
                playTrack(0);
            }
        } else {
            // Nothing was pending, so the request flag is left as it is.
            return;
        }
        // The generic request is cleared after one attempt.
        autoPlayPending = false;
    }

}
