/*
 * Shows a radio playlist in a list and drives a bound audio service, which it controls by sending
 * start-service intents and follows through local broadcasts that update the title, time, seek bar
 * and play/pause buttons. onStart binds the audio service and registers three local receivers, and
 * onStop unregisters and unbinds them, so the screen only follows the service while it is visible.
 * The playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service. PlaylistManagerReceiver then takes the new playlist, carries the service's
 * current track and state onto it and hands it to the service. Track info and set-as-sound actions
 * run as multi-step flows: pendingItem or the pending type and index fields hold the request until
 * a dialog, background task or permission callback finishes it.
 */
package com.fenvanix.mississippiusa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for the radio player
 */
public class Radio109416 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean DEBUG = true;

	/**
	 * One helper shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Dialog ids
	private static final int SHOW_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them to build and fill the matching dialog.
	 */
	private static final int GETTING_TRACK_INFO = 3;

	// Request code for the "modify system settings" screen
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Player type passed to the audio service
	private static final int AUDIO_PLAYER_TYPE = 3;

	// Context menu groups
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Context menu group ids. Each menu item stores the playlist position as its item id and the
	 * action as its group id, and onContextItemSelected switches on the group.
	 * onCreateItemContextMenu here adds only the track info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_GROUP = 11;
	private static final int QUEUE_GROUP = 12;
	private static final int CANCEL_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int RESUME_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	/**
	 * -1 means the station's app-name resource has not been looked up yet; onCreate fills it, and
	 * both share paths use it for the fallback "listening to" text.
	 */
	int stationId = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * dialog or settings screen is open; -1 means no request is pending. Every permission path
	 * resets both to -1 when it finishes or is cancelled.
	 */
	private int pendingMediaType = -1;
	private int pendingTrackIndex = -1;

    // Android components
	private LocalBroadcastManager broadcastManager;

    // Variables for saving/restoring state
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle. It is saved across recreation and compared
	 * with the "no track" string when the service stops.
	 */
	private String statusText;

    // Audio service variables
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while the connection is still
	 * on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Runs once the audio service is bound. It reconciles the activity's playlist with the one the
	 * service holds, then applies any pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The checks on audioService below allow this lookup to give null, in which case only
			// the bound flag and the now-playing refresh take effect.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// Called before the playlists are reconciled; it does nothing unless the service
			// already holds this activity's playlist.
			updateNowPlaying();
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				// The audio service is paused, so we should start blinking
				startBlinking();
			}

			// Three cases: the service holds the same playlist (adopt its copy), holds nothing
			// (give it ours), or holds a different non-empty playlist. In the last case nothing is
			// pushed, so whatever the service is playing keeps playing.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance means the activity and the service share one
					// Playlist object, so index and state changes the service makes show in the
					// list without copying.
					if(playlist.isSameAs(servicePlaylist))
					{
						// The service already holds this playlist, so use its copy
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the service's without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack extra wins over the generic first-track auto-play. It
				// plays only when the service is stopped, or paused on a different playlist, so a
				// track already playing or paused here is not restarted. For example, with
				// AutoPlayTrack=2 and the service paused on this same playlist, nothing plays and
				// both auto-play flags are cleared. The return skips the block below.
				if(autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Set only on a fresh launch that did not come from the notification; it starts
				// track 0 under the same stopped-or-paused-elsewhere rule.
				if(autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays set, so the null checks
			// elsewhere still pass until onDestroy clears it.
			serviceBound = false;
		}
	};

	/** Shows a message in a single reused toast. */
	private void showToast(String message)
	{
		// Null or empty messages are ignored, so callers can pass an optional message unchecked.
		if(message == null || message.length() <= 0)
			return;
		// One Toast is created lazily and reused, so quick repeated toggles replace the shown text
		// instead of queueing a new toast for each tap.
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	//********************************************************************************************//
	//                                    Audio Cache Service                                     //
	//********************************************************************************************//

    // We receive this Broadcast message from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	// Audio Cache Service
	private boolean cacheBound;
	/**
	 * When the cache service connects, it selects the shared cache file first and then merges this
	 * station's cache file into it. The order matters: the merge goes into whichever cache was
	 * selected.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio109416_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Loader state tied to the cache connection is dropped together with the connection.
			cacheStatus = null;
		}
	};

	//********************************************************************************************//
	//                                   General Methods                                          //
	//********************************************************************************************//

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio109416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lowercases the type name and adds a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The findViewById calls below rely on the layout being in place once super.onCreate
		// returns.
		super.onCreate(savedInstanceState);

        // Android components
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio109416_activity_title);

		// Hook up the control buttons
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a ViewStub. -1 as the inflated id leaves the inflated root with
		// the id from its own layout, and if inflation gives nothing the stub is hidden.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if(inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already cached and gets this activity as its
		// listener; onClick tells them apart by view id.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler view is dereferenced without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the station ID
		if(stationId == -1)
			stationId = AppInfo.getAppNameResId(this);

		// Restore information from savedInstanceState
		boolean showingTrackInfo = false;
		// Restores the track-info dialog state. A saved pendingItem means the "getting info"
		// dialog was up, so it also counts as showing track info, which sets the playlist max age
		// below to 0.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Defaults to 0 because the scroll position is saved only while the dialog is visible.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last status line at once, before the service reconnects and sends
			// fresh text.
			if(statusText != null)
				setTrackTitle(statusText);

			// These three flags decide whether the refresh menu item and its progress view appear
			// when onCreateOptionsMenu runs.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we were told to start playing a specific track
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track applies only to a first creation that did not come from the
		// notification. Recreation after rotation and returning from the notification never start
		// playback on their own.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Initialize the playlist
		if(Radio109416_PlaylistManager.isLoading(this))
		{
			// A load is already running, so no second one is started. Expandability is computed
			// only on first creation, because on recreation it came from the bundle above.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio109416_track_types,
					R.array.Radio109416_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the playlist is being expanded, show progress
			if(Radio109416_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			// No load is running: expandable playlists are fetched through the playlist manager,
			// while fixed ones are built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio109416_track_types,
				R.array.Radio109416_track_files);
			if(playlistExpandable)
			{
				// Need to load the playlist
				refreshNeeded = true;
				// The maximum cached age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when no
				// track-info dialog is showing or being restored; otherwise 0 is passed.
				long maxAge = (!trackInfoShowing && !showingTrackInfo ? 24L * 60L * 60L * 1000L : 0);
				// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
				// the receiver that onStart registers.
				loadPlaylist(maxAge);
			}
			else
			{
				// This is not a playlist that needs to be expanded at runtime
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio109416/radio_playlist_481490_504518_109416";
				// withResources returns the expander to keep using, so the result is assigned
				// back.
				expander = expander.withResources(this, R.array.Radio109416_track_files,
					R.array.Radio109416_track_titles, R.array.Radio109416_track_descriptions,
					R.array.Radio109416_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The shuffle mode comes from saved preferences, falling back as getPlaylistMode
				// describes.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this activity's class name, the same id refreshPlaylist uses, so
				// playlists built by either path carry matching ids.
				expander.id = getClass().getName();
				playlist = expander.build();
				// The service is usually not bound yet at this point, so any auto-play is left to
				// onServiceConnected, which checks the same flags.
				refreshList();
			}
		}

        // Set up for volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize for ads
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Record the display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the icon color from the toolbar theme until a palette
		// swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The key is written only when a fetch is pending; a missing key reads back as null in
		// onCreate.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// Record the scroll position of the track info window, so it can be restored when the
		// activity is recreated.
		if(trackInfoShowing && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				// The scroll position is captured only while the dialog is visible. Otherwise no
				// value is written and onCreate falls back to 0.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Lets onCreate put the title line back before the service reports again.
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bind to the player.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binding starts only when the activity is neither bound nor already binding.
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected arrives later on
		// the main thread.
		if(!serviceBound && !serviceBinding)
		{
			// Bind to the service
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize the receivers
		if(audioServiceReceiver == null)
		{
			// A null receiver field means "not registered". onStop unregisters each receiver and
			// sets it back to null, so every start registers exactly once.
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Start watching for messages from the playlist manager
		if(playlistReceiver == null)
		{
			// These actions must match what the playlist manager broadcasts;
			// PlaylistManagerReceiver compares against the same strings.
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Uses any audioService reference left over from an earlier connection; the connection
		// callback refreshes the screen again once binding completes.
		updateNowPlaying();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{ }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again once the base class reports the delayed ad is ready.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list's scroll position on every pause so refreshList can restore it.
		savePlaylistPosition();
		retaining = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only runtime-expanded playlists are refreshed on restart. The manager's status picks the
		// path: EXPANDED re-expands the playlist, SAVED reloads the saved copy if it is at most
		// one day (86,400,000 ms) old, and any other status does nothing.
		if(playlistExpandable)
		{
			// This is a playlist that must be expanded at runtime
			AdHelper.refresh();

			// Find out if the available playlist is saved or expanded
			PlaylistStatus status = Radio109416_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L); // 1 day
			}
		}
	}

    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable and not already being saved or expanded
		if(playlistExpandable && !Radio109416_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is already saving or expanding, so a save does not overlap
			// the write that is under way.
			savePlaylist();
		}

		// Stop the cache sync task
		if(cacheSyncTask != null)
		{
			// Cancelling with interruption stops the background loop, which checks isCancelled on
			// each item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			// Unbinds only when the connection has completed.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Detach the receivers
		if(audioServiceReceiver != null)
		{
			// Each unregister pairs with the registration in onStart; clearing the field lets the
			// next onStart register again.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// A null titleView makes updateNowPlaying fetch the title again after restart. playTrack
		// clears it for the same reason. seekBar is looked up again lazily by resetProgress.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch so its callback cannot touch a destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		// Release the reference to the audio service
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor)
	{
		// -1 means no swatch color, so the controls background stays as it was; the icon color is
		// applied either way.
		if(color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(iconColor);
	}

	private void applyThemeColors(int color)
	{
		// With -1, the icon color comes from the toolbar theme's text color when the theme
		// attribute resolves; otherwise the previous iconColor is kept. The secondary color is the
		// theme accent, derived from that icon color. Then the play, pause and stop icons and both
		// text views are tinted.
		if(color == -1)
		{
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				iconColor = color;
			}
		}
		else
			iconColor = color;

		secondaryIconColor = iconColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			secondaryIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null)
			title.setTextColor(iconColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null)
			time.setTextColor(iconColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null)
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time showDialog is called. For SHOW_TRACK_INFO it fills the view created in
		// onCreateDialog from the trackInfo fields; for GETTING_TRACK_INFO it starts the
		// background fetch whose result later opens SHOW_TRACK_INFO.
		super.onPrepareDialog(id, dialog);

		if(id == SHOW_TRACK_INFO)
		{
			if(trackInfoShowing && trackInfoView != null)
			{
				TextView textView;
				View heading;
				View line;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty title falls back to a "no title" string, so the title row is never
					// blank.
					String title = trackInfoTitle;
					if(title == null || title.length() <= 0)
						title = getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, divider and text are shown together when the
				// value is non-empty and all set to GONE otherwise. The album, year, stream-stats
				// and description blocks below follow the same pattern.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				// Only the description block restores the saved scroll. The scroll is posted so it
				// runs after layout has sized the text; an immediate scrollTo could be clamped
				// because the content height is not yet known.
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null)
						{
							// Restore the saved scroll position
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == GETTING_TRACK_INFO)
		{
			// pendingItem is set by the track-info context menu or restored from the bundle.
			final AudioItem item = pendingItem;
			if(item != null)
			{
				// For live streams, metadata is fetched only when the URL differs from
				// lastBadHtml. A matching URL shows the dialog at once with an empty result.
				if(item.type.isLiveStream()) // live stream
				{
					if(isNewHtml(item.uri))
					{
						pendingItem = item;
						// The task is kept in infoTask so the progress dialog's cancel, and
						// onDestroy, can stop it.
						ShoutcastInfoTask.DownloadCallback listener = new Radio109416DownloadCallback(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					// An empty result makes setTrackInfo use the item title alone with no stream
					// stats.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new Radio109416TrackInfoCallback(this, item);
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path: "folder/uri" when the playlist has a non-empty folder, for
						// example folder "a" and uri "b.mp3" give "a/b.mp3"; otherwise the uri
						// alone.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						// openFd throws IOException when the asset cannot be opened; the handler
						// below clears the fetch state and posts a runnable for this item.
						task.execute(getAssets().openFd(path));
						return;
					} catch(IOException e)
					{
						e.printStackTrace();

						infoTask = null;
						pendingItem = null;
						if(handler != null)
							handler.post(new Radio109416ResetTrackInfoRunnable(this, item));
						return;
					}
				}
				// Items that are neither live streams nor assets are fetched remotely by URI.
				ShoutcastTask task = new ShoutcastTask(listener);
				infoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no item to fetch, the progress dialog is removed. The removal is posted so it
			// runs after this prepare call returns.
			if(handler != null) handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Finishes a fetch: the task fields are cleared at once, and the UI work is posted to the
	 * handler so it runs on the main thread. setTrackInfo and trackInfoShowing=true must come
	 * before showDialog, because onPrepareDialog reads both to fill the view.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingItem = null;
		if(handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
	}

	private void setTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcast;
		// The result is compared by reference with the shared empty() value, which stands for "no
		// metadata".
		if(result != null && result != DownloadResult.empty())
		{
			String eol = System.getProperty("line.separator");
			// With a song title, the item title and the song title are joined by a blank line, for
			// example "Station" and "Song" give "Station", an empty line, then "Song", using the
			// platform line separator; with no song title it is the item title alone.
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title);

			// Five stat lines are built from the result: online or offline status, current/unique
			// listeners, peak, maximum and bitrate.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
				+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty every time, so onPrepareDialog hides those
		// sections; the description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id until removeDialog discards the dialog. trackInfoView is kept so
		// onPrepareDialog and onSaveInstanceState can reach its views; OK and cancel both clear
		// trackInfoShowing, so the scroll is no longer saved.
		switch(id)
		{
			case SHOW_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();
				return dialog;
			}
			case GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling cancels the fetch task, drops the pending item and removes the
				// dialog, so the next request builds a fresh one. This happens only while a task
				// exists.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type (1, 2, 3) passed to requestPermissions, mapped here
		// to the ringtone type 1, 2 or 4; for example, an alarm request with code 3 calls
		// startSetRingtone(index, 4). An empty grantResults array means the request was cancelled
		// and nothing happens.
		switch(requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending fields are cleared after every result, including the codes passed on to
		// super.
		pendingMediaType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned as an action or removed. The refresh item is kept only when
		// refreshNeeded and is stored in refreshItem; if showRefreshProgress was asked for before
		// the menu existed, it is shown now.
		MenuInflater inflater = getMenuInflater();

		// Inflate the standard options
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left with handled false go on to the base class. The repeat items count as handled
		// only when a playlist exists, and the shuffle items set the mode but stay unhandled, so
		// the base class also receives them.
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.refresh :
			{
				// Saves the scroll position before expanding, so refreshList can scroll back once
				// the new playlist arrives.
				savePlaylistPosition();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text: when the service has a track, its now-playing text (unless it is the
				// "no track" placeholder) plus the remote URI, for example "listening to X"
				// followed by " u"; otherwise the text for the playlist's current item. The
				// app-name fallback can only take effect in the service branch, because
				// getListeningText already wraps its result in the "listening to" string.
				String status = "";
				if(audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
					if(text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track)))
						status = getString(R.string.listening_to, text);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(status.length() > 0)
							status += " ";
						status += currentItem.uri;
					}
				}
				else
				{
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						status = getListeningText(playlist.getCurrentItem());
					}
				}
				if(status.length() == 0)
					status = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					// The stop intent uses the action string and class from the service itself, so
					// it reaches the same service that is bound.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;
			}
			default :
			{
				// Let super.onOptionsItemSelected() handle the remaining options.
			}
		}
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}

    @Override
    public void onClick(View v)
	{
        // The Intent Actions should be the player state to which we want to change
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				// Pass the playlist in case the service has been stopped
				if(audioService != null)
				{
                    // Play always hands this activity's playlist to the service first, which
                    // switches the service to this playlist even if it held another. The index is
                    // the playlist's current one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
					serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service holds this playlist, the service moves to the previous or next
				// track. Otherwise only the local playlist's current index moves and the list is
				// redrawn, without starting playback.
				if(isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, saves the choice and toasts the new
				// state.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist counts as
				// OFF, so the first tap moves to ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
		if(position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects and plays a track. The item comes from the adapter, so refreshList must have set
	 * one; without an item or a service nothing is sent. Clearing titleView makes updateNowPlaying
	 * fetch the new title. If the service is not bound, the same intent is used to bind, and the
	 * connection callback refreshes the screen.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			titleView = null;
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager to load the saved playlist file if it is at most maxAge
		// milliseconds old; the outcome arrives as a broadcast.
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.LOAD", null,
			this, Radio109416_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109416_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and swaps the playlist on later calls, then scrolls to
	 * the "listIndex" saved by savePlaylistPosition (default 0). After that it applies pending
	 * auto-play with the same rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio109416));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on another
				// playlist", the same test used in onServiceConnected.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play pending it returns early, leaving the flag as it was.
				if(!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when
	 * titleView is null. A position of -1 shows "0:00". While playing, the progress updater is
	 * scheduled one second later.
	 */
	private void updateNowPlaying()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The view is found once and cached; a missing view leaves the text unset.
	 */
	private void setTimeText(String text)
	{
		if(timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so the text is still saved with
		// the instance state.
		statusText = text;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		if(blinker != null && timeView != null)
		{
			// The blink may have left the time hidden, so it is made visible again when blinking
			// stops.
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// Clears the seek bar, looking it up first if onStop dropped the cached reference, and
		// resets the time to "0:00".
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void showRefreshProgress()
	{
		// If the refresh menu item exists, its action view is expanded as the progress indicator.
		// Otherwise progressPending is set, which onCreateOptionsMenu, and the saved bundle, carry
		// forward until the menu is built.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			// Show it once the menu is ready
			progressPending = true;
		}
	}

	/**
	 * Collapses the progress view if present and always clears the pending flag.
	 */
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows.
		if(playing && isPlayingThisPlaylist())
		{
			if(playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if(playButton != null)
				playButton.setVisibility(View.GONE);

			if(pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if(pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewHtml(String url)
	{
		// True for a non-null URL that differs from lastBadHtml, false for null or a match.
		// lastBadHtml is volatile, so a write from another thread is seen here.
		return ((url != null && !url.equals(lastBadHtml)) ? true : false);
	}

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks whether the file exists at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position leaves the menu empty.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			// The item id carries the playlist position, so onContextItemSelected can find the
			// track again.
			menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry needs both the flag and a phone radio; hasPhoneService treats an
		// unknown telephony service as present.
		if(ringtoneAllowed && hasPhoneService())
		{
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void execute_delete(AudioItem item)
	{
		// With the cache service bound, it deletes directly; otherwise a DELETE intent is started
		// on the application context, carrying the item URI.
		if(audioCacheService != null)
			audioCacheService.deleteItem(item.uri);
		else
		{
			// The cache service isn't bound, so start the service to get it done
			Intent cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(),
				AudioCacheService.class);
			cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
			startService(cacheIntent);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks items that
		// did not come from this menu.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch(groupId)
		{
		case PLAY_GROUP:
		case RESUME_GROUP:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case PAUSE_GROUP:
		{
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; otherwise the break below still returns true.
			boolean playlistMatch = (audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean validIndex = (playlistMatch && playlist.isCurrentIndex(index));
			if(!playlistMatch || !validIndex)
				break;
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
				this, audioService.getClass());
			startService(serviceIntent);
			return true;
		}
		case STOP_GROUP:
		{
			boolean playlistMatch = (audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean validIndex = (playlistMatch && playlist.isCurrentIndex(index));
			if(!playlistMatch || !validIndex)
				break;
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(serviceIntent);
			return true;
		}
		case RESTART_GROUP:
		{
			// When the chosen row is the service's current track, the playback position is reset;
			// in either case the cached progress for that URI is set to 0 when the cache service
			// is bound. The list is then redrawn.
			if(audioService == null || playlist == null)
				break;
			boolean refresh_needed = false;
			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = AUDIO_PLAYER_TYPE;
				audioService.setAutoPlay(false);
				audioService.resetPosition();

				if(audioCacheService != null)
					audioCacheService.setProgress2(playlist.getUri(index), 0);
				refresh_needed = true;
			}
			else if(audioCacheService != null)
			{
				audioCacheService.setProgress2(playlist.getUri(index), 0);
				refresh_needed = true;
			}
			if(refresh_needed)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		}
		case DOWNLOAD_GROUP:
		{
			if(playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(index);
			// Live streams and items that are not downloadable cannot be downloaded.
			if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;

			// Create the intent to execute once the download is finished
			int autoplayCode = RequestCodes.next();
			Playlist p = playlist;
			String title = audioItem.title;
			Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			if(p != null)
				playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", p.id);
			playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109416_PlaylistManager.getActionPrefix());
			if(title != null && !title.isEmpty())
				playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
			Intent loadIntent = Radio109416_PlaylistManager.createLoadIntent(this, "Radio109416_playlist.json");
			playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent autoplayAction = PendingIntent.getService(this, autoplayCode, playIntent, 0);
			// Without a PendingIntent no download is started; the error is shown and the menu
			// event still counts as handled.
			if(autoplayAction == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}

			// A bound cache service downloads directly; otherwise a DOWNLOAD intent with the same
			// autoplay PendingIntent starts the service.
			if(audioCacheService != null) // The cache service is bound already
			{
				audioCacheService.download(audioItem.uri, false, true, autoplayAction);
			}
			else
			{
				// Start the cache service to do the download
				Intent cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
				cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", autoplayAction);
				startService(cacheIntent);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case QUEUE_GROUP:
		{
			if(playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem == null)
				break;
			// Queuing follows the same downloadable, non-live rule, but without autoplay.
			if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			{
				if(audioCacheService != null)
					audioCacheService.queueDownload(audioItem.uri);
				else
				{
					Intent cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			}
			break;
		}
		case CANCEL_GROUP:
		{
			// Cancelling needs the bound cache service; with no intent path, nothing is cancelled
			// when it is unbound.
			if(playlist == null || audioCacheService == null)
				break;
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem == null)
				break;
			audioCacheService.cancelDownload(audioItem.uri);
			return true;
		}
		case DELETE_GROUP:
		{
			if(playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem == null)
				break;
			execute_delete(audioItem);
			return true;
		}
		case RINGTONE_GROUP:
		{
			if(ringtoneAllowed)
			{
				// Setting a sound first needs permission to write system settings (API 23+). When
				// that is missing, the settings screen comes first and onActivityResult continues
				// into the storage-permission step.
				if(canWriteSettings())
					setAsSoundWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
				return true;
			}
			break;
		}
		case NOTIFICATION_GROUP:
		{
			if(notificationAllowed)
			{
				if(canWriteSettings())
					setAsSoundWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
				return true;
			}
			break;
		}
		case ALARM_GROUP:
		{
			if(alarmAllowed)
			{
				if(canWriteSettings())
					setAsSoundWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
				return true;
			}
			break;
		}
		case SHARE_GROUP:
		{
			if(shareAllowed)
			{
				String status = "";
				Intent sendIntent = null;
				if(playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						// getListeningText never returns an empty string, since it wraps its text
						// in the "listening to" format.
						status = getListeningText(audioItem);
						if(status.length() == 0)
							status = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, status);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if(sendIntent != null)
				{
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		}
		case TRACK_INFO_GROUP:
		{
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch. The event is consumed even when no item is found.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch still report the event as handled.
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" using only the non-empty parts; for example title "T",
	 * album "A", no artist, year "Y" gives "T (A, Y)". Remote items get " uri" added after it.
	 * With no title, the URI alone is used. The result is always wrapped in the "listening to"
	 * string.
	 */
	private String getListeningText(AudioItem item)
	{
		String status = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean add_album = (album != null && album.length() > 0);
				boolean add_artist = (artist != null && artist.length() > 0);
				boolean add_year = (year != null && year.length() > 0);
				if(add_album || add_artist || add_year)
				{
					title += " (";
					if(add_album)
					{
						title += album;
						if(add_artist)
							title += ", " + artist;
						if(add_year)
							title += ", " + year;
					}
					else
					{
						if(add_artist)
						{
							title += artist;
							if(add_year)
								title += ", " + year;
						}
						else if(add_year)
							title += year;
					}
					title += ")";
				}
				status = title;
				if(item.isRemote())
				{
					if(status.length() > 0)
						status += " ";
					status += item.uri;
				}
			}
			else
			{
				if(item.uri != null && item.uri.length() > 0)
					status = item.uri;
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	private void refreshPlaylist()
	{
		// Expands the playlist at runtime: a skeleton playlist with the same path, id and modes is
		// stored as the manager's current playlist, and the EXPAND intent carries the resource
		// array ids, the file name and a request to save afterwards. PLAYLIST_EXPANDED or an
		// expanding error hides the progress shown below.
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio109416_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio109416/radio_playlist_481490_504518_109416";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio109416_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109416_track_files);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109416_track_titles);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109416_track_descriptions);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109416_track_types);

		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109416_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show progress in the action bar
		showRefreshProgress();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no separate permission to write settings exists, so this returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// False only when the device reports no phone radio; a missing telephony service counts as
		// having one.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// The user has chosen to set a track as a sound. Check that the WRITE_EXTERNAL_STORAGE
	// permission is granted, and ask for it if not.
	private void setAsSoundWithPermission(int type, int track)
	{
		// The pending fields are set first, so the rationale dialog and the permission callback
		// can finish the request later. The early return keeps them; every other path clears them
		// at the end.
		pendingMediaType = type;
		pendingTrackIndex = track;
		if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees the explanation,
				// request the permission.
				String message = getString(R.string.file_save_permission_request);
				// The rationale dialog's OK requests the permission using pendingMediaType as the
				// request code, which onRequestPermissionsResult maps back to a sound type.
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission. The result arrives in
								// onRequestPermissionsResult().
								ActivityCompat.requestPermissions(Radio109416.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingMediaType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel button clicked
								pendingMediaType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingMediaType = -1;
								pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingMediaType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Request the permission. The result arrives in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		else
		{
			// Permission has already been granted
			switch(type)
			{
			case 1:
			{
				startSetRingtone(track, 1);
				break;
			}
			case 2:
			{
				startSetRingtone(track, 2);
				break;
			}
			case 3:
			{
				startSetRingtone(track, 4);
				break;
			}
			}
		}
		pendingMediaType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the service that sets the selected track as a ringtone, notification or alarm sound.
	 */
	private void startSetRingtone(int index, int ringtoneType)
	{
		// Requires mounted external storage. Live streams are refused for every sound type, and
		// ringtones (type 1) are refused without a phone radio. Otherwise SetRingtoneService gets
		// the item, the playlist folder and the type, and reports back through
		// SetRingtoneReceiver.
		String status = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(status))
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneService() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button value; back or
		// outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettingsPermission(int type, int track)
	{
		// Records the request, then offers the system screen that grants permission to write
		// settings for this package; its result arrives in onActivityResult with
		// CODE_WRITE_SETTINGS_PERMISSION.
		pendingMediaType = type;
		pendingTrackIndex = track;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings screen; the result arrives in onActivityResult().
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
						Radio109416.this.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingMediaType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingMediaType = -1;
						pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingMediaType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == CODE_WRITE_SETTINGS_PERMISSION)
		{
			// Check whether the permission was granted
			boolean granted = canWriteSettings();
			if(granted)
			{
				if(pendingMediaType != -1 && pendingTrackIndex != -1)
					setAsSoundWithPermission(pendingMediaType, pendingTrackIndex);
			}
			else
			{
				pendingMediaType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Applies the mode to this playlist and to the service's playlist (possibly the same
		// object) and saves its name under "PLAYLIST_MODE", which getPlaylistMode reads. commit
		// writes synchronously.
		if(playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, and the local playlist directly; the name
		// is saved under "REPEAT_MODE".
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		// Loaded and expanded playlists always start with repeat OFF, whatever mode was set
		// earlier.
		return Playlist.RepeatMode.OFF;
	}

	/*
	 * 	The receivers and permission flags
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both onCreateItemContextMenu and onContextItemSelected check these flags. Ringtone,
	 * notification and alarm start off; share starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Follows the audio service's broadcasts, but ignores all of them unless the service holds
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore the broadcast if this list is showing a different playlist than the service
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
			{
				// The audio service state has changed
				String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the state extra is missing or names no PlayerState
				// constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch(playerState)
				{
					// Preparing shows the pause button, stops any blink and zeroes the seek bar
					// and time while the new title is shown.
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					// Stopped clears progress and the buttons; the title is blanked unless it
					// already shows the "no track" placeholder.
					case Stopped:
					{
						// Stop the blinking, show time of zero, clear the seekbar
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					// Paused keeps the last time and makes it blink.
					case Paused:
					{
						// Start the blinking, don't change the time
						updatePlayButtons(false);
						startBlinking();
						break;
					}
				}
				// The list is redrawn after every state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
			{
				// The audio service position has changed
				if(seekBar != null)
				{
					// A missing position extra reads as 0.
					int pos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The audio service text has changed
				String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. Non-empty text is blanked instead
				// when the service is stopped and the title is not already the placeholder.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
				}
				setTrackTitle(text);
			}
			else if("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
			{
				// The audio service track has changed
			}
			else if("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
			{
				// The audio service encountered an error
				String eMessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
				// A service error message replaces the title line; a missing message changes
				// nothing.
				if(eMessage != null)
					setTrackTitle(eMessage);
			}
		}
	}

	private void savePlaylist()
	{
		// Start the playlist manager to save the playlist
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.action.SAVE", null, this,
			Radio109416_PlaylistManager.class);
		// The playlist object itself is handed over through the manager's static slot, and the
		// SAVE intent only names the file; the result arrives as PLAYLIST_SAVED.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109416_playlist.json");
		Radio109416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPlayerPreferences()
	{
		Context context = this;
		// A fixed preferences file shared by every instance, holding the shuffle and repeat
		// choices.
		return context.getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		// A saved preference wins. Otherwise the mode is taken from this playlist, then from the
		// service, and finally defaults to SEQUENTIAL. valueOf throws if the stored name is not a
		// constant.
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		if(savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			// Save the first fully visible position
			int current_track = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(current_track == RecyclerView.NO_POSITION) current_track = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", current_track);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist exist and the service's playlist
		// isSameAs this one; it does not check whether anything is actually playing.
		if(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()))
			return false;
		return true;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Accepts only ringtone types 1, 2 and 4 and throws for anything else, including the media
		// type 3, which callers convert to 4 first.
		switch(ringtoneType)
		{
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The ringtone was set
			}
			else if("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
			{
				// Setting the ringtone failed
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service is treated as free to take the new playlist when it holds none or one
			// the same as the old playlist; the check runs before the playlist field is replaced.
			if("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Step 1. Does the service hold no playlist or this playlist?
				boolean playingTrack = false;
				if(audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if(p == null || p.isSameAs(playlist))
					{
						playingTrack = true;
					}
				}

				// Step 2. Get the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Step 3. Read the playlist from the PlaylistManager and set its repeatMode and shuffleMode.
				Playlist loaded = Radio109416_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					// The field must hold the new playlist before transferPlaylistState runs,
					// because that method compares the service's playlist with this field.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Step 4. Carry the service's state over to the new playlist.
					transferPlaylistState(playlist);

					// Step 5. Show the list.
					refreshList();

					// Step 6. Save the new playlist.
					savePlaylist();

					// Step 7. Install the new playlist in the service.
					if(playingTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					// Step 8. Update the UI
					updateNowPlaying();

					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						// The audio service is paused, so we should start blinking
						startBlinking();
					}
				}
			}
			else if("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We tried to load a playlist, but it wasn't available. So expand it.
				refreshPlaylist();
			}
			else if("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Step 1. Does the service hold no playlist or this playlist?
				boolean playingTrack = false;
				if(audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if(p == null || p.isSameAs(playlist))
					{
						playingTrack = true;
					}
				}

				// Step 2. Get the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Step 3. Read the playlist from the PlaylistManager and set its repeatMode and shuffleMode.
				Playlist expanded = Radio109416_PlaylistManager.getCurrentPlaylist();
				// Same steps as the loaded case but without an explicit save, since
				// refreshPlaylist asked the manager to save after expanding. The progress view is
				// hidden even if no playlist came back.
				if(expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Step 4. Carry the service's state over to the new playlist.
					transferPlaylistState(playlist);

					// Step 5. Show the list.
					refreshList();

					// Step 6. Install the new playlist in the service.
					if(playingTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}
				hideRefreshProgress();
			}
			else if("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist is saved now
			}
			else if("com.fenvanix.mississippiusa.Radio109416.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the playlist status and process the error
				String statusText = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries the current track and player state of the audio service's playlist over to the
	 * given playlist, then hands that playlist to the audio service.
	 */
	private void transferPlaylistState(Playlist newPlaylist)
	{
		// If the service's playlist equals the field playlist, only the player state is copied. If
		// it is a different playlist, the method returns without handing anything over. Otherwise
		// it finds the service's current track in the new playlist: first the service playlist's
		// index when it points at the current item, then a search by item, then by URI. The index
		// is applied only if valid, for example index 3 when the service playlist's index 3 is the
		// current item. Finally the service gets the new playlist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Runs before the comparisons below.
				Playlist.ensureInitialized();
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}
	//********************************************************************************************//
	//                                          Variables                                         //
	//********************************************************************************************//

	volatile String lastBadHtml;

	private View trackInfoView;
	boolean trackInfoShowing;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; cleared when the fetch finishes, fails or is cancelled,
	 * and saved as a Parcelable across recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Filled by setTrackInfo, read by onPrepareDialog and saved in the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;

	protected RecyclerView recyclerView;
	private boolean progressPending;
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * True when the playlist is built at runtime by the playlist manager; it turns on saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;

	/**
	 * Background pass that brings each playlist item's cache entry in line with the network and
	 * the player. It returns whether anything changed, and onPostExecute redraws the list. The
	 * activity field must be set before execute, and it reads the activity's fields from a worker
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio109416 activity;

		@Override protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean refresh = false;

			// Go through the playlist and bring each cache entry up to date
			if(playlist != null && activity.audioCacheService != null)
			{
				// Network state is read once per pass, so every item is judged against the same
				// snapshot.
				final boolean isWifi = NetworkState.isWifi();
				final boolean isConnected = NetworkState.isConnected();

				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist an empty item is used, so isSameTrack is false for
					// every row.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem()
						: AudioItem.empty());

					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String cacheUri = item.uri;
							boolean sameTrack = item.isSameTrack(currentItem);

							if(activity.audioCacheService.containsItem(cacheUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
								// A ready entry stays ready only on Wi-Fi with its file present. A
								// downloaded entry that is not ready becomes ready under the same
								// test, or is reset to NONE otherwise.
								if(cacheItem.ready)
								{
									if(!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemReady(cacheUri, false);
										refresh = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(isWifi && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemReady(cacheUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are queued again when connected, as long as the
								// item is downloadable and not live.
								if(isConnected && state == CacheItem.CacheState.QUEUED)
								{
									// The item is queued for download.
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if(!samePlaylist || !sameTrack)
									{
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}

							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(samePlaylist && sameTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the ready/downloaded checks run.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String cacheUri = item.uri;

							if(activity.audioCacheService.containsItem(cacheUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
								if(cacheItem.ready)
								{
									if(!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemReady(cacheUri, false);
										refresh = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(isWifi && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemReady(cacheUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return (new Boolean(refresh));
		}

		@Override protected void onPostExecute(Object result)
		{
			// The list is redrawn only if the pass changed something and was not cancelled.
			boolean refresh = ((Boolean)result).booleanValue();
			if(!isCancelled() && refresh)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected void onCancelled()
		{
		}
	}

	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;
	private TextView titleView, timeView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Each tick shows or hides the time text and flips blinkVisible, so the time blinks while
	 * paused; stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeView != null)
			{
				if(blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Playlist playlist;
	private PlaylistLoader cacheStatus;

	/**
	 * Replaced in onStart with the saved player type.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Starting colors, replaced by applyThemeColors once a theme or swatch color is known.
	 */
	private int iconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;

	private AudioCacheService audioCacheService;

	/**
	 * autoPlayTrack -1 means no specific track was asked for; autoPlayPending means play track 0
	 * if the service is idle.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;

	private int displayRotation = -1;
	private boolean retaining;

	/**
	 * Created while the activity is built, so the runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Every 1000 ms while the service is playing, it shows the position on the seek bar (if
	 * cached) and the time text, then schedules itself again. A position of -1 shows "0:00", and
	 * once playback stops the cycle ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
