/*
 * Runs a radio-style audio screen: a playlist in a RecyclerView, a small control bar and a
 * track-info dialog, while playback itself runs in AudioService, which is bound in onStart and
 * driven through start-service intents. The playlist is either built straight from resource arrays
 * or loaded, expanded and saved in the background by Radio109407_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns player
 * broadcasts into button, title and time updates. Callbacks share state through fields: the
 * playlist, the bound service, pending auto-play, pending permission requests and the track-info
 * strings, which survive recreation through the saved-state bundle. Setting a track as a ringtone,
 * notification or alarm sound first checks write-settings permission, then storage permission, and
 * only then starts SetRingtoneService.
 */
package com.fenvanix.mississippiusa;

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
import android.support.v4.view.MenuItemCompat;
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
 * Listens to its own control buttons and to PlaylistAdapter's row-click and context-menu
 * callbacks. The receivers and the cache task are inner classes that read and write this
 * activity's fields directly.
 */
public class Radio109407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean verbose = true;

	private static final long PROGRESS_UPDATE_INTERVAL = 1000L; // In milliseconds.

	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // One day.

	/**
	 * Sent with every play and start request and written into the service's playerType field, so
	 * the service knows which player kind this screen is.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the wait
	 * dialog starts the info fetch, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO        = 2;
	private static final int DIALOG_TRACK_INFO_WAIT   = 3;

	/**
	 * Context-menu group ids say which action a menu item stands for, while the item id carries
	 * the playlist position; onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_GROUP_RINGTONE          = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SND = 2;
	private static final int CONTEXT_GROUP_ALARM_SND        = 3;
	private static final int CONTEXT_GROUP_SHARE            = 4;
	private static final int CONTEXT_GROUP_PLAY             = 11;
	private static final int CONTEXT_GROUP_CACHE            = 12;
	private static final int CONTEXT_GROUP_CANCEL           = 13;
	private static final int CONTEXT_GROUP_REPLAY           = 14;
	private static final int CONTEXT_GROUP_PLAY_ONLY        = 15;
	private static final int CONTEXT_GROUP_PAUSE            = 16;
	private static final int CONTEXT_GROUP_STOP             = 17;
	private static final int CONTEXT_GROUP_RESET_PROGRESS   = 18;
	private static final int CONTEXT_GROUP_DELETE           = 19;
	private static final int CONTEXT_GROUP_SHOW_TRACK_INFO  = 6;

	/**
	 * The first three codes equal the ringtone, notification and alarm context groups (1, 2, 3),
	 * so a context group can be passed straight to requestStoragePermission as its request code.
	 * 50 marks the return from the write-settings screen in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE     = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM        = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS                 = 50;

	/**
	 * The cache service selects this file when it connects, then merges the entries of this
	 * screen's own cache file into it.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Keys in the saved-state bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
	private static final String PARAM_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PARAM_STATUS_TEXT = "StatusText";
	private static final String PARAM_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PARAM_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PARAM_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Keys in this activity's private preferences, written by savePlaylistState;
	 * refreshPlaylistView reads the list index back to restore the scroll position.
	 */
	private static final String PARAM_LIST_INDEX = "listIndex";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
	private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio109407.CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose track info is being fetched: non-null from the menu choice until the result is
	 * shown or the wait dialog is cancelled, and parcelled so that a recreated activity picks the
	 * fetch up again.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri for which no info fetch is started, as checked by differsFromLastBad; volatile,
	 * so a value written on another thread is visible here.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch (no saved state and not opened with fromNotification); track 0
	 * starts once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true for playlists that the playlist
	 * manager expands.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingDialog;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int defaultColor;
	/**
	 * The permission request in flight: the request code (or context group) and the playlist
	 * position it applies to, with -1 in both meaning none. Together they carry the user's choice
	 * across the settings screen and the permission dialog.
	 */
	private int pendingRequestCode;
	private int pendingRequestExtra;
	private PlayerType playerType;
	private Toast toast;
	private int controlColor;
	private int controlColorAlt;
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	private boolean blinkVisible;
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that constructs the activity.
	 */
	private final Handler mainHandler;
	private int lastRotation;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
	 * -1 once it has been acted on.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection audioCacheConnection;
	private BlinkTimer blinker;
	private Runnable progressUpdater;

	/**
	 * Sets defaults and builds the service connections and runnables that onStart, the receivers
	 * and syncPlaybackUi use later; no view or service is touched yet.
	 */
	public Radio109407() {
		defaultColor = -1;
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		controlColor = -536870913;
		controlColorAlt = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuVisible = true;
		blinkVisible = false;
		mainHandler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;

		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Takes the service out of the binder's reference; syncPlaybackUi then draws the
				// controls from the service's state right away.
				ServiceBinder audioServiceBinder = (ServiceBinder) service;
				audioService = (AudioService) audioServiceBinder.serviceRef.get();
				serviceBound = true;
				syncPlaybackUi();

				// A service paused on this playlist makes the time text blink, the same as a
				// Paused broadcast would.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				// Reconciles the playlists. A service with an empty playlist takes ours. A service
				// already holding the same playlist keeps its own copy, which this screen and the
				// adapter adopt so that both show the live index and state. A service holding a
				// different playlist is left alone.
				if (playlist != null && audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);

					} else if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}

					// Auto-play happens only when the service is stopped, or paused on some other
					// playlist. For example, reopening the screen while this playlist is paused
					// keeps the pause instead of restarting playback. An explicit AutoPlayTrack
					// takes priority over the fresh-launch start at track 0, and both requests are
					// used up here whether or not anything played.
					boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
					boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsSame);
					if (autoPlayTrack >= 0) {
						if (mayAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (mayAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; audioService keeps its last value.
				serviceBound = false;
			}
		};

		audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder audioCacheServiceBinder = (ServiceBinder) service;
				// Selects the default cache file first, then merges this screen's cache file into
				// it.
				audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();
				cacheServiceBound = true;

				audioCacheService.selectCache(DEFAULT_CACHE_FILENAME);
				audioCacheService.loadAndMerge("Radio109407_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheServiceBound = false;
				pendingDialog = null;
			}
		};

		// Each tick flips the time text between visible and invisible; the blinker is started on
		// pause and stopped by the Playing, Stopped and Preparing states.
		blinker = new BlinkTimer(new Runnable () {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Updates the time once and posts itself again after PROGRESS_UPDATE_INTERVAL only while
		// the service is playing, so the loop ends on its own after a pause or stop and is
		// restarted by syncPlaybackUi.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar == null) { // Update the time text.
						int position = audioService.getPosition();
						// -1 means the service has no position, which is shown as 0:00.
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) { // Post a delayed recursive call of this runnable to keep updating.
							timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
						}
						return;
					}

					int serviceProgress = audioService.getPosition();

					if (serviceProgress != -1) {
						seekBar.setProgress(serviceProgress);
						setTimeText(TimeFormatter.format(serviceProgress));
					} else {
						seekBar.setProgress(serviceProgress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) { // Post a delayed recursive call of this runnable to keep updating.
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
			}
		};
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String nameForAnalytics = getString(R.string.Radio109407_activity_title);
		return nameForAnalytics;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String typeForAnalytics = "Radio";
		return typeForAnalytics;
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = themeHelper.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;

	}

	/**
	 * Runs when the user returns from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is checked
	 * again: if writing is now allowed, the stored group and position go on to the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestExtra);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Play, pause and stop go to the service as start-service
	 * intents and need a bound service. Previous and next go to the service only when it is
	 * playing this playlist; otherwise they just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}
			// The service is given this playlist first, so the play action starts from our current
			// index; with no playlist, the index extra is 0.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE);
			startService(intent);
			eventPrefix();
			getActivityTitleForAnalytics();

		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

		} else if (viewId == R.id.prev) {
			// When the service plays another playlist or none, only the highlighted row moves and
			// nothing starts playing.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode when there is
			// one.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			// A null playlist or repeat mode counts as OFF. Each tap steps OFF to ONE_TRACK, then
			// ALL_TRACKS, then back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the playlist position added by onCreateItemContextMenu; -1 means an item
	 * without one and goes to the base class. The group picks the action. The sound-setting groups
	 * need write-settings and then storage permission. Download, delete and cancel go to
	 * AudioCacheService, directly when its reference is held and by intent otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();
		switch (group) {

			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// When settings are writable, the flow goes straight to storage permission;
					// otherwise the settings screen comes first and onActivityResult resumes the
					// chain.
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_GROUP_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, itemId);
					}
				}
				break;

			case CONTEXT_GROUP_NOTIFICATION_SND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_GROUP_NOTIFICATION_SND, itemId);
					} else {
						requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION_SND, itemId);
					}
				}
				break;

			case CONTEXT_GROUP_ALARM_SND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(CONTEXT_GROUP_ALARM_SND, itemId);
					} else {
						requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_SND, itemId);
					}
				}
				break;

			case CONTEXT_GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The wait dialog's onPrepareDialog starts the fetch for pendingItem, so
						// pendingItem must be set before showDialog.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;

			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						final AudioItem clipItem = playlist.getItem(itemId);
						if (clipItem != null) {
							String clipText = buildListeningText(clipItem);
							if (clipText.length() == 0) {
								clipText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, clipText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Plays a downloadable, non-live track by downloading it first. The play request is
			// wrapped in a PendingIntent and handed to the cache service as its autoplay intent,
			// together with a PendingIntent that reloads this screen's playlist file. Items that
			// are missing, not downloadable or live streams are skipped but still count as
			// handled.
			case CONTEXT_GROUP_PLAY: {
				if (playlist == null) {
					return true;
				}

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					return true;
				}

				if (!audioItem.isDownloadable()) {
					return true;
				}

				if (audioItem.type.isLiveStream()) {
					return true;
				}

				String cacheKey = audioItem.uri;

				// Each PendingIntent gets a fresh request code, because with flags 0 getService
				// would return an existing matching PendingIntent that still holds its old extras,
				// such as another track index.
				int requestCode = RequestCodes.next();

				final Playlist clipPlaylist = playlist;
				final String newTitle = audioItem.title;
				final Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE);

				if (clipPlaylist != null) {
					playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", clipPlaylist.id);
				}

				playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109407_PlaylistManager.getActionPrefix());

				if (newTitle != null && !newTitle.isEmpty()) {
					playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", newTitle);
				}

				final Intent loadIntent = Radio109407_PlaylistManager.createLoadIntent(this, "Radio109407_playlist.json");
				playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent finalIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (finalIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// When the cache service reference is held it is called directly; otherwise the
				// same request travels as a DOWNLOAD intent, with the autoplay flag and the
				// PendingIntent as extras.
				if (audioCacheService != null) {
					audioCacheService.download(cacheKey, false, true, finalIntent);

				} else {
					final Intent cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", cacheKey);
					cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", finalIntent);
					startService(cacheIntent);
				}

				eventPrefix();

				getActivityTitleForAnalytics();

				return true;
			}

			case CONTEXT_GROUP_CACHE: {
				if (playlist == null) {
					return true;
				}

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					return true;
				}

				if (!audioItem.isDownloadable()) {
					return true;
				}

				if (audioItem.type.isLiveStream()) {
					return true;
				}

				String cacheKey = audioItem.uri;

				// Only queues the download; nothing plays afterwards, so AUTOPLAY is false.
				if (audioCacheService != null) {
					audioCacheService.queueDownload(cacheKey);

				} else {
					final Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", cacheKey);
					intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			// Unlike play and cache, deletion does not check downloadability or live streams; the
			// item's uri is the cache key.
			case CONTEXT_GROUP_DELETE: {
				if (playlist == null) {
					return true;
				}

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					return true;
				}

				String cacheKey = audioItem.uri;

				if (audioCacheService != null) {
					audioCacheService.deleteItem(cacheKey);

				} else {
					final Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", cacheKey);
					startService(intent);
				}
				break;
			}

			case CONTEXT_GROUP_CANCEL: {
				if (playlist == null) {
					return true;
				}

				// Cancel has no intent fallback, so it does nothing unless the cache service
				// reference is held.
				if (audioCacheService == null) {
					return true;
				}

				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					return true;
				}

				String cacheKey = audioItem.uri;
				audioCacheService.cancelDownload(cacheKey);
				break;
			}

			case CONTEXT_GROUP_REPLAY:
			case CONTEXT_GROUP_PLAY_ONLY:
				playTrack(itemId);
				eventPrefix();
				getActivityTitleForAnalytics();
				break;

			// Rewinds the item's saved progress. If the item is the service's current track on
			// this playlist, the player position is reset as well; otherwise only the cached
			// progress is cleared, which needs the cache service. The list is redrawn only when
			// something was actually reset.
			case CONTEXT_GROUP_RESET_PROGRESS: {
				boolean replayed = false;

				if (audioService != null && playlist != null) {

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						replayed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							replayed = true;
						}
					}

					if (replayed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing; any other row is ignored.
			case CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isNowPlaying) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isNowPlaying) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and the list, restores the saved fields, then picks where the playlist
	 * comes from. An expandable playlist is loaded from its saved file in the background, while a
	 * plain one is built from resource arrays at once. Auto-play waits until both the playlist and
	 * the service are available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio109407_activity_title);

		// Swaps in the radio control layout; NO_ID makes the inflated view keep the id set in that
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while still null, and updatePlayControls uses the same lazy
		// lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultColor starts at -1 and is set once here from AppInfo; it is later passed to
		// AppInfo.getAppName when building share text.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		boolean playing = false;

		// Restores what onSaveInstanceState wrote. A restored pendingItem means a track-info fetch
		// was running, which makes the playlist load below pass zero instead of the one-day age
		// limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(PARAM_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				playing = true;
			}

			trackTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(PARAM_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(PARAM_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_IS_EXPANDABLE);
		}

		boolean mightResume = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to start, and an intent flagged fromNotification
			// suppresses the fresh-launch auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			mightResume = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && !mightResume);

		if (!Radio109407_PlaylistManager.isLoading(this)) { // The playlist hasn't been expanded yet.
			// Expandable playlists go through the manager: the saved copy is loaded with a one-day
			// age limit, or with a limit of 0 while track info is showing or being fetched. Other
			// playlists are built here from the resource arrays and shown right away.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio109407_track_types, R.array.Radio109407_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale((showingTrackInfo || playing) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				// Builds the playlist synchronously from the track resource arrays, with repeat
				// off, the saved shuffle mode and the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio109407/radio_playlist_481490_504518_109407";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio109407_track_files, R.array.Radio109407_track_titles, R.array.Radio109407_track_descriptions, R.array.Radio109407_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else {
			// A load or expansion is already running. The flags are recomputed only when there is
			// no saved state, and the spinner is shown again if an expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio109407_track_types, R.array.Radio109407_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio109407_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no text color is known yet, so the toolbar theme's text color is used.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the managed dialogs. DIALOG_TRACK_INFO is filled in later by onPrepareDialog from the
	 * track fields; its OK button and cancel both clear showingTrackInfo, so the dialog is saved
	 * as closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				return builder.create();
			}

			case DIALOG_TRACK_INFO_WAIT: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// Cancelling the wait stops the running fetch and removes the dialog, so the next
				// showDialog builds it afresh.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is either pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner request made before the menu existed is replayed
	 * through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops an unfinished track-info fetch and drops the service reference; unbinding happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items marked unhandled still run their action and then fall through to the base class.
	 * Refresh saves the scroll state and expands the playlist again from resources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				eventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			// The share text is the service's now-playing text when it has a track and that text
			// is not the no_track string, plus the uri for remote items. Failing that it is the
			// playlist's current item, and failing that the app name.
			case R.id.share: {
				String shareText = "";
				String audioTitle;

				if (audioService != null && audioService.hasTrack()) {
					audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, audioTitle);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += nowPlayingItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll position and player state on every pause, so refreshPlaylistView can scroll
	 * back to the same row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills every field from the
	 * track strings; for the wait dialog it starts the background fetch suited to the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO: {
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its string is non-empty; otherwise all
				// three are GONE, so no empty section remains.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null) {
						trackTitleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistHeadingLineView != null) {
							artistHeadingLineView.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistHeadingLineView != null) {
							artistHeadingLineView.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumHeadingLineView != null) {
							albumHeadingLineView.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumHeadingLineView != null) {
							albumHeadingLineView.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearHeadingLineView != null) {
							yearHeadingLineView.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearHeadingLineView != null) {
							yearHeadingLineView.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastHeadingLineView != null) {
							shoutcastHeadingLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastHeadingLineView != null) {
							shoutcastHeadingLineView.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionHeadingLineView != null) {
							descriptionHeadingLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll offset is applied through post, after the dialog has
								// laid out its text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionHeadingLineView != null) {
							descriptionHeadingLineView.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}

				}
				break;
			}

			case DIALOG_TRACK_INFO_WAIT: {
				if (pendingItem != null) {
					// Live streams get a status-page fetch, unless the uri equals lastBadHtml; in
					// that case the dialog shows the title with an empty result right away.
					if (pendingItem.type.isLiveStream()) {
						if (!differsFromLastBad(pendingItem.uri)) {
							showTrackInfo(pendingItem, DownloadResult.empty());
							break;
						}

						final AudioItem pendingTrack = pendingItem;
						ShoutcastInfoTask.DownloadCallback dlistener = new Radio109407StatusPageCallback(this, pendingTrack);

						pendingItem = pendingTrack;
						ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(dlistener);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(pendingTrack.uri);

					} else {
						final AudioItem pendingTrack = pendingItem;
						pendingItem = pendingTrack;
						final TrackInfoCallback dlistener = new Radio109407TagsCallback(this, pendingTrack);

						// Bundled assets are read through a file descriptor and other items are
						// fetched by uri. If opening the asset fails, the task and pending item
						// are cleared and a title-only info runnable is posted instead.
						if (pendingTrack.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(dlistener);
							trackInfoTask = assetInfoTask;
							AssetFileDescriptor descriptor = null;
							try {
								String relativePath = pendingTrack.uri;
								String relativeFolder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the uri when the
								// folder is non-empty: folder audio and uri a.mp3 give
								// audio/a.mp3.
								if (relativeFolder != null && !"".equals(relativeFolder)) {
									relativePath = relativeFolder + "/" + relativePath;
								}
								descriptor = getAssets().openFd(relativePath);
								assetInfoTask.execute(descriptor);

							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Radio109407TitleOnlyTrackInfo(this, pendingTrack));
								}
							}

						} else {
							ShoutcastTask shoutcastTask = new ShoutcastTask(dlistener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(pendingTrack.uri);
						}
					}

				} else {
					// With nothing pending, the track-info dialog is removed on a later pass of
					// the main loop.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues the sound-setting choice once storage permission is granted, using the position
	 * kept in pendingRequestExtra; a denial does nothing further. The pending state is cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

            case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

            case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * On return to the screen, only expandable playlists are refreshed: an EXPANDED status starts
	 * a new expansion, a SAVED status loads the file if it is more than a day old, and any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}

		AdHelper.refresh();

		PlaylistStatus status = Radio109407_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();

		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and fetch state that onCreate restores. The scroll offset is read from the
	 * live dialog only while it is showing; otherwise none is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable(PARAM_GETTING_TRACK_INFO, pendingItem);
		}

		bundle.putString(PARAM_LAST_BAD_HTML, lastBadHtml);

		bundle.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(PARAM_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(PARAM_TRACK_INFO_TITLE, trackTitle);
		bundle.putString(PARAM_TRACK_INFO_ALBUM, trackAlbum);
		bundle.putString(PARAM_TRACK_INFO_ARTIST, trackArtist);
		bundle.putString(PARAM_TRACK_INFO_YEAR, trackYear);
		bundle.putString(PARAM_TRACK_INFO_SHOUTCAST, trackShoutcast);
		bundle.putString(PARAM_TRACK_INFO_DESCRIPTION, trackDescription);

		bundle.putBoolean(PARAM_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		bundle.putBoolean(PARAM_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PARAM_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		bundle.putString(PARAM_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service unless it is already bound or a bind is pending, then registers the
	 * three local receivers. The null checks keep repeated onStart calls from binding or
	 * registering twice, and onStop undoes each step. syncPlaybackUi redraws from a service that
	 * is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, stops cache
	 * syncing, then unbinds and unregisters. trackTitleView and seekBar are dropped so they are
	 * looked up again, which also makes the next syncPlaybackUi rewrite the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio109407_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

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

		hideRefreshProgress();
	}

	/**
	 * A swatch color of -1 means none is available; in that case only the text colors are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills a row's long-press menu. Every item's id is the row position, which
	 * onContextItemSelected reads back. Ringtone is offered only on devices with a phone radio,
	 * and nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		int i = position;
		Playlist clipList = playlist;
		if (clipList != null && clipList.isValidIndex(i)) {
			AudioItem clipItem = clipList.getItem(i);
			if (clipItem != null) {
				menu.setHeaderTitle(clipItem.title);
				menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (isPhone()) {
					menu.add(CONTEXT_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SND, i, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SND, i, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A textColor of -1 takes the text color of the toolbar theme attribute, when one is set; any
	 * other value is used as given. The result tints the play, pause and stop icons and colors the
	 * title and time text.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int explicitThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (explicitThemeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, explicitThemeId));
			}
		} else {
			controlColor = textColor;
		}

		controlColorAlt = controlColor;
		int textColorAltThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (textColorAltThemeId != 0) {
			controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textColorAltThemeId), controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
	 * the same path, modes and id is handed over through setCurrentPlaylist before the EXPAND
	 * intent is sent, and the intent also asks the manager to save afterwards. The spinner stays
	 * until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109407_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio109407/radio_playlist_481490_504518_109407";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio109407_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109407_track_files);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109407_track_titles);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109407_track_descriptions);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109407_track_types);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109407_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * True only when the cache service is held and a file exists at the path it reports for this
	 * name; a null or empty name gives false.
	 */
	private boolean isCacheReady(String filePath) {
		if (audioCacheService != null && filePath != null && filePath.length() > 0) {
			File f = new File(audioCacheService.getItemPath(filePath));
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests a load of the saved playlist file with maxAge in milliseconds.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED falls
	 * back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.LOAD", null, this, Radio109407_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109407_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share line: the title, then album, artist and year in parentheses joined by
	 * commas, then the uri for remote items, all wrapped in listening_to. For example, title Song,
	 * album Blue, no artist, year 1999 and a remote item give Song (Blue, 1999) followed by a
	 * space and the uri. With no title the uri alone is used, and a null item gives an empty
	 * argument.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String itemTitle = "";
		if (audioItem != null) {
			itemTitle = audioItem.title;

			if (itemTitle != null && itemTitle.length() > 0) {

				String clipAlbum = audioItem.album;
				String clipArtist = audioItem.artist;
				String clipYear = audioItem.year;

				boolean hasAlbum = (clipAlbum != null && clipAlbum.length() > 0);
				boolean hasArtist = (clipArtist != null && clipArtist.length() > 0);
				boolean hasYear = (clipYear != null && clipYear.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += clipAlbum;
						if (hasArtist) {
							itemTitle += ", " + clipArtist;
						}

						if (hasYear) {
							itemTitle += ", " + clipYear;
						}

					} else if (hasArtist) {
						itemTitle += clipArtist;
						if (hasYear) {
							itemTitle += ", " + clipYear;
						}

					} else if (hasYear) {
						itemTitle += clipYear;
					}
					itemTitle += ")";
				}

				if (audioItem.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += audioItem.uri;
				}

			} else {
				itemTitle = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					itemTitle = audioItem.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, itemTitle);
		return text;
	}

	/**
	 * The playlist is set as the manager's current playlist before the SAVE intent goes out.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.action.SAVE", null, this, Radio109407_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109407_playlist.json");
		Radio109407_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String eventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1, along with the playlist's player state name and current index. commit writes
	 * synchronously, so the values are on disk when this returns.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

		int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePos == -1) {
			firstVisiblePos = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(PARAM_LIST_INDEX, firstVisiblePos);

				if (playlist != null) {
					editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri counts as not
	 * different.
	 */
	private boolean differsFromLastBad(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index, provided both the
	 * adapter row and the service exist. trackTitleView is cleared so the next syncPlaybackUi
	 * writes the new title. If the service is not bound, the play intent is also used to bind, and
	 * onServiceConnected then redraws the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));

		AudioItem audioItem = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Attaches or updates the adapter with the current playlist and scrolls back to the row saved
	 * by savePlaylistState. It then applies any pending auto-play under the same rule as
	 * onServiceConnected: only when the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109407));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int topIndex = preferences.getInt(PARAM_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {
				boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Also keeps the text in statusText, which is saved and restored across recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * for the ringtone type a phone-capable device. Each failure shows a toast and stops. On
	 * success, the item, the folder and the type go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE name takes priority; without one, the mode comes from the playlist,
	 * then the service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

	/**
	 * Write-settings permission exists from API 23 on; earlier releases are treated as always
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as a phone; otherwise any phone type other than NONE
	 * does.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request before anything else so the result callbacks can continue it. Without the
	 * permission, it either shows a rationale dialog first or asks at once, and
	 * onRequestPermissionsResult takes over from there. With the permission, the sound is set
	 * straight away and the pending state is cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio109407.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								}

								// The negative button falls through to default and clears the
								// pending request, the same as a cancel.
								case DialogInterface.BUTTON_NEGATIVE: {}
								default: {
									pendingRequestCode = -1;
									pendingRequestExtra = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestExtra = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
				startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM:
				startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. The
	 * ringtoneType argument is a context group; it is stored where onActivityResult passes it on
	 * as a storage request code.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		pendingRequestCode = ringtoneType;
		pendingRequestExtra = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE: {}
						default: {
							pendingRequestCode = -1;
							pendingRequestExtra = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
			});
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, which can be separate
	 * objects, and saves its name under PLAYLIST_MODE so getPlaybackMode prefers it later. A null
	 * or empty toast text shows nothing, since menu choices pass null.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the playlist, and stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons, so it must switch on which button fired; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered so that
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Takes a fetch result, clears the pending fetch and posts the UI work to the main handler. A
	 * result other than DownloadResult.empty() supplies the song title and the stream-status
	 * lines; otherwise only the item title is shown. Artist, album and year are set empty, so
	 * those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_WAIT);

						String sep = System.getProperty("line.separator");
						String shoutcast = "";

						if (result != null && result != DownloadResult.empty()) {
							// With item title Morning and song title Tune, the dialog title reads
							// Morning, a blank line, then Tune; an empty song title leaves just
							// Morning.
							trackTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;

							// The status lines are online or offline, current and unique
							// listeners, peak listeners, maximum listeners and bitrate, each on
							// its own line.
							shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
										+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
										+ getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
										+ getString(R.string.metadata_max_listeners, result.maxListeners) + sep
										+ getString(R.string.metadata_bitrate, result.bitrate);

						} else {
							trackTitle = item.title;
						}

						trackShoutcast = shoutcast;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(DIALOG_TRACK_INFO);
						differsFromLastBad(item.uri);
					}
				});
			}
	}

	/**
	 * Redraws the title, time and buttons from the service, but only when the service is playing
	 * this playlist. The title is rewritten only when trackTitleView is null, which playTrack and
	 * onStop arrange. While playing, it starts the progressUpdater loop.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String time = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
				setTimeText(time);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Play is hidden and pause shown only when isPlaying is true and the service is playing this
	 * playlist; the stop button is left untouched.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean isThisPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both must exist and the service's playlist must be the same as ours under isSameAs; the
	 * receivers and the controls depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Hands a newly loaded list to the service without losing its place. A service with no
	 * playlist simply takes the list. If the service's list equals the current playlist, no index
	 * search is done. If it holds the same playlist, the current index carries over, as shown
	 * below. A different playlist in the service is left alone. Otherwise, the service's player
	 * state is copied onto the list before it is installed.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				if (audioServicePlaylist.isEqualTo((Object)(playlist))) {
				} else if (audioServicePlaylist.isSameAs(newList)) {
					int oldIndex = audioServicePlaylist.getCurrentIndex();
					// The old index is kept when it still holds the playing item. For example, if
					// the list was reordered and index 3 now holds another item, the playing item
					// is looked up in newList by item and then by uri, and the result is applied
					// only if it is a valid index.
					boolean matchPosition = (oldIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem()));
					if (matchPosition) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							oldIndex = newList.indexOf(nowPlayingItem);
							if (oldIndex == -1) {
								oldIndex = newList.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newList.isValidIndex(oldIndex)) {
						newList.setCurrentIndex(oldIndex);
					}
				} else {
					return;
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Turns player broadcasts into UI changes, ignoring all of them unless the service is playing
	 * this playlist. The STATE extra must name a PlayerState constant, since valueOf rejects other
	 * names. After any state change, the list is redrawn so rows show their new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {

					case Playing: {
						syncPlaybackUi();
						updatePlayControls(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Stopped resets the seek bar and time, stops the blinking, and clears the
					// title unless it already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayControls(false);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}

					// Paused keeps the time text blinking until another state stops it.
					case Paused: {
						updatePlayControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					// Preparing shows the new title right away and resets progress before playback
					// begins.
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}

			} else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped blanks the title instead, unless the title reads no_track. For example,
				// stopped with the title Tune, an update leaves the title empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);

			} else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * current playlist with repeat off and the saved shuffle mode, sync it into the service and
	 * redraw. LOADED also saves the list, while the EXPAND request already asked the manager to
	 * save. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compatibility is judged against the old playlist before it is replaced: the
				// service counts as compatible when it holds no playlist or the same one.
				boolean playlistIsCompatible = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio109407_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();
					if (playlistIsCompatible) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					syncPlaybackUi();
					// Resumes blinking when the service is paused on the newly loaded list.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsCompatible = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist newList = Radio109407_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playlistIsCompatible) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				hideRefreshProgress();
			} else if ("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.mississippiusa.Radio109407.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; save and load errors change nothing
				// here.
				String statusStr = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
				if (statusStr != null) {

					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						case ERROR_SAVING: {}
						case ERROR_LOADING: {}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's result broadcasts; both actions are received,
	 * but neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs in the background to bring cache entries in line with the files on disk and with the
	 * player. radio must point to the activity before execute is called. The task returns whether
	 * any entry changed, and onPostExecute redraws the list. The loops check isCancelled, so
	 * onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio109407 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsNotifyDataSetChanged = false;

			Playlist list = radio.playlist;
			if (list != null && radio.audioCacheService != null) {
				// readyOnDisk needs Wi-Fi as well as the file, so when not on Wi-Fi every entry
				// marked ready is marked not ready.
				final boolean isWiFi = NetworkState.isWifi();
				final boolean downloadAllowed = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean matchIndex = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, nowPlayingItem is the empty item,
					// so no row matches it.
					AudioItem nowPlayingItem = matchIndex ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = radio.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;

							boolean match = audioItem.isSameTrack(nowPlayingItem);

							// Ready entries that are missing on disk are unmarked; DOWNLOADED
							// entries become ready if the file exists and NONE if it does not.
							if (radio.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.ready) { // item is marked ready
									boolean readyOnDisk = isWiFi && radio.isCacheReady(cacheItem.fileName);
									if (!readyOnDisk) { // but is not on disk
										radio.audioCacheService.setItemReady(uri, false);
										needsNotifyDataSetChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean readyOnDisk = isWiFi && radio.isCacheReady(cacheItem.fileName);
									if (readyOnDisk) { // and is on disk
										radio.audioCacheService.setItemReady(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsNotifyDataSetChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are queued again while connected, but only for
								// downloadable, non-live tracks. A PLAYING or STREAMING entry that
								// is no longer the current track becomes STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // only with downloading tracks, not live streams
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!matchIndex || !match) { // reset playing item not playing anymore
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needsNotifyDataSetChanged = true;
									}
								}
							}

							if (matchIndex && match) { // it's the currently playing item
								CacheItem.CacheState stateValue;

								// Streaming playback is recorded as STREAMING, local playback as
								// PLAYING and a pause as PAUSED; in any other player state the
								// entry is left as it is.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										stateValue = CacheItem.CacheState.STREAMING;
									} else {
										stateValue = CacheItem.CacheState.PLAYING;
									}

								} else if (radio.audioService.isPaused()) {
									stateValue = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								radio.audioCacheService.setItemStatus(uri, stateValue);
								needsNotifyDataSetChanged = true;
							}
						}
					}

				} else {
					// Without a service, only the ready and DOWNLOADED reconciliation runs, and
					// entries that need no change leave the flag unset.
					final int count = radio.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;

							if (radio.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.ready) { // item is marked ready
									boolean readyOnDisk = isWiFi && radio.isCacheReady(cacheItem.fileName);
									if (!readyOnDisk) { // but is not on disk
										radio.audioCacheService.setItemReady(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean readyOnDisk = isWiFi && radio.isCacheReady(cacheItem.fileName);
									if (readyOnDisk) { // and is on disk
										radio.audioCacheService.setItemReady(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								needsNotifyDataSetChanged = true;
							}

						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return new Boolean(needsNotifyDataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * result is the Boolean from doInBackground; the list is redrawn only when the task was
		 * not cancelled and some entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsNotifyDataSetChanged = (Boolean)result;
			final boolean needsNotify = (!isCancelled() && needsNotifyDataSetChanged);

			if (needsNotify && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
