/*
 * Plays a fixed soundboard list. The screen asks Audio40873_PlaylistManager, a service driven by
 * intents, either to load a saved list or to expand a new one from resource arrays, and receives
 * the outcome through PlaylistManagerReceiver. The list is shown in a RecyclerView through
 * PlaylistAdapter and handed to the bound AudioService, which plays it and reports state, position
 * and errors by local broadcast. A bound AudioCacheService handles downloads, saved playback
 * positions and cached files. Long-pressed rows can set a track as a ringtone, notification or
 * alarm sound, which first passes a write-settings screen and the storage permission; track info
 * is read by background loaders into dialogs 2 and 3.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and also serves as the
 * adapter's track-click listener and context-menu creator, so taps and long presses on rows come
 * back into playTrack, onCreateTrackMenu and onContextItemSelected.
 */
public class Audio40873 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Category, action and label sent with Analytics.trackEvent for each play started from this
     * screen; a refresh sends "Refresh" as the action with the same category and label.
     */
    private static final String EVENT_ACTIVITY = "Soundboard";
    private static final String EVENT_ACTION = "Play";
    private static final String EVENT_LABEL = "Audio40873";

    /**
     * The same file name is passed for load, save and expand, and to createLoadIntent, so every
     * path reads and writes one saved list.
     */
    private static final String PLAYLIST_FILE = "Audio40873_playlist.json";
    /**
     * Name given to the empty list that expandPlaylist builds for the manager to fill.
     */
    private static final String PLAYLIST_NAME = "Audio40873/playlist_5";
    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms. This is the maximum age of a saved list that onCreate
     * and onRestart accept through loadPlaylist; onCreate passes 0 instead while track info is
     * showing or pending.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for showDialog: 2 shows the filled track-info view, and 3 shows a spinner;
     * preparing dialog 3 is what starts a loader.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    // Context-menu groups 1-3 double as the storage permission request codes.
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * The values 1–3 become group ids in onCreateTrackMenu, request codes in requestPermissions,
     * and inputs to getRingtoneType, so they must stay distinct from GROUP_SHARE and from the
     * PlaylistAdapter groups checked in onContextItemSelected.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Request code for the write-settings screen. Its value lies outside 1–3, so onActivityResult
     * can tell it apart from the storage request codes.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * The last error text from the audio service. It is saved as "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * stop a second registration, and onStop nulls each one after unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onPrepareDialog restores it, and updateTrackInfoText
     * resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The info fields hold the text shown in dialog 2. They are saved in the instance state so
     * that a recreated dialog shows the same content without a new lookup.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 is open; its button and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable, and a non-null value
     * after recreation makes onCreate accept a saved list of any age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader. It is cancelled in onDestroy and when the spinner dialog is cancelled,
     * and purgeTrackInfo clears it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * volatile, so a write from another thread is visible here. onPrepareDialog skips a new remote
     * lookup when a stream's URI equals this value.
     */
    volatile String lastFailedStreamUri;
    /**
     * onRetainCustomNonConfigurationInstance sets this during a configuration change, which comes
     * before onDestroy, so onDestroy leaves playback running. onPause resets it, so a normal leave
     * stops the sound.
     */
    private boolean retainingInstance;
    /**
     * -1 marks the colour as not yet read; onCreate then reads it from AppInfo.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs. Until then, showRefreshAction only records its request
     * in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the menu existed. onCreateOptionsMenu replays
     * it, and it is kept in the instance state across recreation.
     */
    private boolean progressWhenReady;
    /**
     * The list shown by the adapter. After onServiceConnected finds a matching list, this may be
     * the very instance the service plays.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack set it to null so that the next
     * status text finds the current view again.
     */
    private TextView trackTitleView;

    /**
     * The group id (1–3) and row index of a sound request, kept while the write-settings screen
     * and the permission dialog are shown; -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * A single toast is reused, so rapid repeat-mode taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true when
     * bindService is called, so onStart does not bind twice and onStop unbinds only after a bind
     * was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created with the activity, on its thread, and used to post dialog work out of the current
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate. onPause compares against it to tell a rotation
     * from a real pause.
     */
    private int displayRotation = -1;

    /**
     * Set from the binders in the connection callbacks and null until they connect; every use
     * checks for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a list and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio40873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return EVENT_ACTIVITY;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The parent screens' class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The base class sets the content view, so findViewById only works after this call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio40873_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // Only a recreated screen has saved state. The keys match those written in
        // onSaveInstanceState, and missing keys fall back to null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("TrackInfoError");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored error again in the track-title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }
        Intent intent = getIntent();
        // The extra is read only on the first creation, so a rotation does not play the launch
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A load or expansion still running reports through PlaylistManagerReceiver.
        if (!Audio40873_PlaylistManager.isLoadingOrExpanding(this)) {
            // With track info showing or pending, the saved list is taken whatever its age.
            loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : ONE_DAY_MILLIS);
        } else if (Audio40873_PlaylistManager.isExpanding(this)) {
            // An expansion is still running, so its spinner is requested. The menu may not exist
            // yet, in which case the request waits in progressWhenReady.
            showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream, which is the stream the sounds play
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is recorded here and compared in onPause.
        Display display
                = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Reloads the ad into the same layout when the base class triggers a delayed load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {

        super.onStart();
        // Skipped when a bind is already in place or requested, for example one made by playTrack;
        // this prevents a second binding to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent
                    = new Intent("com.mivorio.dev375438.app350786.soundboard.action.START",
                    null, this, AudioService.class);
            // Player type 1 is also the value this screen writes to audioService.playerType
            // wherever it hands over the list.
            intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, without a flag, so
        // the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter
                    = new IntentFilter("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev375438.app350786.broadcast.ERROR");
            // The filter includes the default category, so broadcasts that carry that category
            // still match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter
                    = new IntentFilter(Audio40873_PlaylistManager.ACTION_PLAYLIST_LOADED);
            playlistManagerFilter.addAction(Audio40873_PlaylistManager.ACTION_NOT_LOADED);
            playlistManagerFilter.addAction(Audio40873_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(Audio40873_PlaylistManager.ACTION_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        AdHelper.refreshAds();
        // After a stop, the manager's stored status decides the next step: EXPANDED expands again,
        // SAVED reloads a list up to one day old, and any other status does nothing.
        PlaylistStatus status = Audio40873_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MILLIS);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display
                    = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A pause with the rotation changed is a rotation: the sound plays on.
            if (display != null && displayRotation == display.getRotation()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        // The scroll position is stored on every pause and read back when refreshPlaylistView sets
        // the list. Resetting retainingInstance means a later leave is no longer treated as a
        // rotation.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {

        // Leaving through the home button stops playing sound, unless the instance is being kept
        // for a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Skipped while the manager is saving or expanding; an expansion started here asks the
        // manager to save afterwards through EXTRA_SAVE_AFTER_EXPANDING.
        if (!Audio40873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Matches the unconditional bind in onStart.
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
        // The view is dropped with the stop; setStatusText looks it up again when needed.
        trackTitleView = null;
        // Hides the spinner and clears progressWhenReady, so a stopped screen does not replay a
        // stale spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A retained instance is rotating: the sound plays on.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
        // The loader is cancelled and dropped, and the pending item and service reference are
        // cleared with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The framework calls this only when the activity is recreated for a configuration change,
        // which is before onDestroy, so the flag tells onDestroy not to stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stored only when a lookup is pending; otherwise onCreate's getParcelable returns null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("TrackInfoError", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putString("StatusText", statusText);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder carries a reference to the service, and get() may return null, which is
            // why the code below checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list with player type 1
                // and without continued playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service plays this list: show its instance, with its current track.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Plays the launch track here when the list loaded before the bind. When the
                // service plays a different list, playTrack still hands this list over first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cache service keeps saved positions and downloads; both calls are made on every
            // connect.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // The shared cache file first, then this screen's own file is merged into it.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio40873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheService = null;
        }
    };

    private void loadPlaylist(long maxAgeMillis) {

        // The manager answers with an ACTION_PLAYLIST_LOADED or ACTION_NOT_LOADED broadcast;
        // PlaylistManagerReceiver adopts the loaded list or calls expandPlaylist for a missing
        // one.
        Intent intent = new Intent(Audio40873_PlaylistManager.ACTION_LOAD,
                null, this, Audio40873_PlaylistManager.class);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {

        // The application context keeps the intent independent of this activity instance.
        Intent intent = new Intent(Audio40873_PlaylistManager.ACTION_EXPAND,
                null, getApplicationContext(), Audio40873_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = getRepeatMode();
        // The class name serves as the list id; downloadTrack passes it to the audio service as
        // PLAYLIST_ID.
        builder.id = getClass().getName();
        // The manager fills this empty list from the four arrays.
        Audio40873_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays give each track's file, title, description and type; the
        // manager builds the rows from them.
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio40873_track_files);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio40873_track_titles);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio40873_track_descriptions);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio40873_track_types);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets ACTION_PLAYLIST_EXPANDED, or
        // ACTION_ERROR with the ERROR_EXPANDING status.
        showRefreshAction();
    }

    private void savePlaylist() {

        Intent intent = new Intent(Audio40873_PlaylistManager.ACTION_SAVE,
                null, this, Audio40873_PlaylistManager.class);
        intent.putExtra(Audio40873_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The list is handed over through the manager's static slot, not the intent;
        // expandPlaylist and the receiver use the same slot.
        Audio40873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Takes a list from the manager: it is shown and handed to the service. */
    private void adoptPlaylist(Playlist newPlaylist) {

        playlist = newPlaylist;
        // The repeat mode stored in preferences replaces whatever the saved list held, and shuffle
        // is forced to sequential.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // The service gets the list before the view refreshes, so refreshPlaylistView's autoplay
        // check sees the service's current list.
        setPlaylistFromManager(playlist);
        refreshPlaylistView();
    }

    /**
     * The cases are: no service, or no list, means nothing is done. If the service holds no list,
     * it simply takes this one. If it holds this.playlist itself, only its state is copied. If it
     * holds an equal list in another instance, its current track is carried over. If it holds
     * another list, it keeps that list.
     */
    private void setPlaylistFromManager(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != this.playlist) {
                    // A service playing another list keeps it.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Carry over the track the service plays, found by index, identity or URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but its item 3 is no longer the item it
                    // plays. The track is then searched in the new list by item and then by URI;
                    // if neither search finds it, the index is -1.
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
                    // An index of -1 fails isValidIndex, so the new list keeps its own cursor.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playlist state is copied onto the incoming list before that list
                // replaces the service's.
                playlist.playlistState = audioService.getPlaylistState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both listener and menu
            // creator, plus the row layout; later calls only swap its list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio40873));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreScrollPosition();
        // The launch track plays unless the service is busy with this list.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // Example: if the service is paused on this same list, the launch track is not played;
            // if it is paused on another list, it is. Either way, the index is consumed once both
            // the list and the service are present.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    private void notifyPlaylistChanged() {

        // Rebinds every row; it is used after cursor moves, state broadcasts and position resets.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void saveScrollPosition() {

        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, such as with an empty list,
            // and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is this activity's own preferences file, and commit writes it before
            // the call returns.
            getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", listIndex).commit();
        }
    }

    private void restoreScrollPosition() {

        if (layoutManager != null) {
            // Without a saved value the list opens at row 0.
            layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        }
    }

    private void showRefreshAction() {

        // Without the menu yet, onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // Cleared in both branches, so a request that was waiting for the menu is dropped too.
        progressWhenReady = false;
    }

    private void setStatusText(final String text) {

        // Stored even when no view is found, so onSaveInstanceState still keeps the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {

        // True whether the service is playing or paused, as long as its list is the same as this
        // screen's by isSameAs rather than by identity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(final int trackIndex) {

        // The cursor moves first; without an adapter or a service, only the cursor changes and
        // nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setContinuePlayback(false);
            // The play action and TRACK_INDEX come from the service; this intent is also used for
            // the bind below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // Binds again when the connection was lost, so the activity gets the service back
            // through audioServiceConnection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
        }
    }

    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // The play button plays the list's current index, or index 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
                startService(intent);
                Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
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
        } else if (id == R.id.prev || id == R.id.next) {
            // Another list playing: only this list's cursor moves.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction()
                        : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                }
                notifyPlaylistChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        // The shuffle indicator changes nothing: shuffle is not applied, as in the other screens.
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The preferences file is named after SoundBoardActivity, so this repeat mode is the one
        // stored there. The mode is kept as the enum name, and valueOf throws
        // IllegalArgumentException for any stored string that is not a RepeatMode constant.
        SharedPreferences prefsRepeat = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity",
                Context.MODE_PRIVATE);
        return Playlist.RepeatMode.valueOf(prefsRepeat.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // The service, the list and the preferences all get the mode, so the next getRepeatMode
        // and adoptPlaylist agree with it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        // The menu path passes null, so that path changes the mode without a toast.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastText);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
        // The refresh item is kept so showRefreshAction and hideRefreshAction can reach it, and a
        // spinner request made before the menu existed is replayed now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            // The mode defaults to the "off" item; ONE_TRACK and ALL_TRACKS select their own
            // items, and the submenu item for the stored mode is checked.
            int menuItemId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            menuItem = subMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This screen reports no current track whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share: {
                String shareText = "";
                // With an active service, the text is listening_to with the now-playing text,
                // unless that text is empty or equals no_track; a web-link item then adds a space
                // and its URI. Without an active service, the list's current item is used, and the
                // app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        shareText = (shareText.length() > 0 ? shareText + " " : "") + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            }
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent(EVENT_ACTIVITY, "Refresh", EVENT_LABEL);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            case R.id.repeat_mode_off:
                // With no list, selectRepeatMode returns false and the base class handles the
                // item.
                return selectRepeatMode(Playlist.RepeatMode.OFF) || super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_single:
                return selectRepeatMode(Playlist.RepeatMode.ONE_TRACK) || super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_all:
                return selectRepeatMode(Playlist.RepeatMode.ALL_TRACKS) || super.onOptionsItemSelected(menuItem);
            default:
                // Shuffle and Up go to the base class.
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private boolean selectRepeatMode(Playlist.RepeatMode repeatMode) {

        if (playlist == null) {
            return false;
        }
        setRepeatMode(repeatMode, null);
        return true;
    }

    /** "Listening to title (artist, album, year)" without the empty parts; web links add their URI. */
    private String buildNowPlayingText(final AudioItem trackItem) {

        String text = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                StringBuilder details = new StringBuilder();
                // Example: artist "A", an empty album and year "1999" give the title "T (A,
                // 1999)"; with all three empty, the text is just "T".
                for (String part : new String[]{trackItem.artist, trackItem.album, trackItem.year}) {
                    if (part != null && part.length() > 0) {
                        details.append(details.length() > 0 ? ", " : "").append(part);
                    }
                }
                text = details.length() > 0 ? trackItem.title + " (" + details + ")" : trackItem.title;
                if (trackItem.isWebLink()) {
                    text = text + " " + trackItem.uri;
                }
            } else if (trackItem.uri != null) {
                text = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device with a phone radio, matching the check
            // in setAsSound.
            if (hasCellularPhone()) {
                // Each entry's group is the action and its item id is the row position;
                // onContextItemSelected reads them back in that order.
                menu.add(REQ_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(REQ_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(REQ_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The group is the action, the item id the track index.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case REQ_SET_RINGTONE:
            case REQ_SET_NOTIFICATION:
            case REQ_SET_ALARM:
                // Before API 23, canWriteSettings is true, so the request goes straight to the
                // storage permission.
                if (canWriteSettings()) {
                    requestFileSavePermission(item.getGroupId(), trackIndex);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), trackIndex);
                }
                break;
            case GROUP_SHARE:
                shareTrack(trackIndex);
                break;
            case PlaylistAdapter.GROUP_TRACK_INFO:
                if (playlist != null && playlist.getItem(trackIndex) != null) {
                    // The item is stored first, and dialog 3's onPrepareDialog then picks a loader
                    // for it.
                    pendingTrackItem = playlist.getItem(trackIndex);
                    showDialog(DIALOG_GETTING_INFO);
                }
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                downloadTrack(trackIndex, true);
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD:
                downloadTrack(trackIndex, false);
                break;
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                // Only the bound cache service cancels: no intent does.
                if (cacheService != null && playlist != null && playlist.getItem(trackIndex) != null) {
                    cacheService.cancelDownload(playlist.getItem(trackIndex).uri);
                }
                break;
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_PLAY_CURRENT:
                playTrack(trackIndex);
                Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
                break;
            case PlaylistAdapter.GROUP_PAUSE:
                // Pause, stop and restart act on the service only when its list is this one and
                // the row is the current track.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case PlaylistAdapter.GROUP_RESTART:
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setContinuePlayback(false);
                    // The service is reset and the row's saved position in the cache is set to 0,
                    // so the track starts again from the beginning.
                    audioService.reset();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                    }
                    notifyPlaylistChanged();
                } else if (cacheService != null && playlist != null) {
                    // Another row only has its saved position zeroed.
                    cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                    notifyPlaylistChanged();
                }
                break;
            case PlaylistAdapter.GROUP_DELETE:
                if (playlist != null && playlist.getItem(trackIndex) != null) {
                    // The bound cache service deletes the file directly; otherwise the DELETE
                    // intent carries the URI.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(playlist.getItem(trackIndex).uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI",
                                playlist.getItem(trackIndex).uri);
                        startService(cacheIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void shareTrack(final int trackIndex) {

        // Missing list or item shows its own toast; otherwise the track's listening_to text is
        // shared as plain text.
        int errorMessageId;
        if (playlist == null) {
            errorMessageId = R.string.error_no_playlist;
        } else if (playlist.getItem(trackIndex) == null) {
            errorMessageId = R.string.error_could_not_get_selected_item;
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText(playlist.getItem(trackIndex)));
            startActivity(shareIntent);
            return;
        }
        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the cache service to download a remote file: the bound one directly, else through an
     * intent. With autoplay it plays the track once the download is done, reloading this list
     * through its manager if this screen is gone.
     */
    private void downloadTrack(final int trackIndex, final boolean autoplay) {

        AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
        // Local tracks and live streams have nothing to download, so they are skipped silently.
        if (trackItem == null || !trackItem.isRemote() || trackItem.type.isLiveStream()) {
            return;
        }
        Intent cacheIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
        cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", trackItem.uri);
        cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", autoplay);
        PendingIntent pendingIntent = null;
        if (autoplay) {
            // The action string is written out rather than taken from the service, because
            // audioService may be null here.
            Intent playIntent = new Intent("com.mivorio.dev375438.app350786.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
            // The list id and the manager's action prefix are sent along with the play intent,
            // together with the load intent below.
            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio40873_PlaylistManager.getActionPrefix());
            if (trackItem.title != null && !trackItem.title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TITLE", trackItem.title);
            }
            // Each PendingIntent gets its own request code, so the two are not merged.
            Intent loadIntent = Audio40873_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
            pendingIntent = PendingIntent.getService(this, NotificationIds.next(), playIntent, 0);
            if (pendingIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return;
            }
            cacheIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", pendingIntent);
            Analytics.trackEvent(EVENT_ACTIVITY, EVENT_ACTION, EVENT_LABEL);
        }
        // The bound service receives the PendingIntent directly; cacheIntent is sent only when no
        // service is bound.
        if (cacheService != null) {
            cacheService.requestDownload(trackItem.uri, false, autoplay, pendingIntent);
        } else {
            startService(cacheIntent);
        }
    }

    private boolean canWriteSettings() {

        // Before Android M there is no write-settings grant to check, so the result is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** The write-settings screen comes first; its result goes on to the storage permission. */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent askWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app; the result returns in
                    // onActivityResult under REQ_WRITE_SETTINGS.
                    askWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev375438.app350786"));
                    startActivityForResult(askWriteSettingsIntent, REQ_WRITE_SETTINGS);
                } else {
                    clearPendingPermission();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {

                clearPendingPermission();
            }
        });
    }

    private void requestFileSavePermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        // There are three paths. If the permission is already granted, the sound is set at once
        // and the pending request is cleared. If a rationale is due, a confirm dialog comes first.
        // Otherwise the system dialog is asked directly. The last two end in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setAsSound(trackIndex, getRingtoneType(requestCode));
            clearPendingPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The stored pending group id becomes the request code, so
                        // onRequestPermissionsResult maps it back to a ringtone type.
                        ActivityCompat.requestPermissions(Audio40873.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                    } else {
                        clearPendingPermission();
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {

                    clearPendingPermission();
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private void clearPendingPermission() {

        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    private void showConfirmDialog(String msg,
                                   final DialogInterface.OnClickListener onYesClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {

        // The same listener receives both buttons; callers act only on BUTTON_POSITIVE and clear
        // the pending request for any other button.
        new android.support.v7.app.c.a_2(this)
                .b(msg)
                .a(onYesClickListener)
                .b(onYesClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == REQ_WRITE_SETTINGS) {
            // The settings screen's result code is not read; the grant is checked again instead. A
            // granted request with a pending row moves on to the storage permission, and a refused
            // one drops the pending row.
            if (!canWriteSettings()) {
                clearPendingPermission();
            } else if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1) {
                requestFileSavePermission(pendingPermissionRequest, pendingPermissionTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case REQ_SET_RINGTONE:
            case REQ_SET_NOTIFICATION:
            case REQ_SET_ALARM:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, getRingtoneType(requestCode));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including results for other request
        // codes.
        clearPendingPermission();
    }

    private static int getRingtoneType(final int requestCode) {

        // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, and any other code to TYPE_ALARM.
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                return RingtoneManager.TYPE_RINGTONE;
            case REQ_SET_NOTIFICATION:
                return RingtoneManager.TYPE_NOTIFICATION;
            default:
                return RingtoneManager.TYPE_ALARM;
        }
    }

    private void setAsSound(final int trackIndex, final int ringtoneType) {

        // The checks run in order: external storage must be mounted, a list must exist, the item
        // must exist and not be a live stream, and a ringtone needs a phone radio. Only then is
        // SetRingtoneService started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM", trackItem);
            // The list's folder goes along with the item so the service can find the file's path.
            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private String getSoundTypeName(final int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                return getString(R.string.alarm_sound);
        }
    }

    private boolean hasCellularPhone() {

        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone, so the ringtone entry is still offered.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        // The Activity calls onCreateDialog only the first time an id is shown and keeps the
        // dialog until removeDialog. onPrepareDialog runs on every show, so that is where content
        // and lookups belong.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog becomes its parent.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a_2(this)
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        // Cancelling the spinner cancels the loader, clears the pending lookup and
                        // removes dialog 3, so the next lookup builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            purgeTrackInfo();
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title is shown as track_has_no_title, so the title row
                    // never appears blank.
                    titleView.setText(infoTitle == null || infoTitle.length() == 0
                            ? getString(R.string.track_has_no_title) : infoTitle);
                    setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                    setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                    // This screen's info has a genre in place of a year.
                    setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                    setTrackInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
                    // The comment (the stream's status) goes in the stream section.
                    setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                            infoComment);
                    setTrackInfoSection(R.id.description_heading, R.id.description_line,
                            R.id.description_text, infoDescription);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // After layout, when the height is known.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {

                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            case DIALOG_GETTING_INFO:
                // A null item posts an error toast. A live stream gets a remote status lookup. An
                // asset is read from an opened file descriptor. Any other item is read from its
                // URI by NetworkTrackInfoLoader.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem == null) {
                    handler.post(new Audio40873TrackInfoErrorToast(this));
                } else if (trackItem.type.isLiveStream()) {
                    // A stream whose status could not be read before is not asked again.
                    if (trackItem.uri != null && !trackItem.uri.equals(lastFailedStreamUri)) {
                        RemoteTrackInfoLoader remoteLoader
                                = new RemoteTrackInfoLoader(new Audio40873TrackDownloadCallback(this, trackItem));
                        trackInfoTask = remoteLoader;
                        remoteLoader.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    Audio40873TrackInfoCallback callback = new Audio40873TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(callback);
                        trackInfoTask = assetLoader;
                        String assetFilePath = trackItem.uri;
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; with no
                        // folder, the uri is opened as it is.
                        if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                            assetFilePath = playlist.folder + "/" + assetFilePath;
                        }
                        try {
                            assetLoader.execute(getAssets().openFd(assetFilePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            purgeTrackInfo();
                            // When the asset can't be opened, the pending lookup is cleared and a
                            // fallback is posted instead of starting a loader.
                            handler.post(new Audio40873TrackInfoFallback(this, trackItem));
                        }
                    } else {
                        NetworkTrackInfoLoader networkLoader = new NetworkTrackInfoLoader(callback);
                        trackInfoTask = networkLoader;
                        networkLoader.execute(trackItem.uri);
                    }
                }
                break;
        }
    }

    /** Shows a section of dialog 2 with its text, or hides its heading, rule and text when empty. */
    private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {

        // An empty or null text hides the heading, the rule and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** The result of a stream lookup: the title with the stream's song, and its status as comment. */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {

        purgeTrackInfo();
        // Posted: this may run inside onPrepareDialog of dialog 3, which it removes.
        handler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(DIALOG_GETTING_INFO);
                String title = trackItem.title;
                String comment = "";
                // A null or empty result keeps the item's own title and leaves the comment empty.
                // Example: title "Radio" with stream title "Song" becomes "Radio", two line
                // breaks, then "Song".
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (trackInfo.getTitle().length() > 0) {
                        title = trackItem.title + newline + newline + trackInfo.getTitle();
                    }
                    // A non-zero status reads as online, zero as offline; listener counts and
                    // bitrate follow, one per line.
                    comment = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                infoTitle = title;
                // Album, artist and genre are set to empty so their sections are hidden; the
                // description comes from the item.
                infoAlbum = "";
                infoArtist = "";
                infoGenre = "";
                infoComment = comment;
                infoDescription = trackItem.description;
                updateTrackInfoText();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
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

    /** Dialog 2's view is filled by onPrepareDialog, so there is nothing to prepare here. */
    void setTrackInfoView() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // SetRingtoneService shows its own result.
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Broadcasts about another list are ignored, so this screen's rows and status don't
            // show another screen's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED".equals(action)) {
                notifyPlaylistChanged();
            } else if ("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 and drives both the seek bar and the formatted
                // current time.
                int position = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.SEEK_POSITION", 0);
                ((SeekBar) findViewById(R.id.seek_bar)).setProgress(position);
                ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev375438.app350786.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // A loaded list is adopted and then saved back through the manager.
            if (Audio40873_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)) {
                Playlist loadedPlaylist = Audio40873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    adoptPlaylist(loadedPlaylist);
                    savePlaylist();
                }
            } else if (Audio40873_PlaylistManager.ACTION_NOT_LOADED.equals(action)) {
                // A missing or stale saved list leads to building one from the resource arrays.
                expandPlaylist();
            } else if (Audio40873_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                Playlist expandedPlaylist = Audio40873_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    adoptPlaylist(expandedPlaylist);
                }
                hideRefreshAction();
            } else if (Audio40873_PlaylistManager.ACTION_ERROR.equals(action)) {
                String status = intent.getStringExtra(Audio40873_PlaylistManager.EXTRA_STATUS);
                // Only an expansion error stops the spinner. valueOf throws
                // IllegalArgumentException for a status string that is not a PlaylistStatus
                // constant.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshAction();
                }
            }
        }
    }
}
