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

/**
 * The activity is its own track click listener, context menu creator and button click listener;
 * refreshPlaylistView passes this three times to the PlaylistAdapter, and onClick dispatches on
 * view ids such as R.id.play.
 */
public class Audio40870 extends MivorioActivity implements
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator,
		View.OnClickListener {
	/////////////////////////////////////////////////////////////////////////////
	// region Constants
	/////////////////////////////////////////////////////////////////////////////

	private static boolean debugEnabled = true;
	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether the parent can be
	 * reached, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** No track currently selected
	 */
	private final static int NO_TRACK								= -1;

	/**
	 * Ids of the managed dialogs: showDialog(DLG_PROGRESS) starts a track info lookup in
	 * onPrepareDialog, and the lookup's result opens DLG_TRACK_INFO through showTrackInfo.
	 */
	final static int DLG_TRACK_INFO = 2;
	final static int DLG_PROGRESS 	= 3;
	/////////////////////////////////////////////////////////////////////////////
	// endregion Constants
	/////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	// region Global variables
	/////////////////////////////////////////////////////////////////////////////
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 marks the colour as not yet known; onCreate replaces it with the accent colour only while
	 * it is still -1, and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/** The activity is being re-created, so don't stop the player.
	 */
	private boolean retainingInstance;
	/** The playlist, if any.
	 *  If there isn't one yet, the playlist manager is either loading or
	 *  expanding one, and its broadcast receiver assigns it when done.
	 */
	private Playlist playlist;
	/** The service that is playing the audio tracks.
	 *  It may or may not be bound yet. See serviceBound.
	 */
	private AudioService audioService;
	/** Are we bound to the audio playback service?
	 */
	private boolean serviceBound = false;
	/** Have we already requested a bind?
	 */
	private boolean serviceStartRequested = false;
	/** Track to start playing as soon as possible, or NO_TRACK.
	 */
	private int autoPlayTrack = NO_TRACK;
	/** Start playback of the first track as soon as we have a playlist.
	 */
	private boolean startPlaybackPending;

	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * Carry the menu group (1 ringtone, 2 notification, 3 alarm) and the track index across the
	 * permission dialogs, the write-settings screen and the permission result; -1 in either means
	 * nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/** Which playback mode to use
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/** The toast object used for status messages, reused between messages.
	 */
	private Toast statusToast = null;

	/**
	 * Each receiver is null while unregistered; onStart registers only a null one and onStop
	 * unregisters and nulls it, so a receiver is never registered twice with the
	 * LocalBroadcastManager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheApi cacheApi;
	/**
	 * Cancelled and dropped in onStop, so a running CacheSyncTask stops checking items once the
	 * activity is no longer visible.
	 */
	private CacheSyncTask cacheTask;

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region UI management
	/////////////////////////////////////////////////////////////////////////////

	/** Should we show the ringtone menu item?
	 */
	private boolean ringtoneMenuEnabled = true;

	/** Should we show the notification menu item?
	 */
	private boolean notificationMenuEnabled = true;

	/** Should we show the alarm menu item?
	 */
	private boolean alarmMenuEnabled = true;

	/** Should we show the share menu item?
	 */
	private boolean shareMenuEnabled = true;

	/** Should we show the share action in the options menu?
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Blink state of the time display
	 */
	private boolean timeBlinkOn 		= false;

	/**
	 * Each run applies timeBlinkOn and then flips it, so successive runs alternate the current
	 * time view between invisible and visible, starting with invisible because timeBlinkOn starts
	 * false.
	 */
	private BlinkTask blinkTimer = new BlinkTask( new Runnable() {
		@Override
		public void run() {
			// currentTimeView is only filled lazily by setCurrentTime, so before the first time
			// update there is nothing to blink.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then re-posts itself on the
	 * seek bar one second later while the service reports playing; the loop ends by itself at the
	 * first run after playback stops and has to be posted again to restart.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position; the label then reads
					// 0:00 rather than a formatted -1.
					if ( position != -1 )  {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Re-posted only while playing, so a paused or stopped player leaves the last
					// position on screen.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up on first use and caches it; onStop does not clear this one, and a layout
	 * without R.id.time_current simply makes the call do nothing.
	 */
	private void setCurrentTime(String time ) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region ServiceConnection
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Defines callbacks for audio service binding, passed to bindService()
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; get() may yield null, which
			// the check on audioService below covers before any use.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Check whether we have to start any playback
			if ( playlist != null && audioService != null) {
				// A service with no playlist or an empty one takes ours, with continue-playback
				// switched off and player type 1, the same type the bind intent carries.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					// No playlist assigned - assign ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setContinuePlayback( false);
				} else {
					// If the service is playing our playlist, use its instance in place of ours
					if ( playlist.isSameAs( servicePlaylist ) ) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setContinuePlayback( false );
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}

				// A track from the launching intent wins over startPlaybackPending, and both are
				// cleared so the play starts only once. If the playlist has not arrived yet this
				// block is skipped, and refreshPlaylistView may start the pending track when it
				// does.
				if ( autoPlayTrack > NO_TRACK ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = NO_TRACK;
					startPlaybackPending = false;
				} else if ( startPlaybackPending ) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference, which onDestroy
			// nulls.
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for audio cache service binding
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On every connect the cache service is given switchToFile and then mergeAndDelete with the
	 * activity-specific file name, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio40870_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache API is dropped with the connection; cacheService keeps its reference, and
			// the checks elsewhere test cacheService rather than cacheBound.
			cacheApi = null;
		}
	};

	/////////////////////////////////////////////////////////////////////////////
	// endregion ServiceConnection
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region Lifecycle
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set from the saved state and forced true when a lookup was pending; it then selects a
		// max age of 0 for the playlist load instead of a day.
		boolean restoringTrackInfo;
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio40870_activity_title);

		// Construct the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( themeColor == -1 )
			themeColor = AppInfo.getAccentColor(this);

		// Check if we are restoring state
		if ( savedInstanceState != null ) {
			// Every key read here is written by onSaveInstanceState, so a key renamed in one place
			// must be renamed in the other; a missing boolean reads as false and a missing string
			// as null.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

			// An info lookup that was still running is restarted after re-creation.
			// restoringTrackInfo forces a max age of 0 in the playlist load below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was running at save time; it is kept for
			// onPrepareDialog(DLG_PROGRESS), which restarts the lookup from trackInfoItem.
			if ( trackInfoItem != null )
				restoringTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");

			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackArtist = savedInstanceState.getString("TrackInfoArtist");

			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to the top when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Re-applied at once, so the track title view shows the last status message again
			// after re-creation.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
				setStatusText(statusText);

			// These flags restore the refresh menu's state; onCreateOptionsMenu reads
			// refreshNeeded and progressWhenReady when the menu is built again.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Check if the activity has been launched to play straight away
		Intent invokingIntent = getIntent();
		// The auto-play extra is read only on a fresh start, never on re-creation, so a rotation
		// does not start the same track again; an absent extra gives NO_TRACK.
		if ( invokingIntent != null && savedInstanceState == null ) {
			autoPlayTrack = invokingIntent.getIntExtra("AutoPlayTrack", NO_TRACK );

			invokingIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// When the manager is idle, the activity decides here whether to load a saved playlist or
		// build one; when it is busy, the playlist is left to PlaylistManagerReceiver and only the
		// refresh state is set.
		if ( ! Audio40870_PlaylistManager.isLoadingOrExpanding(this)) {

			// Determine whether the playlist needs expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio40870_track_types, R.array.Audio40870_track_files);

			// An expandable playlist keeps the refresh menu item and is loaded from the saved
			// file; the manager replies with PLAYLIST_LOADED or, for a missing or too old file,
			// PLAYLIST_NOT_LOADED, on which the receiver calls expandPlaylist.
			if ( playlistExpandable ) {
				// Restore the last saved playlist, refreshing it if it is more than a day old
				refreshNeeded = true;
				// A saved playlist older than a day is reported NOT_LOADED and is re-expanded. A max
				// age of 0 is passed when track info is showing, so that case is left to the
				// manager's handling of a zero age.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build up the playlist - and adapter - immediately
				Playlist.PlaylistBuilder playlistBuilder	= new Playlist.PlaylistBuilder( this );
				// Name and id match those set in expandPlaylist, so a built and an expanded
				// playlist carry the same identity.
				playlistBuilder.name = "Audio40870/playlist_2";
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio40870_track_files,
						R.array.Audio40870_track_titles,
						R.array.Audio40870_track_descriptions,
						R.array.Audio40870_track_types);
				playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				// The service may not be bound yet; in that case onServiceConnected later compares
				// this playlist with the service's and starts any auto-play track.
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Loading or expanding is in progress
			if ( savedInstanceState == null ) {
				// On a fresh start during a running load the expandable flag is recomputed, while
				// re-creation keeps the restored value; the refresh menu item is wanted exactly
				// when the playlist is expandable.
				playlistExpandable	= Playlist.isExpandable(this, R.array.Audio40870_track_types, R.array.Audio40870_track_files);
				refreshNeeded		= playlistExpandable;
			}
			// If we're currently expanding, show the progress indicator
			if ( Audio40870_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad
		AdHelper.loadAd( this, (LinearLayout)findViewById(R.id.contentAdLayout) );

		// Remember the rotation so that onPause can tell a rotation from leaving the activity
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Compared by onPause with the rotation at pause time; if no display is returned the value
		// stays -1, which no real rotation equals.
		if (display != null) {
			rotationAtCreate = display.getRotation();
		}
	}

	/** The device rotation when the activity was created.
	 */
	private int rotationAtCreate = -1;

	@Override
	public void onStart ()
	{
		super.onStart();
		// Looked up on every start because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seek_bar);

		// Read on every start, so a changed preference takes effect when the activity returns.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// serviceStartRequested covers the gap between bindService and onServiceConnected, so a
		// second onStart inside that gap does not bind twice.
		if ( !serviceBound && !serviceStartRequested ) {
			serviceStartRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.soundboard.action.START", null, this, AudioService.class);
			// Player type 1 is the value this activity also assigns to audioService.playerType
			// everywhere it hands the service a playlist.
			serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a flag; the unconditional unbind in onStop balances it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if ( audioServiceReceiver == null ) {
			// The filter lists the five service actions AudioServiceReceiver tests; an action
			// added there has to be added here as well, or it is never delivered.
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED");
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.broadcast.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter );
			}
		}

		// Register to receive a message when the Set Ringtone service has completed
		if ( setRingtoneReceiver == null ) {
			// Registered for the ringtone service's success and error actions.
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.SetRingtoneService.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter );
			}
		}
		if ( playlistManagerReceiver == null ) {
			// Every action PlaylistManagerReceiver compares is listed here with the same string.
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			serviceFilter.addAction( "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter );
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist can go stale: a manager left in EXPANDED state is expanded
		// again, and a SAVED one is reloaded with a one-day max age, which again falls back to
		// expanding when the file is older.
		if ( playlistExpandable ) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio40870_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Playback stops when the activity pauses with the rotation it was created with; a pause
		// during a rotation sees a different rotation and lets the service play on. For example,
		// created at ROTATION_0 and paused at ROTATION_90 leaves playback running.
		if ( audioService != null &&  audioService.isPlaying() ) {
			// Don't stop the player if the activity is only being rotated
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (rotationAtCreate == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		// Saved on every pause, so restoreListPosition can scroll back to this row later.
		saveListPosition();

		// Cleared here because onRetainCustomNonConfigurationInstance is only called after onStop
		// on the way to a re-creation, so a true value in onDestroy marks a re-creation and
		// nothing else.
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it's dynamic
		if (playlistExpandable
				&& !Audio40870_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel the cache updater task
		if ( cacheTask != null ) {
			// cancel(true) also interrupts the background thread when the task is running.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the playback service, if a bind was requested
		if ( serviceStartRequested ) {
			// Both flags are reset, so the next onStart binds again.
			unbindService( playbackServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Balances the unconditional bind in onStart.
		unbindService(cacheServiceConnection);

		// Release the broadcast receivers
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Release our Views, they are looked up again when needed
		trackTitleView	= null;
		// The title view and seek bar are dropped here and found again by setStatusText and
		// onStart.
		seekBar			= null;

		// Also clears progressWhenReady, so a refresh animation requested before stopping is not
		// replayed by the next onCreateOptionsMenu.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Stop playback unless the activity is only being re-created
		if ( audioService != null && !retainingInstance && audioService.isPlaying() ) {
			// Playback stops when the activity goes for good; retainingInstance is true only
			// during a re-creation.
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if ( trackInfoTask != null ) {
			// The running lookup is cancelled and its pending item dropped before the activity
			// goes.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is pending; onCreate treats its presence as a lookup to
		// restart.
		if ( trackInfoItem != null )
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastFailedStreamUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it shows; otherwise nothing
		// is stored and onCreate reads 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate to onDestroy that we're being recreated, so don't stop the player
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home or a similar user action stops playback, unless a re-creation is in
		// progress.
		if ( audioService != null && !retainingInstance && audioService.isPlaying() ) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if ( menuItem != null ) {
			SubMenu repeatSubMenu = menuItem.getSubMenu();
			if ( repeatSubMenu != null ) {
				// The checked submenu item follows getRepeatMode, which prefers the stored
				// preference; OFF and any unlisted mode check repeat_mode_off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ALL_TRACKS:	checkedId = R.id.repeat_mode_all;		break;
					case ONE_TRACK:		checkedId = R.id.repeat_mode_single;	break;
					default:										break;
				}
				menuItem = repeatSubMenu.findItem( checkedId );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// With the share action enabled, the item is always shown in the toolbar with the share
		// icon; otherwise it is removed from the menu.
		if ( shareActionEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when the refresh item stays in the menu, and
		// progressWhenReady replays an animation that startRefreshAnimation requested before the
		// menu existed.
		if ( refreshNeeded ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch ( item.getItemId() ) {
			// There is no jump to the current track here; the item always answers with a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the refreshed list can return to the same
				// row.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Soundboard", "Refresh", "Audio40870");
				handled = true;
				break;
			// The repeat items are handled only with a playlist; without one they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				} else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				} else
					handled = false;
				break;
			// The share text comes from the active service's now-playing text plus the current
			// item's uri when it is a web link, else from the playlist's current item through
			// buildTrackLabel; an empty result becomes the listening_to text with the app name.
			// For example, now-playing "Song A" on a web link item gives the listening_to text for
			// "Song A", a space and the item's uri.
			case R.id.share: {
				String text = "";
				if ( audioService != null && audioService.isActive() ) {
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)) ) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isWebLink() ) {
						if ( text.length() > 0 )
							text = text + " ";
						text = text + currentItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != NO_TRACK ) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String message = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			// Sends the stop action only when the service is bound, but reports the item handled
			// either way.
			case R.id.stop:
				if ( audioService != null )
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items not handled above go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout)findViewById(R.id.contentAdLayout) );
	}

	/** Handle the activity results returned by child activities
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
		// permission is now granted, the pending choice goes on to the storage permission step,
		// otherwise it is dropped.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingItemPosition != -1 ) {
					requestRingtoneWithPermission( pendingRequestCode, pendingItemPosition );
				}
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the menu groups passed through requestPermissions; a granted result
		// sets the pending track as ringtone, notification or alarm sound, and every path ends by
		// clearing the pending state.
		switch ( requestCode ) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_ALARM );
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Soundboard"; }

	/** Create the layout for this activity
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
			// views; the click and cancel listeners attached here clear showingTrackInfo, so a
			// dismissed dialog no longer counts as showing when state is saved.
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a_2(this)
						.a()
						.a( trackInfoView )
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			case DLG_PROGRESS: {
				ProgressDialog progressDialog;
				// An indeterminate spinner; cancelling it stops a running lookup and removes the
				// dialog, which the next showDialog then builds from scratch.
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString( R.string.getting_track_info ));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( DLG_PROGRESS );
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/** @param id		The dialog id.
	 *  @param dialog	The dialog to be prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DLG_TRACK_INFO:
				// Filled only while showingTrackInfo is set; each section's heading, divider line
				// and text are hidden together when its field is null or empty, and a missing
				// title falls back to track_has_no_title.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView textView;
					View lineView;
					View headingView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( textView != null )
						textView.setText( trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString( R.string.track_has_no_title ) );
					lineView = trackInfoView.findViewById( R.id.artist_line );
					headingView = trackInfoView.findViewById( R.id.artist_heading );
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( trackArtist != null && trackArtist.length() > 0 ) {
						if ( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if ( lineView != null )
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( headingView != null )
							headingView.setVisibility( View.GONE );
						if ( lineView != null )
							lineView.setVisibility(View.GONE);
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					lineView = trackInfoView.findViewById( R.id.album_line );
					headingView = trackInfoView.findViewById( R.id.album_heading );
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( trackAlbum != null && trackAlbum.length() > 0 ) {
						if ( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if ( lineView != null )
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( headingView != null )
							headingView.setVisibility( View.GONE );
						if ( lineView != null )
							lineView.setVisibility(View.GONE);
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					lineView = trackInfoView.findViewById( R.id.year_line );
					headingView = trackInfoView.findViewById( R.id.year_heading );
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( trackYear != null && trackYear.length() > 0 ) {
						if ( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if ( lineView != null )
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( headingView != null )
							headingView.setVisibility( View.GONE );
						if ( lineView != null )
							lineView.setVisibility(View.GONE);
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
						if ( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if ( lineView != null )
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( headingView != null )
							headingView.setVisibility( View.GONE );
						if ( lineView != null )
							lineView.setVisibility(View.GONE);
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					lineView = trackInfoView.findViewById( R.id.description_line );
					headingView = trackInfoView.findViewById( R.id.description_heading );
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( trackDescription != null && trackDescription.length() > 0 ) {
						if ( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if ( lineView != null )
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility( View.VISIBLE );
							// The scroll is posted so it runs after the dialog has laid out its
							// text; trackInfoScrollY is 0 for a fresh result and the saved offset
							// after re-creation, and only the description branch restores it.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if ( headingView != null )
							headingView.setVisibility( View.GONE );
						if ( lineView != null )
							lineView.setVisibility(View.GONE);
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;
			case DLG_PROGRESS: {
				// Starts the lookup matching the item: a live stream goes to
				// RemoteTrackInfoLoader, an asset to AssetTrackInfoLoader and anything else to
				// NetworkTrackInfoLoader. Each started loader is kept in trackInfoTask, so the
				// cancel listener and onDestroy can stop it.
				final AudioItem item = trackInfoItem;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						// When the uri equals lastFailedStreamUri the network is skipped, and the
						// dialog shows only the item's own title and description.
						if ( isNotLastFailedStream( item.uri ) ) {
							trackInfoItem = item;

							RemoteTrackInfoLoader remoteLoader =
									new RemoteTrackInfoLoader(new Audio40870TrackDownloadCallback(this, item));
							trackInfoTask = remoteLoader;

							remoteLoader.execute(item.uri);
							return;
						} else {
							// This link has failed before, so only show what we already know
							showTrackInfo(item, TrackInfo.empty());
							return;
						}
					} else {
						trackInfoItem = item;

						// Set up the loader
						TrackInfoCallback callback = new Audio40870TrackInfoCallback(this, item);

						// Local file. Read the info from the asset.
						if ( item.isAsset() ) {
							AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(callback);
							trackInfoTask = assetLoader;

							try {
								// The asset path is relative to the playlist folder when there is
								// one; for folder "sounds" and uri "a.mp3", "sounds/a.mp3" is
								// opened.
								String assetPath = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if ( assetFolder != null && ! "".equals( assetFolder ) )
									assetPath = assetFolder + "/" + assetPath;

								assetLoader.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								// On an open failure the empty info is posted rather than shown
								// inline. This method runs inside dialog preparation, and
								// the fallback itself removes this same dialog.
								if (handler != null) {
									handler.post(new Audio40870TrackInfoFallback(this, item));
								}
							}
						} else {
							NetworkTrackInfoLoader networkLoader = new NetworkTrackInfoLoader(callback);
							trackInfoTask = networkLoader;
							networkLoader.execute(item.uri);
						}
						return;
					}
				}
				// Reached only when no item is pending; an error toast is posted instead of a
				// lookup.
				if (handler != null) {
					handler.post(new Audio40870TrackInfoErrorToast(this));
				}
				break;
			}
		}
	}

	/**
	 * Inflated by onCreateDialog(DLG_TRACK_INFO) and read by onPrepareDialog and
	 * onSaveInstanceState; null until that dialog is first created.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The texts shown in the info dialog, filled by showTrackInfo and saved across re-creation; a
	 * null or empty value hides the matching section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose lookup is pending; set from the context menu and cleared by showTrackInfo, a
	 * cancel, an open failure or onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running loader, or null; the progress dialog's cancel listener tests it before
	 * cancelling.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * The live stream uri whose lookup is taken as failed, saved under the LastBad7Html key;
	 * declared volatile, so a write from any thread is seen by the next read in
	 * isNotLastFailedStream.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * True while the info dialog counts as shown; onPrepareDialog fills the dialog only when it is
	 * set, and it is saved across re-creation.
	 */
	boolean showingTrackInfo;

	/**
	 * Set from Playlist.isExpandable in onCreate or restored from state; it decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/////////////////////////////////////////////////////////////////////////////
	// endregion Lifecycle
	/////////////////////////////////////////////////////////////////////////////

	private boolean isNotLastFailedStream( String uri ) {
		// A uri equal to lastFailedStreamUri is one whose info lookup is known to fail, so the dialog
		// skips the network. A null uri also counts as not new.
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * Created on the thread that constructs the activity, so the runnables posted to it run on the
	 * main thread.
	 */
	private final Handler handler = new Handler();

	/////////////////////////////////////////////////////////////////////////////
	// region Broadcast receivers
	/////////////////////////////////////////////////////////////////////////////

	private String statusText;

	/**
	 * Updates the list, seek bar and status text from the service's broadcasts, and ignores every
	 * one of them unless the service is playing the same playlist this activity shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action being broadcasted.
			final String action = intent.getAction();

			// Is the broadcast for the list we're showing?
			if ( !isPlayingCurrentPlaylist() )
				return;

			if ("com.mivorio.dev375438.app350786.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev375438.app350786.extra.STATE");
				intent.getIntExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 0);

				// On any state change the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev375438.app350786.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, and the label is formatted from the same
				// value.
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.mivorio.dev375438.app350786.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev375438.app350786.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev375438.app350786.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev375438.app350786.broadcast.ERROR".equals(action)) {
				// A null message leaves the status text as it was.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE");

				// Tell the user about the error.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev375438.app350786.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Adopts the manager's playlist when it reports loaded or expanded, expands when nothing
	 * usable was loaded, and ends the refresh animation when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Get action being broadcasted.
			final String action = intent.getAction();

			if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Decided before the playlist field is replaced. isSameAs must compare
				// against the old playlist, not the one just loaded.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Cache the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The modes were read before the swap because getShuffleMode falls back to the
				// current playlist's mode; the new playlist takes them over.
				Playlist newPlaylist = Audio40870_PlaylistManager.getPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Called after the field is replaced, so inside syncWithService the field and
					// newPlaylist are the same object.
					syncWithService(playlist);

					refreshPlaylistView();

					// The loaded playlist is written back through the manager; savePlaylist hands
					// it the current field.
					savePlaylist();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No playlist, or it is too old. Expand it.
				expandPlaylist();
			} else if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same handling as a load, except that the playlist is not saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh
				// animation is stopped.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Cache the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio40870_PlaylistManager.getPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshPlaylistView();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stopped even when the manager had no playlist to hand over.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Nothing to do
			} else if ( "com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra( "com.mivorio.dev375438.app350786.PlaylistManager.extra.STATUS" );
				if ( statusName != null ) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING acts, ending the refresh
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status ) {
						case ERROR_EXPANDING: stopRefreshAnimation();	break;
						default:										break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track
	 * if the service is playing the same playlist.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// With a bound service: if the service holds a playlist that is neither equal to the field
		// nor the same playlist as newPlaylist, the method returns and leaves the service alone.
		// Otherwise the new playlist's current index is aligned with the service, its state
		// copied, and it is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// equals compares with the field, which the receivers have already set to
				// newPlaylist, so this branch runs whenever the service's playlist is not equal to
				// it.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Choose the track to be highlighted
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the service's current
					// item; otherwise that item is searched in the new playlist, first as an item
					// and then by uri. For example, index 3 pointing at another track while the
					// current item sits at 5 in the new playlist gives 5.
					if (index == NO_TRACK || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf(currentItem);
							if ( index == NO_TRACK )
								index = newPlaylist.indexOfUri( currentItem.uri );
						} else
							index = NO_TRACK;
					}
					// An item not found leaves NO_TRACK, which fails isValidIndex, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a playlist, also when the
				// index step was skipped.
				newPlaylist.playlistState = audioService.getPlaylistState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * statusText is kept for onSaveInstanceState; the message shows in the track title view, which
	 * is looked up again after onStop dropped it.
	 */
	private void setStatusText( String text ) {
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	private TextView trackTitleView;

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region PlaylistAdapter.TrackClickListener
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each added item uses the action as group id and the track position as item id, which
		// onContextItemSelected reads back; the ringtone item appears only on a device with
		// telephony.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			if ( item != null )
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ( ringtoneMenuEnabled && hasTelephony() )
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if ( notificationMenuEnabled )
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmMenuEnabled )
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if ( shareMenuEnabled )
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick( int position ) {
		// Negative positions carry no track and are ignored.
		if ( position < 0 )
			return;

		playTrack(position);

		// Analytics
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent( "Soundboard", "Play", "Audio40870");
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region View.OnClickListener
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {
		if ( view == null )
			return;

		int id = view.getId();
		// Hands the playlist to the service and asks it to play the playlist's current index, or
		// index 0 without a playlist; nothing happens while the service is unbound.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				// Play, resume or restart the current item.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
				startService( serviceIntent );

				// Analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Soundboard", "Play", "Audio40870");
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null )
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if ( id == R.id.stop ) {
			if ( audioService != null )
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if ( id == R.id.prev ) {
			// When the service plays this playlist, previous and next are forwarded to it;
			// otherwise only the playlist's marker moves and the list is redrawn, without starting
			// playback.
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()) );
			} else {
				// Move the marker up to the previous track
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService( new Intent(audioService.getNextAction(), null, this, audioService.getClass()) );
			} else {
				// Move the marker down to the next track
				if ( playlist != null ) {
					playlist.next( Playlist.TrackAdvance.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if ( id == R.id.indicator_shuffle ) {
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if ( id == R.id.indicator_repeat ) {
			// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, storing the mode and showing the matching toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					// Change to repeat current track
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( mode, getString(R.string.repeating_current_song) );
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( mode, getString(R.string.repeating_all_songs) );
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode( mode, getString(R.string.repeat_is_off) );
					break;
				default:
					break;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region RecyclerView support
	/////////////////////////////////////////////////////////////////////////////
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region Menu commands
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position that onCreateTrackMenu put there.
		int trackIndex = item.getItemId();
		// The context menu uses the track position as the item id and the action as the group id,
		// as set in onCreateTrackMenu. An id of -1 carries no track.
		if ( trackIndex != -1 ) {
			int groupId = item.getGroupId();
			// GROUP_TRACK_INFO is checked before the switch because it always consumes the event, even when
			// there is no playlist or no item.
			if ( groupId == PlaylistAdapter.GROUP_TRACK_INFO ) {
				// Track info
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DLG_PROGRESS);
					}
				}
				return true;
			}
			switch (groupId) {
				// Groups 1 to 3 run a two-step chain: without the write-settings permission the
				// settings screen comes first and onActivityResult resumes the chain; then
				// requestRingtoneWithPermission checks storage access before setAsSound.
				case 1:
					if ( ringtoneMenuEnabled ) {
						if ( canWriteSettings() ) {
							requestRingtoneWithPermission( 1, trackIndex );
						} else {
							requestWriteSettingsPermission( 1, trackIndex );
						}
					}
					break;
				case 2:
					if ( notificationMenuEnabled ) {
						if ( canWriteSettings() ) {
							requestRingtoneWithPermission( 2, trackIndex );
						} else {
							requestWriteSettingsPermission( 2, trackIndex );
						}
					}
					break;
				case 3:
					if ( alarmMenuEnabled ) {
						if ( canWriteSettings() ) {
							requestRingtoneWithPermission( 3, trackIndex );
						} else {
							requestWriteSettingsPermission( 3, trackIndex );
						}
					}
					break;
				// Shares buildTrackLabel's text for the chosen track; a missing playlist or item
				// gives an error toast and no share.
				case 4:
					if ( shareMenuEnabled ) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String message = buildTrackLabel(audioItem);

								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Builds a pending play intent for the chosen track and hands it over with the
				// download, directly to a bound cache service and through a DOWNLOAD start intent
				// otherwise.
				case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
					// Cache now and play when done
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only remote items that are not live streams can be cached; any other
						// item is ignored without a message.
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
							// Each PendingIntent gets its own request code from
							// NotificationIds.next(); extras do not tell PendingIntents apart, so
							// a shared code could match and reuse an earlier one.
							int requestCode = NotificationIds.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev375438.app350786.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYER_TYPE", 1);
							if ( currentPlaylist != null )
								playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_MANAGER_PREFIX", Audio40870_PlaylistManager.getActionPrefix());
							if ( title != null && !title.isEmpty() )
								playIntent.putExtra("com.mivorio.dev375438.app350786.extra.TITLE", title);
							// The play intent also carries a pending intent that loads the saved
							// playlist file through the manager, along with the manager's action
							// prefix.
							Intent loadIntent = Audio40870_PlaylistManager.createLoadIntent(this, "Audio40870_playlist.json");
							playIntent.putExtra("com.mivorio.dev375438.app350786.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if ( playPendingIntent != null ) {
								if ( cacheService != null ) {
									cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent( "Soundboard", "Play", "Audio40870");
							} else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Without a bound cache service the download goes through a DOWNLOAD start intent
				// with autoplay off; with one it is requested directly.
				case PlaylistAdapter.GROUP_DOWNLOAD:
					// Cache later
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
							if ( cacheService == null ) {
								Intent downloadIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev375438.app350786.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else
								cacheService.download(audioItem.uri);
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the choice does nothing.
				case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
					// Cancel a queued download
					if ( playlist != null && cacheService != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Both play groups start the chosen track and record the same analytics event as a
				// row click.
				case PlaylistAdapter.GROUP_PLAY:
				case PlaylistAdapter.GROUP_PLAY_CURRENT:
					playTrack( trackIndex );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent( "Soundboard", "Play", "Audio40870");
					break;
				// Acts only when the chosen track is the current one of the service's playlist,
				// which has to be the same playlist; continue-playback is switched off before the
				// pause is sent.
				case PlaylistAdapter.GROUP_PAUSE:
					// Pause the track if it is the current one
					if ( audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.playerType = 1;
						audioService.setContinuePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case PlaylistAdapter.GROUP_STOP:
					// Stop the track if it is the current one
					if ( audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.playerType = 1;
						audioService.setContinuePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the service's current track the player is reset and the stored progress set
				// to 0; for any other track only the stored progress is reset, which needs the
				// bound cache service. The list is redrawn only when something changed.
				case PlaylistAdapter.GROUP_RESTART:
					// Reset the track's play position
					if ( audioService != null && playlist != null ) {
						boolean changed = false;
						if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
							audioService.playerType = 1;
							audioService.setContinuePlayback(false);
							audioService.reset();
							if ( cacheService != null )
								cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
							changed = true;
						} else if ( cacheService != null ) {
							cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
							changed = true;
						}
						if ( changed ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy directly through a bound cache service, or through a
				// DELETE start intent otherwise.
				case PlaylistAdapter.GROUP_DELETE:
					// Delete the cached copy
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							if ( cacheService == null ) {
								Intent deleteIntent = new Intent("com.mivorio.dev375438.app350786.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev375438.app350786.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else
								cacheService.deleteCachedFile(audioItem.uri);
						}
					}
					break;
				// Unknown groups go to the superclass, while every handled group returns true.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		// It's a context menu with item ID of -1
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds title followed by the non-empty artist, album and year in brackets, appends the uri
	 * for a web link, and falls back to the uri when there is no title; the result is always
	 * wrapped in the listening_to text. For example, title "Song", artist "Band" and album "Live"
	 * give "Song (Band, Live)".
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String text = "";

		if ( audioItem != null ) {
			if ( audioItem.title != null && audioItem.title.length() > 0 ) {
				String artist		= audioItem.artist;
				String album		= audioItem.album;
				String year			= audioItem.year;
				boolean hasArtist	= artist != null && artist.length() > 0;
				boolean hasAlbum	= album != null && album.length() > 0;
				boolean hasYear		= year != null && year.length() > 0;

				// Start building our label
				text = audioItem.title;
				if ( hasArtist || hasAlbum || hasYear ) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if ( hasYear )
							text += ", " + year;
					} else if (hasAlbum) {
						text += album;
						if ( hasYear )
							text += ", " + year;
					} else if ( hasYear ) {
						text += year;
					}
					text += ")";
				}

				// Append the link, if the item has one
				if ( audioItem.isWebLink() ) {
					if ( text.length() > 0 )
						text += " ";
					text += audioItem.uri;
				}
			} else if ( audioItem.uri != null && audioItem.uri.length() > 0 ) {
				text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The playlist is handed to the manager through setPlaylist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.SAVE", null, this, Audio40870_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40870_playlist.json");
		Audio40870_PlaylistManager.setPlaylist( playlist );
		startService(serviceIntent);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Runs on the main thread, from the loader's onPostExecute or from onPrepareDialog. The
		// task is cleared at once, so a cancel from the progress dialog sees no running task. The
		// UI work is posted, so it never runs inside dialog preparation.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_PROGRESS);

					String newLine = System.getProperty("line.separator");
					// A null result, or the TrackInfo.empty() instance compared by reference,
					// gives only the item's title and an empty stream section.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						// The stream title follows the item title after two line separators, for
						// example "Radio", a blank line and then "Now".
						trackTitle = trackInfo.getTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getTitle() : item.title;
						// Status 0 reads as offline and any other value as online; the listener
						// counts and bitrate follow on separate lines.
						trackShoutcast =
								getString( trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
										+ newLine +
										getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
										getString( R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
										getString( R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
										getString( R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// These fields are not filled by this lookup, so they are blanked and their
					// sections hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which reads the fields set just above,
					// so they have to be set first.
					showDialog(DLG_TRACK_INFO);

					isNotLastFailedStream( item.uri);
				}
			});
		}
	}

	/** Drops the finished lookup and its pending item.
	 */
	void purgeTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Runs once every track info field is set. A fresh result opens scrolled to the top.
	 */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/** Prepares the track info view. onPrepareDialog fills the view from the fields, so there
	 *  is nothing to do here, and the fields are left as they are.
	 */
	void setTrackInfoView() {
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region Permissions
	/////////////////////////////////////////////////////////////////////////////

	private void requestRingtoneWithPermission( int requestCode, int trackIndex ) {
		// The pending values are stored first, because the rationale dialog and
		// onRequestPermissionsResult read them instead of the arguments.
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, a confirm dialog explains first; its positive button
				// requests the permission with pendingRequestCode, and any other outcome drops the
				// pending choice.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio40870.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										break;

									default:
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
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
			}
		} else {
			// We have permission
			switch ( requestCode ) {
				// With storage access already granted, the sound is set at once and the pending
				// state cleared.
				case 1:
					setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Records the choice and asks for confirmation; the positive button opens the write-settings
	 * screen for this package with request code 50, which onActivityResult matches, and any other
	 * outcome drops the choice.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev375438.app350786"));
								startActivityForResult(intent, 50);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a_2(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's name, id and modes, then
	 * asks it to fill it from the four resource arrays and save the result to the playlist file;
	 * PLAYLIST_EXPANDED reports back.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio40870_PlaylistManager.class);

		// Set up the expander
		Playlist.PlaylistBuilder playlistBuilder	= new Playlist.PlaylistBuilder( this );
		playlistBuilder.name = "Audio40870/playlist_2";
		playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio40870_PlaylistManager.setPlaylist(playlistBuilder.build());

		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40870_track_files);
		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40870_track_titles);
		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40870_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40870_track_types);

		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40870_playlist.json");

		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Show the refresh indicator
		startRefreshAnimation();
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to the top when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int scrollPosition = sharedPreferences.getInt( "listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPosition);
		}
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			// NO_POSITION means no row is fully visible, for example an empty list. It is saved as
			// 0 so restore scrolls to the top.
			int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( topItemPosition == RecyclerView.NO_POSITION )
				topItemPosition = 0;

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItemPosition);
					// commit writes synchronously, so the position is stored before the pause goes
					// on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M there is no write-settings permission to ask for, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		else
			return true;
	}

	private boolean hasTelephony() {
		// Check for a wifi-only device
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE marks a
		// wifi-only device.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion Permissions
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region Playlist
	/////////////////////////////////////////////////////////////////////////////

	private boolean isPlayingCurrentPlaylist() {
		// The service's playlist counts as this one by isSameAs, not by identity.
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Re-loads the playlist view
	 */
	private void refreshPlaylistView() {
		// Nothing to do before onCreate has set up the RecyclerView.
		if (recyclerView == null)
			return;

		// Create the adapter if need be, otherwise update it
		if ( recyclerView.getAdapter() == null ) {
			// The adapter is created once with this activity as its listeners; later playlists are
			// swapped into it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio40870));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null )
				adapter.setPlaylist( playlist );
		}

		// Restore the scroll position
		restoreListPosition();

		// Start any pending playback
		if ( playlist != null && audioService != null ) {
			// A pending track plays only when the service is stopped, or paused on another
			// playlist; a service paused on this playlist is left alone. Either way the request is
			// cleared, so it never runs twice.
			if (autoPlayTrack > NO_TRACK) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ( audioService.isStopped() ||
						audioService.isPaused() && !isCurrentPlaylist )
					playTrack(autoPlayTrack);

				autoPlayTrack = NO_TRACK;
			} else if (startPlaybackPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if ( audioService.isStopped() ||
						audioService.isPaused() && !isCurrentPlaylist )
					playTrack(0);
			} else {
				// Neither request is pending, so there is nothing to clear.
				return;
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * The stored preference comes first; loadRepeatMode gives OFF when nothing is stored, so the
	 * fallbacks run only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Load the saved repeat mode
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// If none is set, use the playlist's, the service's, or no repeat
		if ( repeatMode == null ) {
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
		// valueOf throws for a stored name that is not a RepeatMode constant.
		return sharedPreferences != null
				? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * No shuffle mode is stored; the playlist's mode wins, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if ( shuffleMode == null ) {
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void startRefreshAnimation() {
		// If the refresh menu item exists, the animation call is made now and the flag cleared;
		// otherwise progressWhenReady records the request for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in milliseconds,
	 * and onCreate passes DateUtils.DAY_IN_MILLIS or 0.
	 */
	private void loadPlaylist( long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev375438.app350786.Audio40870.PlaylistManager.action.LOAD", null, this, Audio40870_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.FILENAME", "Audio40870_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev375438.app350786.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch colour and keeps the previous value.
		if ( swatchColor != -1 )
			toolbarSwatch = swatchColor;
	}
	private int toolbarSwatch;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio40870_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	private MenuItem refreshMenuItem;

	private boolean progressWhenReady;
	private boolean refreshNeeded;

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	// region Playback
	/////////////////////////////////////////////////////////////////////////////

	private TextView currentTimeView;

	/**
	 * The mode goes to the service and the playlist and is stored under REPEAT_MODE, which
	 * getRepeatMode reads first. The single toast is reused, so quick repeated taps replace its
	 * text instead of queueing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		// Persist the repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev375438.app350786.SoundBoardActivity", MODE_PRIVATE);
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 ) {
			if ( statusToast == null )
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( statusToast != null ) {
				statusToast.setText( toastMessage );
				statusToast.show();
			}
		}
	}

	/**
	 * Start playing the specified track index
	 * @param requestedIndex
	 */
	private void playTrack(int requestedIndex ) {
		// The playlist's marker moves even when the service is unbound or the adapter has no item
		// at that index.
		if ( playlist != null )
			playlist.setCurrentIndex( requestedIndex );

		// The item is read through the adapter; a play request needs both an item and a bound
		// service.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item		= adapter != null ? (AudioItem)adapter.getItem(requestedIndex) : null;

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setContinuePlayback( false );

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev375438.app350786.extra.TRACK_INDEX", requestedIndex);
			startService( serviceIntent );

			// Cleared so setStatusText looks the title view up again.
			trackTitleView = null;

			// When the service is not yet bound, the same play intent is used to bind, and
			// onServiceConnected finishes the setup.
			if ( !serviceBound ) {
				serviceStartRequested = true;
				bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid index, not a live stream and, for
	 * a ringtone, telephony; each failure shows its own toast. Only then does SetRingtoneService
	 * receive the item, the playlist folder and the sound type.
	 */
	private void setAsSound( int index, int type ) {
		if ( isExternalStorageMounted() ) {
			// Check that the selected item can be found
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// A live stream can't be set as a sound
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type) ), Toast.LENGTH_LONG ).show();
					} else {
						// A wifi-only device can't have a ringtone
						if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						} else {
							// The Set Ringtone service does the job for us
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			} else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName(type) ), Toast.LENGTH_LONG ).show();
		}
	}

	private String getSoundTypeName( int type ) {
		int nameResId;
		switch ( type ) {
			case RingtoneManager.TYPE_ALARM:			nameResId = R.string.alarm_sound;			break;
			case RingtoneManager.TYPE_NOTIFICATION:		nameResId = R.string.notification_sound;	break;
			case RingtoneManager.TYPE_RINGTONE:			nameResId = R.string.ringtone;				break;
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			default:									throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString( nameResId );
	}

	private static String getAnalyticsEventName ()
	{
		// Always returns "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// region Utility functions
	/////////////////////////////////////////////////////////////////////////////

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Does the cached file with this name exist?
	 */
	private boolean cachedFileExists( String fileName ) {
		// Needs a bound cache service and a non-empty name; the service maps the name to a path,
		// and the file system decides whether it exists.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getFilePath( fileName ) ).exists();
	}

	/////////////////////////////////////////////////////////////////////////////
	// endregion
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Brings the cache status of the playlist's items up to date.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * All state is read through owner: its playlist, audio service, cache service and recycler
		 * view.
		 */
		Audio40870 owner;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles each playlist item's cache record with the files on disk and the player's
		 * state, stopping early when cancelled, and returns whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = owner.playlist;
			if ( playlist != null && owner.cacheService != null ) {
				// Both preferences are read once per run.
				boolean allowCaching = CachePreferences.isCachingEnabled();
				boolean doCacheQueued = CachePreferences.isAutoQueueEnabled();

				if ( owner.audioService != null ) {
					boolean playingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so matches() is tested against it for every track.
					AudioItem currentItem	= playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = owner.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if ( item != null ) {
							String uri = item.uri;
							boolean playing = item.matches( currentItem );

							if ( owner.cacheService.hasItem(uri) ) {
								CacheItem cacheItem	= owner.cacheService.getCacheItem( uri );
								// A record marked cached whose file is gone, or with caching
								// switched off, is marked not completed.
								if ( cacheItem.cached ) {
									// The local copy is gone or caching is no longer allowed
									if ( !(allowCaching && owner.cachedFileExists( cacheItem.fileName )) ) {
										owner.cacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									if ( allowCaching && owner.cachedFileExists( cacheItem.fileName ) ) {
										owner.cacheService.setCompleted(uri, true);
									} else {
										owner.cacheService.setStatus( uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// cacheItem was fetched before the updates above, so this is the
								// status from before this pass. A PLAYING or STREAMING mark on a
								// track not now playing from this playlist is set to STOPPED.
								CacheItem.Status cacheStatus = cacheItem.status;
								// With auto-queue on, queued remote items that are not live
								// streams are downloaded.
								if ( doCacheQueued && cacheStatus == CacheItem.Status.QUEUED ) {
									// Download the queued items
									if ( item.isRemote() && !item.type.isLiveStream() ) {
										owner.cacheService.download(item.uri);
									}
								} else if ( (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
										&& (!playingCurrentPlaylist || !playing) ) {
									// Only the current track can be playing
									owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Mirror the player's state on the current track
							if ( playingCurrentPlaylist && playing ) {
								// The current track's record mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other player
								// state the item is skipped without marking a change.
								if ( owner.audioService.isPlaying() )
									owner.cacheService.setStatus( uri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
								else if ( owner.audioService.isPaused() )
									owner.cacheService.setStatus( uri, CacheItem.Status.PAUSED );
								else
									continue;
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the local copies need checking
					int count = owner.playlist.size();
					// Without a bound player only the cached-file checks run, with the same rules
					// as the branch above.
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if ( item != null ) {
							String uri = item.uri;
							if ( owner.cacheService.hasItem(uri) ) {
								CacheItem cacheItem	= owner.cacheService.getCacheItem( uri );
								if ( cacheItem.cached ) {
									if ( allowCaching && owner.cachedFileExists( cacheItem.fileName ) )
										continue;
									owner.cacheService.setCompleted(uri, false);
								} else {
									if ( cacheItem.status != CacheItem.Status.DOWNLOADED )
										continue;
									if ( allowCaching && owner.cachedFileExists( cacheItem.fileName ) ) {
										owner.cacheService.setCompleted(uri, true);
									} else {
										owner.cacheService.setStatus( uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}

			// Boxed into a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean changed = (Boolean)data;
			// A cancelled task or an unchanged run leaves the list as it is.
			if ( !isCancelled() && changed && owner.recyclerView != null ) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}


	/**
	 * Found in onStart and dropped in onStop; progressUpdater and AudioServiceReceiver skip their
	 * updates while it is null.
	 */
	private SeekBar seekBar;

	/////////////////////////////////////////////////////////////////////////////
	// endregion Playback
	/////////////////////////////////////////////////////////////////////////////

}
