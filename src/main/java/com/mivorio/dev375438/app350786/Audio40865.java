/*
 * Runs a soundboard screen that lists the tracks of one playlist, plays them through a bound
 * AudioService and manages their downloads through a bound AudioCacheService. The playlist is
 * either built at once from four resource arrays or, when those arrays mark it as expandable,
 * loaded, expanded and saved by the Audio40865_PlaylistManager service. That service's local
 * broadcasts reach PlaylistManagerReceiver, which swaps in the new list, hands it to the audio
 * service and refreshes the adapter. Buttons, row clicks, context menus and the options menu
 * become intents started on those services. Setting a track as a ringtone, notification or alarm
 * sound passes a write-settings check and then a storage permission check, with the request held
 * in two pending fields across each round trip. Service bindings and the three receivers are made
 * in onStart and released in onStop, and track-info and list state survive recreation through the
 * saved instance state.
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
 * The activity is the click listener for the playback controls. Through the adapter created in
 * updateList it is also the row-click listener and the context-menu creator, so PlaylistAdapter
 * calls back into onTrackClick and onCreateTrackMenu with a playlist index.
 */
public class Audio40865 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Codes 1 to 3 serve twice: as permission request codes passed to
     * ActivityCompat.requestPermissions, and as the switch values that choose the RingtoneManager
     * type; for example, 2 maps to TYPE_NOTIFICATION. Code 50 only tags the system write-settings
     * screen, so onActivityResult can recognise its return.
     */
    private static final int REQUEST_ADD_TO_RINGTONES = 1;
    private static final int REQUEST_ADD_TO_NOTIFICATIONS = 2;
    private static final int REQUEST_ADD_TO_ALARMS = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private static boolean debugFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Local broadcasts from the audio, ringtone and playlist services arrive through this
     * instance. onCreate obtains it before onStart registers any receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter. onServiceConnected can replace it with the instance the
     * service already holds, and PlaylistManagerReceiver with the one the manager publishes, so
     * its identity changes over the activity's life.
     */
    private Playlist playlist;
    private int toolbarColor;

    /**
     * -1 marks an accent colour not yet fetched. onCreate fills it from AppInfo, and it is later
     * passed to AppInfo.getAppName when composing share text.
     */
    int accentColor = -1;

    /**
     * Holds the ringtone request (1 to 3) and the playlist index while a permission dialog or the
     * write-settings screen is open, because the answer arrives in a later callback. -1 in either
     * field means nothing is pending, and every outcome, whether granted, refused or cancelled,
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop unbinds. serviceBound turns true on connection.
     * serviceStarting is true from the bind call in onStart or playTrack until onStop unbinds,
     * which keeps onStart from binding a second time.
     */
    private AudioService audioService;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URI kept across recreation and compared by isNotLastFailedStream: a live stream whose
     * URI equals it gets the track-info dialog without a metadata fetch. Declared volatile, so a
     * write from one thread is visible to reads on others.
     */
    volatile String lastFailedStreamUri;

    /**
     * Cancelled and cleared in onStop. While running, its doInBackground reads playlist,
     * audioService and cacheService from this activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when cacheConnection connects. Several context-menu actions call it directly when it is
     * set and otherwise send an intent to AudioCacheService; cancel-download only acts when it is
     * set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistCache;

    /**
     * View references looked up with findViewById on first use. trackTitleView and seekBar are
     * dropped in onStop, and trackTitleView also after playTrack, so the next use finds the view
     * again; onStart fetches seekBar anew.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    // Set to true if initial state should be auto-play when playlist is loaded
    private boolean autoPlayOnLoad;

    // Pending track to auto-play when playlist is loaded
    private int autoPlayTrack = -1;

    /**
     * A single Toast reused by setRepeatMode, so quick repeated changes replace the shown text
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     * refreshMenuItem keeps that item so the progress indicator can be started and stopped on it.
     * startProgressWhenReady records a start requested while the menu did not yet exist, and
     * onCreateOptionsMenu honours it. The first and last are saved in the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Last status message shown in the track title view. It is saved and restored so an error text
     * survives recreation.
     */
    private String statusText;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false at the end of onPause.
     * During a configuration change the framework calls onPause before that method and onDestroy
     * after it, so onDestroy sees true and leaves playback running; onUserLeaveHint checks it the
     * same way.
     */
    private boolean retainingInstance;
    private View trackInfoView;

    /**
     * Feature switches for the context-menu entries and the share action. Each starts true and is
     * never reassigned in this class. onCreateTrackMenu reads the first four to decide which
     * entries to add, onContextItemSelected checks them again before acting, and shareMenuEnabled
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays describe a playlist that Audio40865_PlaylistManager must load
     * or expand. In that case onStop saves the list, onRestart reloads or re-expands it, and the
     * refresh menu action is offered. It is saved in the instance state because onCreate does not
     * recompute it when the manager is busy during a restore.
     */
    private boolean playlistExpandable;

    /**
     * Created on the thread that constructs the activity, which for an Activity is the main
     * thread, so runnables posted from loader callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each run flips the time label between visible and invisible. The first run hides it, because
     * blinkVisible starts false.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // The time label is only looked up by the position updates, so the blink does nothing
            // until one of those lookups has happened.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays: it reads the position, moves the seek bar
     * and writes the formatted time. A position of -1 still goes to the seek bar, but the label
     * shows "0:00". Rescheduling goes through seekBar.postDelayed and stops as soon as isPlaying()
     * is false, so the loop must be started again after playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // Found on demand because the view may not have been looked up yet. If the
                    // layout has no such id, the text update is skipped.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Reschedules only while playing. A paused or stopped service ends the loop after
                // this final update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * State of the track-info dialog. showingTrackInfo is true while dialog 2 is open and is
     * cleared by its button or by cancelling. The text fields are filled by showTrackInfo,
     * rendered by onPrepareDialog and written to the saved state so a recreated activity can show
     * the same content, with trackInfoScrollY restoring the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. A non-null value saved across recreation makes
     * onCreate load the stored playlist with no age limit, and onPrepareDialog for dialog 3 starts
     * a loader for it.
     */
    AudioItem trackInfoItem;

    /**
     * Display rotation captured in onCreate for onPause to compare. It stays -1 when no display
     * was returned, which matches no real rotation.
     */
    private int initialRotation = -1;

    /**
     * Binding callbacks for AudioService, passed to bindService from onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, read here with get(); the
            // checks below treat a null result as no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Handles three cases for the service's own list. With no list, or an empty one, ours
            // is handed over. With the same list by isSameAs, the activity adopts the service's
            // instance, keeping the index and state of what is playing, and points the adapter at
            // it. A different list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending index from the launching intent takes priority over autoPlayOnLoad.
                // Both are cleared after use, so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last value, so code that checks it for
        // null still sees the old service until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On each connection, including the one after every onStart, the service gets switchToFile
     * with the shared name before mergeAndDelete with the per-activity name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio40865_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Leaves cacheService set; the methods that use the cache test cacheService, not
            // cacheBound.
            cacheBound = false;
            playlistCache = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before any receiver is registered; onStart relies on it being non-null.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio40865_activity_title);

        // The recycler comes from the layout set through setContentView during super.onCreate. A
        // fixed size lets it skip re-measuring itself when its rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched only while still at its -1 initial value.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when the saved state carried a pending track-info item, meaning a lookup was under
        // way at destruction. The expandable path then loads the saved playlist with no age limit.
        boolean doAutoload = false;
        // Restores the keys written by onSaveInstanceState. TrackInfoScrollY defaults to 0 because
        // it is only stored while the dialog is showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            doAutoload = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is pushed back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start: after recreation savedInstanceState is non-null, and the
        // launching intent's extra is not applied again. autoPlayTrack is consumed later in
        // onServiceConnected or updateList.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;
        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // by broadcast; otherwise the list is built right here from the four resource arrays and
        // shown at once. When the manager is busy, the activity waits for its broadcast instead.
        if (!Audio40865_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio40865_track_types, R.array.Audio40865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than a day is treated as stale by the loader.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || doAutoload) {
                    // Restoring state, so load the saved playlist regardless of its age
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // In onCreate neither playlist nor audioService is set yet. getShuffleMode
                // therefore returns SEQUENTIAL, and getRepeatMode returns the stored preference,
                // or OFF if none was saved. The class name becomes the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio40865/playlist_1";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Audio40865_track_files, R.array.Audio40865_track_titles,
                        R.array.Audio40865_track_descriptions, R.array.Audio40865_track_types);
                loadedBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();

                // Creates the adapter and restores the saved scroll position.
                updateList();
            }
        } else {
            // Flags are recomputed only on a fresh start, since a restore already brought them
            // back. If the manager is expanding, the spinner is requested; refreshMenuItem is
            // still null in a new instance, so startRefreshProgress only records the request.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio40865_track_types, R.array.Audio40865_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio40865_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation so onPause can tell a rotation from leaving the screen
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Without a display, initialRotation stays -1. That never equals a real rotation, so
        // onPause will not stop playback on that basis.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad load into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped only when the activity is not being kept for a configuration change
        // and the service is playing. The stop goes out as an intent to the service, not as a
        // direct call. A running track-info lookup is cancelled, and both of its fields are
        // cleared.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info, and dialog 3 shows progress while it is fetched; other
        // ids go to the base class. Content is filled later in onPrepareDialog, which runs every
        // time either dialog is shown.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children. The dialog is built through
                // android.support.v7.app.c.a_2. Both the button listener and the cancel listener
                // clear showingTrackInfo, so a dismissed dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a_2(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;
            }
            case 3:
            {
                // Cancelling this dialog cancels the running lookup, clears its item and removes
                // the dialog, so the next showDialog(3) builds a new one. With no task running,
                // cancelling does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * True for a non-null value that differs from lastFailedStreamUri. The call only compares; it never
     * updates lastFailedStreamUri.
     */
    private boolean isNotLastFailedStream(String uri) {
        return (uri != null && !uri.equals(lastFailedStreamUri));
    }

    /**
     * Checks, in order, that the cache service is bound, that the name is non-empty, and that a
     * file exists at the path the service gives for it; an empty or null name never reaches the
     * file system. Called from CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (artist, album, year, shoutcast, description) has a heading,
        // a line view and a text view. A section is shown only when its field is non-empty;
        // otherwise all three views are set to GONE. A missing or empty title is replaced by the
        // track_has_no_title string instead of being hidden.
        if (id == 2)
        {
            // Track Info
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;
                View heading;
                View line;
                final ScrollView scrollView;
                String title = trackTitle;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                // Views looked up by id may be null when the layout lacks them, so each one is
                // checked before use. The same pattern repeats for album, year and shoutcast
                // below.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, so it runs after this
                        // method returns and the content is in place. It is restored only when a
                        // description is shown.
                        scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Getting Track Info
            final AudioItem item = trackInfoItem;
            // For dialog 3, the loader is stored in trackInfoTask before it runs, so cancelling
            // the progress dialog or destroying the activity can stop it. With no pending item, an
            // error runnable is posted instead.
            if (item != null) {
                // Live streams fetch status metadata from the stream URI. A URI equal to
                // lastFailedStreamUri skips the fetch and shows the dialog without metadata.
                if (item.type.isLiveStream()) {
                    if (isNotLastFailedStream(item.uri)) {
                        trackInfoItem = item;
                        // Live streams are queried through RemoteTrackInfoLoader, and
                        // TrackInfoDownloadCallback receives the result for this item.
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(
                                new TrackInfoDownloadCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        // showTrackInfo clears trackInfoTask and trackInfoItem itself, so nothing
                        // else needs resetting on this path.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback =
                            new TrackInfoResultCallback(this, item);
                    // Assets are opened by path. With playlist folder "sounds" and item URI
                    // "bell.mp3", the file is "sounds/bell.mp3"; a null or empty folder leaves the
                    // URI unchanged. If opening fails, the task and item are cleared and
                    // TrackInfoShowRunnable is posted for the item.
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader =
                                new AssetTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            loader.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item goes to NetworkTrackInfoLoader with its URI.
                        NetworkTrackInfoLoader loader =
                                new NetworkTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the task fields right away on the calling thread, then does all view work in a
     * runnable on the handler: it removes the progress dialog, fills the track-info fields and
     * shows dialog 2. A null TrackInfo, or one identical to TrackInfo.empty(), leaves only the
     * item's title and an empty shoutcast section. Artist, album and year are always blanked here,
     * so those sections are hidden.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With metadata, the stream's current title follows a blank line. Item
                        // title "Radio One" and stream title "Evening Mix" give "Radio One", two
                        // line separators, then "Evening Mix". The shoutcast text has five lines:
                        // online or offline depending on whether status is non-zero, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        if (trackInfo.getTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + trackInfo.getTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastText;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Fresh info opens at the top. showingTrackInfo must be set before showDialog,
                    // because onPrepareDialog fills the view only when it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup and its pending item.
     */
    void purgeTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Runs once every track-info field is set. Fresh info opens scrolled to the top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Prepares the dialog-2 view. onPrepareDialog fills the view from the fields, so there is
     * nothing to do here, and the fields are left as they are.
     */
    void setTrackInfoView() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here. If permission was granted and a
        // request is pending, it continues into the storage-permission step; otherwise the pending
        // request is dropped. Every result is still passed on to the base class.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Carry out pending operation now that we have permission
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applyRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // No permission obtained, so reset pending fields and do nothing
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, run once writing system settings is allowed. The request is
     * stored again because the storage permission prompt answers later, in
     * onRequestPermissionsResult, under the same request code. When storage access is already
     * granted, the code selects the type (for example, 3 gives TYPE_ALARM), setRingtone runs at
     * once, and the pending fields are cleared.
     */
    private void applyRingtoneAfterPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check whether we have the external storage permission
        if (android.support.v4.content.a_2.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask the question again
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The positive button asks for storage permission with the stored
                                // request code. Any other button clears the pending request, and
                                // so does cancelling the dialog.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio40865.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // use callback from ActivityCompat.requestPermissions()
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_ADD_TO_RINGTONES:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ADD_TO_NOTIFICATIONS:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ADD_TO_ALARMS:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; a null view is ignored.
        if (v != null) {
            int id = v.getId();
            // Play hands this activity's playlist to the service and sends the play action with
            // the current index (0 when there is no playlist) and player type 1. Nothing happens
            // until the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // Each play path records the same "Soundboard"/"Play" analytics event with
                    // this activity's name.
                    Analytics.trackEvent("Soundboard", "Play", "Audio40865");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it is told to move to the previous track.
                // Otherwise only the local index moves, and the rows are redrawn to reflect it.
                // Next works the same way, using a manual advance.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio40865.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio40865.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String notificationText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    notificationText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    notificationText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id carries the action, as set
        // up in onCreateTrackMenu and by the adapter's group constants. An id of -1 and any
        // unknown group go to the base class. Every handled group returns true, even when its
        // action did nothing.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                {
                    // Groups 1 to 3 set a ringtone, notification sound or alarm sound. With
                    // system-settings access, the storage step runs at once; without it, the user
                    // is first asked to grant it, and the request resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(REQUEST_ADD_TO_RINGTONES, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ADD_TO_RINGTONES, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(REQUEST_ADD_TO_NOTIFICATIONS, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ADD_TO_NOTIFICATIONS, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAfterPermission(REQUEST_ADD_TO_ALARMS, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ADD_TO_ALARMS, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // Shares the listening text for the chosen item as plain text, falling back to
                    // the app name when the text is empty. A missing playlist or item shows a
                    // toast and starts nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio40865.this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio40865.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio40865.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only for remote files that are not live streams. A play intent for AudioService
                // carries the index, the player type, the playlist id, the manager prefix, an
                // optional title, and a PendingIntent that reloads the saved playlist file. Both
                // PendingIntents take request codes from NotificationIds.next(). The play intent
                // goes to the cache service directly when it is bound, otherwise inside a DOWNLOAD
                // intent with AUTOPLAY set.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int nextRequestCode = NotificationIds.next();
                            Playlist currentList = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev375438.app350786.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_MANAGER_PREFIX", Audio40865_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio40865_PlaylistManager.createLoadIntent(this, "Audio40865_playlist.json");
                            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Soundboard", "Play", "Audio40865");
                            } else {
                                Toast.makeText(Audio40865.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same eligibility as download-and-play, but without autoplay. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts it.
                case PlaylistAdapter.GROUP_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Needs a bound cache service; without one, the cancel request is not sent.
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case PlaylistAdapter.GROUP_PLAY:
                case PlaylistAdapter.GROUP_PLAY_CURRENT:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Soundboard", "Play", "Audio40865");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored. Continue-playback is turned off
                // before the action is sent.
                case PlaylistAdapter.GROUP_PAUSE:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case PlaylistAdapter.GROUP_STOP:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track, the service is reset and its saved progress set to 0. For
                // another track, only the saved progress is reset, and only when the cache service
                // is bound. Rows are redrawn when either happened.
                case PlaylistAdapter.GROUP_RESTART:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setContinuePlayback(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy of the item's file, directly through a bound cache
                // service or through a DELETE intent.
                case PlaylistAdapter.GROUP_DELETE:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3) because onPrepareDialog reads
                // trackInfoItem to choose and start the loader.
                case PlaylistAdapter.GROUP_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        // The refresh item is kept only when needRefreshAction is set, and a spinner start
        // requested before the menu existed is applied now that the item is available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // Builds the share text from the first source available. First is the service's
                // now-playing text when the service is active, unless it is empty or equals the
                // no_track string, with a web link's URI appended after a space. Next is the
                // current playlist item through buildListeningText. Last is the app name in the
                // listening_to string.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentDescription = audioService.getNowPlayingText();
                    if (currentDescription != null &&
                            currentDescription.length() > 0 &&
                            !currentDescription.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentDescription);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isWebLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += playingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = buildListeningText(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio40865.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // Only shows a toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio40865.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The submenu items set the mode without a toast, passing null text. Without a
            // playlist, the item is left unhandled for the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so updateList can restore it when the
                // expanded list arrives. The spinner started by expandPlaylist runs until
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Soundboard", "Refresh", "Audio40865");
                break;
            }
            default:
                handled = false;
        }
        // Unhandled items, including the two shuffle entries, go to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current repeat mode, so reopening the menu
        // also reflects a mode set by the indicator button.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the three ringtone request codes are handled here. The type comes from the code,
        // and the item from pendingItemIndex, which was stored before the request was made. A
        // refused request does nothing. The pending fields are cleared after every result,
        // including results passed to the base class.
        switch (requestCode) {
            case REQUEST_ADD_TO_RINGTONES:
            case REQUEST_ADD_TO_NOTIFICATIONS:
            case REQUEST_ADD_TO_ALARMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case REQUEST_ADD_TO_RINGTONES:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_ADD_TO_NOTIFICATIONS:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case REQUEST_ADD_TO_ALARMS:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // Now call the method that will carry out the action
                    setRingtone(pendingItemIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset pending request fields
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. Ads are refreshed; then an EXPANDED status re-runs
        // the expansion, and a SAVED status reloads the stored file with a one-day age limit. Any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio40865_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a configuration change, so it does not stop
        // playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the keys that onCreate reads back. trackInfoItem is stored only while a lookup is
        // pending. The scroll offset is stored only while dialog 2 is showing, taken from the live
        // scroll view so the restored dialog opens at the same place.
        AudioItem item = trackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is fetched again here because onStop drops it. The audio service is bound
        // with the START action and player type 1 unless a binding already exists or is pending.
        // The cache service is bound every time, matching the unconditional unbind in onStop.
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.mivorio.dev375438.app350786.soundboard.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so onStart never registers a second copy.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev375438.app350786.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio40865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here means audioService stays set until onDestroy, but no new connection
        // callback will arrive until the next onStart. A bind still pending, or one whose service
        // disconnected, is unbound too.
        if (serviceStarting) {
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }
        // Unbound every time because onStart binds it every time.
        unbindService(cacheConnection);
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
        // Dropped views are found again later: the track title in setStatusText, the seek bar in
        // onStart. The spinner is stopped and any remembered start is cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Soundboard", "Play", "Audio40865");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. Each entry uses its group id (1 to 4) as the
        // action and the playlist index as its item id, which onContextItemSelected reads back.
        // The ringtone entry also needs a phone radio; hasTelephony is false on devices reporting
        // PHONE_TYPE_NONE.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener is registered twice in the builder chain, so it must tell the
        // buttons apart by its which argument, as both callers do. The cancel listener handles a
        // dialog dismissed without a button.
        new android.support.v7.app.c.a_2(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again only when the reference has been dropped.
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
     * Moves the playlist's current index first, even when playback cannot start. The item is taken
     * from the adapter, so nothing plays before updateList has created it or when the index has no
     * item. With a connected service, the playlist is handed over and the play action is sent with
     * the index; if the service is not bound, the same intent is also used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order, and each failure ends with a toast: external storage mounted, a
     * playlist present, a valid index with an item, the item not a live stream, and, for the
     * ringtone type, a phone radio. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);

                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio40865.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio40865.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio40865.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio40865.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio40865.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name in shared
     * preferences so getRepeatMode prefers it even after a new playlist is built. The write uses
     * commit, which finishes before the method returns. A null or empty text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save repeat mode to preference so it sticks globally even if playlist is remade
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            if (notificationText != null && notificationText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(notificationText);
                    toast.show();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. loadRepeatMode returns null only when getSharedPreferences
        // does; the playlist, the service and finally OFF are then tried in that order.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName =
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException. With nothing stored, the default "OFF" yields OFF.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private boolean isPlaylistPlaying() {
        // True whenever the connected service holds a playlist matching this one by isSameAs,
        // whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Writing system settings needs a user grant only from API 23 (M); earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Reports a phone radio unless the telephony service exists and reports PHONE_TYPE_NONE; a
        // missing manager counts as present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state; read-only media does not
        // qualify.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as all three of its listeners; later
        // calls only give it the new playlist. The saved scroll position is restored after each
        // update.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio40865));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending autoplay runs only when the service is stopped, or paused on a different list.
        // For example, autoPlayTrack 3 while the service is paused on this same list leaves the
        // paused track alone, yet autoPlayTrack is still reset to -1. With nothing pending, the
        // method returns before clearing autoPlayOnLoad.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The same playlist instance as the activity's current list keeps its selection
                // as it is. Otherwise the service's playing item is located again in the new list,
                // so the highlighted track follows what is actually playing.
                if (!servicePlaylist.equals(playlist)) {
                    // If the service holds a different playlist altogether, the new list is not
                    // handed over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, the service's index is 4 but its playing item differs from item
                    // 4, so the item is searched in the new list, first as an item and then by
                    // URI. If neither search finds it, the index stays -1 and the new list's
                    // selection is left unchanged; a matching item 4 keeps index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playlist state is copied onto the new list before the hand-over. A
                // service with no playlist receives the new list without any of these steps.
                newPlaylist.playlistState = audioService.getPlaylistState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Formats the title with whichever of artist, album and year are present, comma-separated in
     * brackets. For example, title "Rain" with no artist, album "Storms" and year "1999" gives
     * "Rain (Storms, 1999)"; with none of them, just "Rain". A web link appends a space and its
     * URI. Without a title the URI is used, and the result is wrapped in the listening_to string
     * even for a null item.
     */
    private String buildListeningText(AudioItem item) {
        String songTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artistName = item.artist;
                boolean haveArtistName = artistName != null && artistName.length() > 0;
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtistName || haveAlbum || haveYear) {
                    songTitle = itemTitle + " (";
                    if (haveArtistName) {
                        songTitle += artistName;
                        if (haveAlbum) {
                            songTitle += ", " + album;
                        }
                        if (haveYear) {
                            songTitle += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            songTitle += album;
                            if (haveYear) {
                                songTitle += ", " + year;
                            }
                        } else if (haveYear) {
                            songTitle += year;
                        }
                    }
                    songTitle += ")";
                } else {
                    songTitle = itemTitle;
                }
                if (item.isWebLink()) {
                    if (songTitle.length() >0) songTitle += " ";
                    songTitle += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0 ) {
                    songTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }

    /**
     * Asks the manager service to read the saved file within the given age. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion. onCreate
     * passes 0 when restoring.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.action.LOAD", null, this, Audio40865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40865_playlist.json");
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio40865_PlaylistManager.class);
        // An empty playlist with this activity's name, modes and id is published as the shared
        // playlist before the EXPAND intent is sent. The intent carries the four resource array
        // ids, the file name, and a request to save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio40865/playlist_1";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist newList = builder.build();
        Audio40865_PlaylistManager.setSharedPlaylist(newList);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40865_track_files);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40865_track_titles);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40865_track_descriptions);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40865_track_types);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40865_playlist.json");
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Unlike the repeat mode, shuffle has no stored preference: it comes from the playlist,
        // then from the service, then defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Runs when canWriteSettings is false. The positive button opens the system screen for
        // this package with request code 50, so the answer comes back in onActivityResult. Any
        // other button, or a cancel, drops the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev375438.app350786"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void startRefreshProgress() {
        // With the refresh item present, the indicator starts now. Otherwise the start is
        // remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshProgress() {
        // Stops the indicator if the item exists and clears any remembered start.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreListPosition() {
        // Reads the row index stored by saveListPosition in this activity's own preferences (0
        // when none was saved) and scrolls to it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // save index and top position of list before going into background
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, so the list scrolls back to the top next
            // time.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // commit writes synchronously, so the index is stored before the caller continues.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is published as the shared playlist before the SAVE intent starts the
        // manager. The PLAYLIST_SAVED broadcast that follows needs no handling.
        Intent intent = new Intent("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.action.SAVE", null, this, Audio40865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40865_playlist.json");
        Audio40865_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private static String getAnalyticsEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string that onCreate puts in the toolbar.
        return getString(R.string.Audio40865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int bodyTextColor) {
        // -1 means no colour was supplied, so the previous toolbar colour is kept.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Playback stops when the user leaves by their own action, such as pressing Home, except
        // during a configuration change.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Compares the current rotation with the one recorded in onCreate. For example, an
        // activity created at ROTATION_0 and paused at ROTATION_90 keeps playing, while one paused
        // at ROTATION_0 sends the stop action.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newRotation = display.getRotation();
                if (initialRotation == newRotation) {
                    // No change in orientation, so the screen is being left rather than rotated
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The row position is saved on every pause. retainingInstance is then reset, so only a
        // configuration change that follows sets it again.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler right after super.onCreate, so this layout must contain
        // it.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. A state change redraws the
     * rows. A position change moves the seek bar and time label when the seek bar exists. An error
     * message is shown through setStatusText, which also keeps it for the saved state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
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
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev375438.app350786.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither one changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set, nothing further to do
            } else if ("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's shared playlist, keep the
     * current repeat and shuffle modes, hand the list to the service and refresh the rows. A
     * loaded list is then saved again; an expanded one is not, because expandPlaylist already
     * asked the manager to save after expanding. PLAYLIST_NOT_LOADED starts an expansion, and
     * among error statuses only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous one. It is true when the service is connected and holds either no list
                // or a matching one.
                boolean doAutoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Read before the swap, since getShuffleMode and getRepeatMode fall back to the
                // playlist field.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio40865_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    Playlist loadedPlaylist = playlist = newPlaylist;
                    loadedPlaylist.repeatMode = playlistRepeatMode;
                    loadedPlaylist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(loadedPlaylist);

                    // Update list.
                    updateList();

                    savePlaylist();

                    if (doAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doAutoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio40865_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    Playlist loadedPlaylist = playlist = newPlaylist;
                    loadedPlaylist.repeatMode = playlistRepeatMode;
                    loadedPlaylist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(loadedPlaylist);

                    // Update list but retain any current selection.
                    updateList();

                    if (doAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // No longer expanding, so stop the refresh indicator
                stopRefreshProgress();
            } else if ("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev375438.app350786.Audio40865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and returns
     * whether any record changed; onPostExecute then redraws the rows. The activity field must be
     * set before execute. Each loop checks isCancelled per item, so the cancel in onStop can end
     * it between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio40865 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean updated = false;
            // Without both a playlist and a cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoQueue = CachePreferences.isAutoQueueEnabled();
                if (activity.audioService != null) {

                    // When the service holds this list, each row is compared with the service's
                    // current item; otherwise each row is compared with AudioItem.empty().
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean nowPlayingTrack = item.matches(nowPlayingItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem record =
                                        activity.cacheService.getCacheItem(key);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record not yet flagged gains the
                                // flag when caching is on and the file exists, and otherwise drops
                                // back to NONE; either case counts as an update.
                                if (record.cached) {
                                    // Drop the cached flag when its file is gone or caching is off
                                    if (!(cachingEnabled && activity.cachedFileExists(record.fileName))) {
                                        activity.cacheService.setCompleted(key, false);
                                        updated = true;
                                    }
                                } else if (record.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(record.fileName)) {
                                        activity.cacheService.setCompleted(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.Status status =
                                        record.status;
                                // With auto-queue on, a QUEUED remote file that is not a live
                                // stream starts downloading, which does not count as an update.
                                // Otherwise, a PLAYING or STREAMING record is set to STOPPED
                                // unless it belongs to the track now playing from this list.
                                if (autoQueue && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Start queued file
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playlistPlaying || !nowPlayingTrack)) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The now-playing track gets STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, or PAUSED while it is paused; a
                            // stopped service leaves its status as it is. This runs even for items
                            // that had no record.
                            if (playlistPlaying && nowPlayingTrack) {
                                // Current song: mark it as streaming, playing or paused
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without an audio service, only the cached-flag reconciliation runs; playback
                    // statuses are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem record =
                                        activity.cacheService.getCacheItem(key);
                                if (record.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(record.fileName))) {
                                        activity.cacheService.setCompleted(key, false);
                                        updated = true;
                                    }
                                } else if (record.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(record.fileName)) {
                                        activity.cacheService.setCompleted(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }

                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed. A cancelled task, or one that changed nothing, leaves
            // the rows alone.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
