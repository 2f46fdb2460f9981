/*
 * Runs one radio station's list screen. onCreate picks where the list comes from: built straight
 * from the station's arrays, reused from the manager, or loaded by the manager service, which
 * replies by local broadcast and falls back to expanding. The screen binds AudioService in
 * onStart, shares the list with it, and lets its broadcasts drive the controls. In onStop it
 * unbinds and asks the manager to save the list. A track-info request shows dialog 3, whose
 * preparation starts a lookup; its callback fills the trackInfo fields and swaps dialog 3 for
 * dialog 2.
 */
package com.fenvanix.mississippiusa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;

/**
 * A station screen: its list comes from its playlist manager (loaded from the saved file, or
 * expanded from the station's arrays), plays through AudioService, and offers track info and
 * sharing. A station names its resources, its manager and its own track-info callback classes.
 */
abstract class RadioStationActivity extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Every action, broadcast and extra name in this class is built from this prefix, so the
	 * receivers' filters and the intents sent here agree only while both use it.
	 */
	private static final String PREFIX = "com.fenvanix.mississippiusa.";
	private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, the largest age of the saved playlist file the manager is
	 * asked to accept.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
	/**
	 * The callback classes call showDialog(2) and removeDialog(3) with bare numbers, so these two
	 * values must stay 2 and 3.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Context-menu group ids. The item id of each entry carries the row position, which
	 * onContextItemSelected reads back.
	 */
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	// The track-info dialog's content, filled by the screen and by its callback classes.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true when dialog 2 is shown, and cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The item whose lookup is waiting while dialog 3 shows. It is cleared on success, on cancel
	 * and on an asset failure.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/** A live stream whose status page could not be read; it is not asked again. */
	volatile String lastBadHtml;

	Playlist playlist;
	AudioService audioService;
	/**
	 * True when the list goes through the manager service. It also decides whether the refresh
	 * menu item exists and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not opened from the notification. autoPlay clears it on its first
	 * full check, so the list plays automatically at most once.
	 */
	private boolean autoPlayOnStart;
	private MenuItem refreshItem;
	/**
	 * Remembered because spinning can begin before the options menu exists; onCreateOptionsMenu
	 * applies it once refreshItem is found.
	 */
	private boolean refreshSpinning;
	private RecyclerView recyclerView;
	private View trackInfoView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int appNameResId = -1;

	/**
	 * Each tick flips the current-time text between visible and invisible; refreshControls starts
	 * it only while the service is paused on this list.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			View time = findViewById(R.id.time_current);
			if (time != null)
			{
				time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the chain stops by itself
	 * on pause or stop. refreshControls removes it before posting again, so only one chain runs.
	 */
	private final Runnable positionPoll = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && audioService.isPlaying())
			{
				showPosition(audioService.getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** The station's four track arrays: files, titles, descriptions, track types. */
	abstract int[] trackArrays();

	abstract int rowLayout();

	abstract int titleRes();

	abstract Class<?> managerClass();

	abstract Playlist managerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	abstract PlaylistStatus managerStatus();

	/** The manager is loading or expanding. */
	abstract boolean managerLoading();

	/** The manager is saving or expanding. */
	abstract boolean managerSaving();

	abstract boolean managerExpanding();

	abstract ShoutcastInfoTask.DownloadCallback statusCallback(AudioItem item);

	abstract TrackInfoCallback tagCallback(AudioItem item);

	/** Posted when a packaged track's file cannot be opened. */
	abstract Runnable assetFailure(AudioItem item);

	/**
	 * The subclass's simple name keys the playlist file, the manager's action names and the asset
	 * path. For example, a class named Radio109427 uses "Radio109427_playlist.json".
	 */
	private String station()
	{
		return getClass().getSimpleName();
	}

	private String playlistFile()
	{
		return station() + "_playlist.json";
	}

	/**
	 * For LOAD this gives PREFIX + "Radio109427.PlaylistManager.action.LOAD" for a subclass named
	 * Radio109427. The broadcasts registered in onStart are built the same way.
	 */
	private String managerAction(String action)
	{
		return PREFIX + station() + ".PlaylistManager." + action;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(titleRes());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		// A swatch of -1 leaves the controls' background as it is.
		if (controls != null && swatchColor != -1)
		{
			controls.setBackgroundColor(swatchColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes());
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}
		// These lookups assume the buttons exist once the stub above has been inflated.
		// findViewById returning null here would throw.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop})
		{
			findViewById(id).setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		appNameResId = AppInfo.getAppNameResId(this);
		boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
		// Any saved state or a launch from the notification turns automatic playback off.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		}
		int[] arrays = trackArrays();
		playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
		// A list that cannot be expanded is built at once from the resource arrays, and no manager
		// service is involved.
		if (!playlistExpandable)
		{
			Playlist.PlaylistExpander expander = template();
			playlist = expander.withResources(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
			showPlaylist();
		}
		else if (managerPlaylist() != null && savedInstanceState != null)
		{
			playlist = managerPlaylist();
			showPlaylist();
		}
		else if (!managerLoading())
		{
			// Passes a max age of 0 when the info dialog is showing or a lookup is pending, and
			// one day otherwise. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : ONE_DAY_MILLIS);
		}
		else if (managerExpanding())
		{
			startRefreshSpin();
		}
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** A list of this station without tracks yet, with its saved play modes. */
	private Playlist.PlaylistExpander template()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// substring(5) drops the first five characters. For a station named Radio109427 this gives
		// "Radio109427/radio_playlist_481490_504518_109427".
		expander.path = station() + "/radio_playlist_481490_504518_" + station().substring(5);
		expander.id = getClass().getName();
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// valueOf throws IllegalArgumentException if the stored preference is not a constant name.
		// The defaults apply only when the key is absent.
		expander.shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		expander.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return expander;
	}

	private SharedPreferences getPrefs()
	{
		// The file name is fixed, so every station shares the same shuffle and repeat preferences.
		return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(managerAction("action.LOAD"), null, this, managerClass());
		intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile());
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Expands the station's arrays into a new list (the manager fetches the playlist files) and saves it. */
	private void refreshPlaylist()
	{
		// The manager first gets an empty list with the saved modes, which the EXPAND request then
		// fills. The spinner runs until PLAYLIST_EXPANDED, or until an ERROR broadcast whose
		// status is ERROR_EXPANDING.
		setManagerPlaylist(template().build());
		int[] arrays = trackArrays();
		Intent intent = new Intent(managerAction("action.EXPAND"), null, this, managerClass());
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", arrays[0]);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile());
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	private void startRefreshSpin()
	{
		refreshSpinning = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshSpin()
	{
		refreshSpinning = false;
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
	}

	/** Takes the manager's list: the service's copy of it when the service holds the same list. */
	private void takeManagerPlaylist()
	{
		Playlist p = managerPlaylist();
		if (p == null)
		{
			return;
		}
		// The saved modes override whatever the loaded file held, so the toggles stay the same
		// across stations and reloads.
		p.shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		p.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		playlist = p;
		if (audioService != null)
		{
			Playlist current = audioService.getPlaylist();
			// The service is only given this list when it has none, an empty one, or one that
			// isSameAs this list. Otherwise it keeps playing its own list and only the screen
			// shows this one.
			if (current == null || current.size() == 0 || current.isSameAs(p))
			{
				AudioItem playing = audioService.getCurrentItem();
				// The playing item is looked for first with indexOf, then by its uri. For example,
				// an item loaded again from the file that does not match with indexOf is still
				// found by its uri, and the list's current index follows it.
				int index = playing != null ? p.indexOf(playing) : -1;
				if (playing != null && index == -1)
				{
					index = p.indexOfUri(playing.uri);
				}
				if (p.isValidIndex(index))
				{
					p.setCurrentIndex(index);
				}
				p.playerState = audioService.getState();
				audioService.setPlaylist(p);
				// 3 is the same player type that playTrack and onStart send as PLAYER_TYPE.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
		}
		showPlaylist();
	}

	private void showPlaylist()
	{
		// The adapter is created once; later calls only swap its list, which keeps the
		// RecyclerView's adapter in place.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout()));
		}
		else
		{
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
		autoPlay();
	}

	/** Plays the first track once, when the service is stopped or paused on another list. */
	private void autoPlay()
	{
		// Called both from showPlaylist and from onServiceConnected, so it acts when the second of
		// the list and the service arrives.
		if (autoPlayOnStart && playlist != null && playlist.size() > 0 && audioService != null)
		{
			autoPlayOnStart = false;
			// && binds tighter than ||, so this reads isStopped() || (isPaused() && not the same
			// list). A service paused on this very list is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
			{
				// The AutoPlayTrack extra defaults to 0, and a negative value is clamped, so -2
				// becomes 0.
				playTrack(Math.max(getIntent().getIntExtra("AutoPlayTrack", 0), 0));
			}
		}
	}

	private boolean isServicePlaylist()
	{
		// Player broadcasts and most controls act only when this is true, so a service playing
		// another station does not change this screen.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int index)
	{
		if (audioService == null || playlist == null)
		{
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			return;
		}
		// The list is handed over before the play intent, so TRACK_INDEX refers to positions in
		// this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		startService(intent);
	}

	private void send(String action)
	{
		// Calls getClass() on audioService, so every caller checks it for null first.
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; its get() result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (playlist != null)
			{
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() > 0)
				{
					// When the service already plays a list that matches this one, the screen
					// takes the service's instance, so both work on one shared object and one
					// current index.
					if (playlist.isSameAs(current))
					{
						playlist = current;
						((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
					}
				}
				else
				{
					// An empty or null service list is replaced with this one; a different
					// non-empty list is left playing.
					audioService.setPlaylist(playlist);
				}
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				autoPlay();
			}
			refreshControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	/**
	 * PLAYLIST_NOT_LOADED falls back to expanding from the arrays. PLAYLIST_SAVED is registered
	 * but has no branch here, and an ERROR with any status other than ERROR_EXPANDING is ignored.
	 */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (managerAction("broadcast.PLAYLIST_LOADED").equals(action))
			{
				takeManagerPlaylist();
			}
			else if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				refreshPlaylist();
			}
			else if (managerAction("broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				takeManagerPlaylist();
				stopRefreshSpin();
			}
			else if (managerAction("broadcast.ERROR").equals(action)
				&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS")))
			{
				stopRefreshSpin();
			}
		}
	};

	private final BroadcastReceiver playerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!isServicePlaylist())
			{
				return;
			}
			String action = intent.getAction();
			if ((PREFIX + "broadcast.STATE_CHANGED").equals(action))
			{
				refreshControls();
				((PlaylistAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
			}
			else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action))
			{
				showPosition(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
			}
			else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action))
			{
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text shows the no_track string instead.
				setTrackTitle(text == null || text.isEmpty() ? getString(R.string.no_track) : text);
			}
			else if ((PREFIX + "broadcast.ERROR").equals(action))
			{
				String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	};

	private void setTrackTitle(String text)
	{
		((TextView) findViewById(R.id.track_title)).setText(text);
	}

	private void showPosition(int millis)
	{
		((TextView) findViewById(R.id.time_current)).setText(millis < 0 ? "0:00" : TimeFormatter.format(millis));
		((SeekBar) findViewById(R.id.seekbar)).setProgress(Math.max(millis, 0) / 1000);
	}

	/** The controls follow the service: play or pause, the title, the time, the blinking when paused. */
	private void refreshControls()
	{
		// Preparing counts as playing, so the pause button already shows while a stream buffers.
		boolean playing = audioService != null && isServicePlaylist() && (audioService.isPlaying()
			|| audioService.getState() == AudioService.PlayerState.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		if (audioService != null && isServicePlaylist() && audioService.hasTrack())
		{
			setTrackTitle(audioService.getNowPlayingText());
			showPosition(audioService.getPosition());
		}
		else
		{
			setTrackTitle(getString(R.string.no_track));
			showPosition(-1);
		}
		if (audioService != null && isServicePlaylist() && audioService.isPaused())
		{
			blinker.start();
		}
		else
		{
			blinker.stop();
			// The blinker may have stopped while the time was hidden, so it is made visible again
			// here.
			findViewById(R.id.time_current).setVisibility(View.VISIBLE);
		}
		handler.removeCallbacks(positionPoll);
		if (audioService != null && audioService.isPlaying())
		{
			handler.postDelayed(positionPoll, 1000);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Both receivers are registered before binding, so broadcasts caused by the connection are
		// not missed.
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		IntentFilter managerFilter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			managerFilter.addAction(managerAction("broadcast." + name));
		}
		managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(managerReceiver, managerFilter);
		IntentFilter playerFilter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			playerFilter.addAction(PREFIX + "broadcast." + name);
		}
		playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(playerReceiver, playerFilter);
		Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		// A false result from bindService leaves audioService null; play then shows the same toast
		// through playTrack.
		if (!bindService(intent, connection, BIND_AUTO_CREATE))
		{
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
		unbindService(connection);
		audioService = null;
		handler.removeCallbacks(positionPoll);
		blinker.stop();
		// The list is handed to the manager before SAVE, so the file gets this screen's current
		// modes and index. The save is skipped while the manager is already saving.
		if (playlistExpandable && playlist != null && !managerSaving())
		{
			setManagerPlaylist(playlist);
			Intent intent = new Intent(managerAction("action.SAVE"), null, this, managerClass());
			intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile());
			startService(intent);
		}
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = managerStatus();
			// A list that was expanded but never reached SAVED is expanded again. A saved one is
			// reloaded with the one-day age limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			// Any lookup still running is cancelled, and the field is dropped when the screen is
			// destroyed.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The scroll position is read from the live view, so it is current when saved; otherwise
		// the last stored value is kept.
		if (trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play works without a bound service: playTrack then shows the error toast. Without a
			// current index it starts at track 0.
			playTrack(playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0);
		}
		else if (audioService == null)
		{
			return;
		}
		else if (id == R.id.pause)
		{
			send(audioService.getPauseAction());
		}
		else if (id == R.id.stop)
		{
			send(audioService.getStopAction());
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// With the service on this list, the service moves the track. Otherwise only the local
			// list's current index moves and the rows are redrawn, with no playback.
			if (isServicePlaylist())
			{
				send(id == R.id.next ? audioService.getNextAction() : audioService.getPrevAction());
			}
			else if (playlist != null)
			{
				if (id == R.id.next)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
				}
				else
				{
					playlist.previous();
				}
				((PlaylistAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			boolean on = playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(on ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Steps to the next RepeatMode constant in declaration order, and wraps from the last
			// one back to the first.
			setRepeatMode(Playlist.RepeatMode.values()[(mode.ordinal() + 1) % Playlist.RepeatMode.values().length]);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		// The service's list is updated too, because after onServiceConnected it may be a
		// different object from this one.
		if (isServicePlaylist())
		{
			audioService.getPlaylist().shuffleMode = mode;
		}
		// commit() writes synchronously, so the next template() or takeManagerPlaylist reads the
		// new mode.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
			: R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
	}

	private void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		if (audioService != null && isServicePlaylist())
		{
			audioService.setRepeatMode(mode);
		}
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		Toast.makeText(this, mode == Playlist.RepeatMode.OFF ? R.string.repeat_is_off
			: mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song : R.string.repeating_all_songs,
			Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemClick(int position)
	{
		playTrack(position);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null)
		{
			menu.setHeaderTitle(item.title != null ? item.title : getString(R.string.audio_context_menu_title));
			// The row position goes in the item id, and the group id says which action was chosen.
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item == null)
		{
			return super.onContextItemSelected(menuItem);
		}
		if (menuItem.getGroupId() == MENU_TRACK_INFO)
		{
			// Only records the item. Showing dialog 3 runs onPrepareDialog, which starts the
			// lookup.
			pendingItem = item;
			showDialog(GETTING_TRACK_INFO_DIALOG);
			return true;
		}
		if (menuItem.getGroupId() == MENU_SHARE)
		{
			share(nowPlayingText(item));
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/** "Listening to" the track: its title with artist, album and year, and its web address. */
	private String nowPlayingText(AudioItem item)
	{
		// Empty parts are skipped. For example, title "Song", artist "Band", empty album and year
		// "1999" give "Song, Band, 1999", followed by a space and the uri if the item is remote.
		StringBuilder text = new StringBuilder(item.title != null ? item.title : "");
		for (String part : new String[] {item.artist, item.album, item.year})
		{
			if (part != null && !part.isEmpty())
			{
				text.append(", ").append(part);
			}
		}
		if (item.isRemote())
		{
			text.append(text.length() > 0 ? " " : "").append(item.uri);
		}
		return getString(R.string.listening_to, text.toString());
	}

	private void share(String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		if (playlistExpandable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				// refreshPlaylist may run before the menu exists, so a spin that has already
				// started is applied to the item found here.
				startRefreshSpin();
			}
		}
		else
		{
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.share)
		{
			String text = audioService != null && audioService.hasTrack() ? audioService.getNowPlayingText() : null;
			AudioItem playing = audioService != null && audioService.hasTrack() ? audioService.getCurrentItem() : null;
			// The service's now-playing text is shared only when it is real: null, empty or the
			// no_track string fall back to the app name.
			if (text != null && !text.isEmpty() && !text.equals(getString(R.string.no_track)))
			{
				share(getString(R.string.listening_to, text) + (playing != null && playing.isRemote() ? " " + playing.uri : ""));
			}
			else
			{
				share(getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)));
			}
		}
		else if (id == R.id.refresh)
		{
			refreshPlaylist();
		}
		else if (id == R.id.goto_current_track)
		{
			if (playlist != null && playlist.getCurrentIndex() >= 0)
			{
				recyclerView.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				send(audioService.getStopAction());
			}
		}
		else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all)
		{
			setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
				: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
		}
		else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off)
		{
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == TRACK_INFO_DIALOG)
		{
			// The inflated view is kept in a field, because fillRow, the scroll restore and
			// onSaveInstanceState all read from it later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both OK and cancel clear the flag, so a closed dialog is not counted as
					// showing when state is saved.
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, close).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
		}
		if (id == GETTING_TRACK_INFO_DIALOG)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
					}
					pendingTask = null;
					pendingItem = null;
					// Removing the dialog, rather than only dismissing it, means the next
					// showDialog(3) builds a new one and prepares it again.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so the rows are filled from the current field
		// values each time.
		if (id == TRACK_INFO_DIALOG)
		{
			fillRow(R.id.title_text, 0, 0, trackInfoTitle);
			fillRow(R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackInfoArtist);
			fillRow(R.id.album_text, R.id.album_heading, R.id.album_line, trackInfoAlbum);
			fillRow(R.id.year_text, R.id.year_heading, R.id.year_line, trackInfoYear);
			fillRow(R.id.description_text, R.id.description_heading, R.id.description_line, trackInfoDescription);
			fillRow(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, trackInfoShoutcast);
			final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll happens after the view is laid out; scrolling at once could be
			// clamped to 0 before the content has a height.
			scroll.post(new Runnable()
			{
				@Override
				public void run()
				{
					scroll.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Every showing of dialog 3 starts a new lookup for pendingItem.
			startTrackInfoTask();
		}
	}

	/** A row of the track-info dialog, hidden with its heading and line when it has no text. */
	private void fillRow(int textId, int headingId, int lineId, String text)
	{
		// A heading or line id of 0 means the row has none, as for the title. An empty artist, for
		// example, hides the artist's text, heading and line together.
		int visibility = text != null && !text.isEmpty() ? View.VISIBLE : View.GONE;
		((TextView) trackInfoView.findViewById(textId)).setText(text);
		for (int id : new int[] {textId, headingId, lineId})
		{
			if (id != 0)
			{
				trackInfoView.findViewById(id).setVisibility(visibility);
			}
		}
	}

	/** The lookup for the pending track: the stream's status page, or the file's tags. */
	private void startTrackInfoTask()
	{
		final AudioItem item = pendingItem;
		if (item == null)
		{
			// Posted rather than called directly, so the dialog is removed after the show that is
			// preparing it has finished.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
			return;
		}
		if (item.type.isLiveStream())
		{
			// A null uri, or one equal to lastBadHtml, skips the download and shows the dialog
			// with an empty result.
			if (item.uri != null && !item.uri.equals(lastBadHtml))
			{
				ShoutcastInfoTask task = new ShoutcastInfoTask(statusCallback(item));
				pendingTask = task;
				task.execute(item.uri);
			}
			else
			{
				showTrackInfo(item, DownloadResult.empty());
			}
		}
		else if (item.isAsset())
		{
			AssetInfoTask task = new AssetInfoTask(tagCallback(item));
			pendingTask = task;
			String folder = playlist != null ? playlist.folder : null;
			try
			{
				// The file is opened inside the playlist's folder when one is set; folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				task.execute(getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri));
			}
			catch (IOException e)
			{
				// On IOException the pending fields are cleared, and the subclass's failure
				// Runnable is posted to the main handler.
				pendingTask = null;
				pendingItem = null;
				handler.post(assetFailure(item));
			}
		}
		else
		{
			// Neither a live stream nor an asset, so the tags are read from item.uri with the
			// subclass's tag callback.
			ShoutcastTask task = new ShoutcastTask(tagCallback(item));
			pendingTask = task;
			task.execute(item.uri);
		}
	}

	/** Shows the track-info dialog for an item with its stream's status (null or empty for none). */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The pending fields are cleared at once; the dialog work is posted to the main-looper
		// handler, so it runs on the main thread whichever thread calls this.
		pendingTask = null;
		pendingItem = null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				String status = "";
				trackInfoTitle = item.title;
				if (result != null && result != DownloadResult.empty())
				{
					String eol = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
					{
						// The stream's song title goes below the item's title, after two line
						// separators, in the dialog's title row.
						trackInfoTitle = item.title + eol + eol + result.getSongTitle();
					}
					status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
						+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
						+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
						+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
						+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoShoutcast = status;
				// A status result has no tags, so artist, album and year are blanked and their
				// rows hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
			}
		});
	}
}
