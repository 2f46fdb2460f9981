/*
 * Runs a radio playlist screen: it obtains a playlist, shows it in a RecyclerView, and drives
 * playback through a bound AudioService. Playlists arrive in one of two ways. Expandable playlists
 * are loaded, expanded and saved by Radio109426_PlaylistManager through service intents, and
 * results come back as local broadcasts handled by PlaylistManagerReceiver. Other playlists are
 * built directly from resource arrays in onCreate. Playback commands go out as intents to
 * AudioService, and its state, position and title broadcasts update the controls. The fields
 * playlist and audioService are shared by every path and are reconciled in syncServicePlaylist and
 * onServiceConnected. onStart binds and registers receivers, and onStop reverses both.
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
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the PlaylistAdapter rows all call back into onClick, onItemClick and onCreateItemContextMenu
 * below.
 */
public class Radio109426 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
		}
	}

	/**
	 * Receives the audio service broadcasts registered in onStart on the local broadcast manager
	 * and mirrors them onto the play, pause, time and title views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started from another playlist never changes these controls.
			if (!isPlaybackActive())
				return;

			if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
				String statecode = i.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
				i.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws when the extra is missing or names no PlayerState constant,
				// so the sender must always include a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(statecode);
				switch (state) {
					// A new track is being prepared: the title is taken from the service, the
					// pause button is shown, and the seek bar and time start again from zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);

						stopBlinking();

						// The "no track" placeholder is kept as it is. Any other title is blanked,
						// so a stopped player shows no stale track name.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					// While paused, the time view blinks through blinkTimer until another state
					// calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so each row can reflect the new player
				// state.
				RecyclerView.Adapter adapter = Radio109426.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra is in the same units TimeFormatter.format expects. The seek
				// bar is updated only when the view is known, but the time text is always updated.
				if (seekBar != null) {
					int position = i.getIntExtra(
							"com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = i.getIntExtra(
							"com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = i
						.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" placeholder. When the service is
				// stopped, any other title is blanked unless the placeholder is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			} else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
				String error = i.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both replace the activity's
	 * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only matters when
	 * expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if ("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is already playing the old one, and in that case the service is
				// later handed the new one.
				boolean pause = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Repeat is forced OFF on every load, whatever REPEAT_MODE was saved. Shuffle
				// comes from the stored preference through getPlaylistMode.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio109426_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Syncing runs before the list is redrawn, so the new playlist already carries
					// the service's current index and player state when the adapter shows it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A freshly loaded playlist is written back through the manager with the
					// current shuffle and repeat settings applied.
					savePlaylist();
					if (pause) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerControls();

					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			} else if ("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the playlist is rebuilt from resources.
				// Completion arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as the LOADED case, but nothing is saved here because
				// expandPlaylist already asks the manager to save after expanding.
				boolean pause = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio109426_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (pause) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when no playlist was produced, so the spinner
				// never stays running after an expansion attempt.
				stopRefreshAnimation();
			} else if ("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, so it must name a PlaylistStatus
				// constant. Only ERROR_EXPANDING has a visible effect: it stops the refresh
				// animation.
				String statusString = i
						.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			if (!"com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the audio cache's per-item flags with the files on disk, the network state and
	 * the player. doInBackground returns whether any item changed, and onPostExecute redraws the
	 * list only in that case. The caller must set the activity field before executing the task.
	 */
	final class TrackMetadataTask extends
			AsyncTask<Object, Object, Object> {
		Radio109426 activity;

		@Override
		protected final Object doInBackground(Object ... dummy) {
			boolean changed = false;
			// Without both a playlist and a cache service, nothing is touched and the task reports
			// no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			} else {
				// Cached files count as usable only on Wi‑Fi as NetworkState reports it, while
				// queued downloads need just a connection.
				boolean cacheEnabled = NetworkState
						.isWifi();
				boolean downloadEnabled = NetworkState
						.isConnected();
				if (activity.audioService != null) {
					boolean serviceMatchesPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared against an
					// empty item, so no row is treated as the current track.
					AudioItem currentTrack = (serviceMatchesPlaylist) ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked before each item, so cancelling the task in onStop
					// stops the loop between items.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String itemFilename = item.uri;
						boolean isCurrent = item.isSameTrack(currentTrack);

						if (activity.audioCacheService.containsItem(itemFilename)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(itemFilename);

							// A ready item is demoted when its file is missing or the device is
							// not on Wi‑Fi. A DOWNLOADED item is promoted to ready when both
							// conditions hold, and otherwise reset to NONE. Either change marks
							// the result as changed.
							if (cacheItem.ready) {
								if (!(cacheEnabled
										&& activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemReady(
											itemFilename, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled
										&& activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService
											.setItemReady(itemFilename, true);
								} else {
									activity.audioCacheService.setItemStatus(
											itemFilename, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued items are handed to the cache service only if they are
							// downloadable and not live streams. An item still marked PLAYING or
							// STREAMING that is no longer the service's current track is set to
							// STOPPED.
							if (downloadEnabled
									&& status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.type
												.isLiveStream())
									activity.audioCacheService
											.queueDownload(item.uri);
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!serviceMatchesPlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(
										itemFilename,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's cache status mirrors the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// status untouched.
						if (serviceMatchesPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(
										itemFilename,
										(activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService
										.setItemStatus(itemFilename,
												CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the file-based ready and DOWNLOADED rules
					// apply. No playback status is written.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String itemFilename = item.uri;

						if (!activity.audioCacheService.containsItem(itemFilename))
							continue;

						CacheItem cacheItem = activity.audioCacheService
								.getItem(itemFilename);

						if (cacheItem.ready) {
							if (!(cacheEnabled
									&& activity.cachedFileExists(cacheItem.fileName))) {
								activity.audioCacheService.setItemReady(
										itemFilename, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled
									&& activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemReady(
										itemFilename, true);
							} else {
								activity.audioCacheService.setItemStatus(itemFilename,
										CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The boxed flag from doInBackground decides whether rows are redrawn. A cancelled
			// task never touches the list.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Binding target for AudioService. Binding starts in onStart or playTrack and is released in
	 * onStop.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The binder exposes the service through a reference whose get may yield null. That is
			// why the steps below check audioService again.
			audioService = (AudioService) serviceBinder.serviceRef.get();

			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlayerState.Paused)
				startBlinking();

			// Playlist adoption rules. If the service holds a non-empty playlist that matches this
			// one, the activity switches to the service's own instance so both share one index and
			// state. If the service holds no playlist or an empty one, it receives this one. A
			// different non-empty playlist is left playing.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Radio109426.this.playlist.isSameAs(playlist)) {
						Radio109426.this.playlist = playlist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Radio109426.this.recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else {
					audioService.setPlaylist(Radio109426.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index from the launching intent wins over the plain
				// first-launch autoplay. Playback starts only when the service is stopped, or
				// paused on another playlist. Both flags are cleared either way, so autoplay
				// happens at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !Radio109426.this.playlist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !Radio109426.this.playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding target for AudioCacheService. On connect it selects the shared cache file and then
	 * loads and merges this playlist's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio109426_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Disconnection also drops the playlist loader reference.
			cacheBound = false;
			trackLoader = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TrackMetadataTask trackTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound and serviceBinding together keep onStart and playTrack from starting a second
	 * bind while one is in progress or active.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * needRefresh decides whether the refresh menu item is kept. refreshPending remembers an
	 * animation request made before the menu existed.
	 */
	private boolean needRefresh;
	private boolean refreshPending;
	/**
	 * Mirrors the text last put in the title view. It is saved across recreation and compared
	 * against the "no track" placeholder.
	 */
	private String statusText;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * One day in milliseconds. It is passed as the maximum age of the saved playlist file.
	 */
	private static final long CACHED_PLAYLIST_EXPIRY_INTERVAL = 86400000L;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_KEEP = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;
	/**
	 * The item whose track info is being fetched. It is saved as a Parcelable across recreation
	 * and cleared once the dialog content is ready.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isTrackChanged to decide whether a live stream's status page is fetched. It is
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True only on a fresh launch that did not come from a notification. It starts track 0 once
	 * both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	private int swatchColor;

	private static boolean retainEnabled = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	int accentColor = -1;

	private Playlist playlist;
	
	private PlaylistLoader trackLoader;
	/**
	 * Hold the ringtone action and row index across the permission dialogs and system screens. -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor = -536870913;
	private int toolbarColorAlt = -536870913;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareMenu = true;

	/**
	 * Each tick flips the time view between visible and invisible. stopBlinking always restores it
	 * to visible.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkState ? View.VISIBLE
								: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int screenRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra. -1 means none.
	 */
	private int autoPlayTrack = -1;

	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so polling ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 is treated as an unknown position: the seek bar receives it unchanged and
					// the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text such as "Song (Artist, Album, 1999)" from whichever of artist, album and
	 * year are present. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". Remote items append a space and the URI. Without a title, only the URI is used. The
	 * result is always formatted through listening_to, even when the item is null.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackInfo = item.uri;
			} else {
				trackInfo = title;
				String trackAuthor = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasAuthor = (trackAuthor != null && trackAuthor
						.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAuthor || hasAlbum || hasYear) {
					if (hasAuthor) {
						trackInfo += " (";
						trackInfo += trackAuthor;

						if (hasAlbum) {
							trackInfo += ", ";
							trackInfo += trackAlbum;
						}

						if (hasYear) {
							trackInfo += ", ";
							trackInfo += trackYear;
						}

						trackInfo += ")";
					} else if (hasAlbum) {
						trackInfo += " (";
						trackInfo += trackAlbum;

						if (hasYear) {
							trackInfo += ", ";
							trackInfo += trackYear;
						}

						trackInfo += ")";
					} else if (hasYear) {
						trackInfo += " (";
						trackInfo += trackYear;

						trackInfo += ")";
					}
				}

				if (item.isRemote()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * First step of setting a ringtone. The request is stored, and WRITE_EXTERNAL_STORAGE is
	 * checked. When it is already granted, the action runs at once and the pending values are
	 * cleared. Otherwise the system request is made, preceded by a confirm dialog when a rationale
	 * should be shown. The answer comes back in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		int hasWritePermission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingRequestCode is reused as the
										// permission request code, so onRequestPermissionsResult
										// can pick the ringtone, notification or alarm action from
										// it.
										ActivityCompat
												.requestPermissions(
														Radio109426.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON if it is not older than maxAge. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent pmIntent = new Intent(
				"com.fenvanix.mississippiusa.Radio109426.PlaylistManager.action.LOAD", null, this,
				Radio109426_PlaylistManager.class);
		pmIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
				"Radio109426_playlist.json");
		pmIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(pmIntent);
	}

	/**
	 * Completion point for the track-info fetchers. The task and pending item are cleared at once,
	 * and the dialog work is posted to the main handler so the callback may arrive from any
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and
					// showingTrackInfo lets onPrepareDialog fill in the fields.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isTrackChanged(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and, when present, the stream status.
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		// DownloadResult.empty() is compared by identity, so only a real result adds the stream
		// status. A non-empty song title is appended after a blank line, for example "Station",
		// blank line, "Now Song".
		if (result != null && result != DownloadResult.empty()) {
			String lineSep = System
					.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + result.getSongTitle()
					: item.title;

			String online = getString((result.online != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			String currentListenersStr = getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
			String peakListenersStr = getString(
					R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
			String maxListenersStr = getString(
					R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
			String bitRateStr = getString(
					R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

			// Online state, listeners, peak, maximum and bitrate become one status block, one
			// entry per line.
			shoutcastInfo = online + lineSep
					+ currentListenersStr + lineSep
					+ peakListenersStr + lineSep + maxListenersStr
					+ lineSep + bitRateStr;
		} else {
			trackInfoTitle = item.title;

			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Keeps shuffle consistent in three places: this playlist, the service's playlist, and the
	 * PLAYLIST_MODE preference that getPlaylistMode and later loads read. The toast is shown only
	 * for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the repeat mode to the service and this playlist and stores REPEAT_MODE. Playlist
	 * loads and expansions still start with repeat OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The same listener handles both buttons and tells them apart by the button constant.
	 * Cancelling goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener);
		AlertDialog aboutDialog = aboutBuilder.create();
		aboutDialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service is playing this playlist. The buttons are looked up lazily because the views may
	 * not be cached yet.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayer = (playing && isPlaybackActive());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPlayer)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPlayer)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves the cache entry's name to a full path through the cache service. Without a service
	 * or with an empty name, the result is false.
	 */
	boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Any non-null URI counts as changed unless it equals lastBadHtml. A null URI counts as
	 * unchanged.
	 */
	private boolean isTrackChanged(String itemFilename) {
		boolean itemChanged = false;
		if (itemFilename != null) {
			itemChanged = true;
			if (itemFilename.equals(lastBadHtml))
				itemChanged = false;
		}

		return itemChanged;
	}

	/**
	 * Fallback when the app may not write system settings. The user is sent to the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri
										.parse("package:com.fenvanix.mississippiusa"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Copies the service playlist's position and state onto the freshly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist. When the service has no
		// playlist, it simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// Index matching is skipped when the service already holds the activity's current
				// playlist. When the service plays some other playlist that does not match the new
				// one, the method returns and leaves the service alone.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;

					// The service playlist's own index is trusted only if its item is the track
					// the service is actually on. Otherwise the track is looked up in the new
					// playlist, first as an item and then by URI, for example after the list was
					// reordered by a reload.
					int newIndex = currentPlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areSame(currentPlaylist
									.getItem(newIndex), audioService
									.getCurrentItem())) {
						AudioItem currentTrack = audioService
								.getCurrentItem();
						if (currentTrack != null) {
							newIndex = newPlaylist
									.indexOf(currentTrack);
							if (newIndex == -1)
								newIndex = newPlaylist
										.indexOfUri(currentTrack.uri);
						} else {
							newIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// The player state is copied so rows and saved state reflect whether the service
				// is playing. The service then switches to the new playlist instance.
				newPlaylist.playerState = audioService
						.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch colour: the toolbar theme's text colour is used. If the theme attribute
	 * is missing, toolbarColor keeps its previous value. The final colour tints the play, pause
	 * and stop icons and colours the title and time text.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int themeID = ThemeUtils
					.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						themeID));
				toolbarColor = swatchColor;
			}
		} else {
			toolbarColor = swatchColor;
		}

		toolbarColorAlt = toolbarColor;

		// The alternate colour is the themed accent, derived from the chosen toolbar colour.
		int themeID = ThemeUtils
				.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
					themeID), toolbarColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(toolbarColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarColor);

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony present for the ringtone type. Each failure shows a long toast
	 * and stops. On success, SetRingtoneService receives the item, its folder and the ringtone
	 * type.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(index)) ? playlist
					.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The adapter must already exist, because the item is read from it. The service gets this
	 * playlist and a play intent carrying the index. If it is not bound yet, the same intent is
	 * used to bind, and the controls update later in onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		RecyclerView lv = recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) lv.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter
				.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clearing the cached title view makes the next updatePlayerControls call look it up
			// again and fetch the new title from the service.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerControls();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps only the three RingtoneManager types to display names. Any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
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
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a skeleton playlist built by PlaylistExpander as the manager's current playlist.
	 * The intent then sends the resource array ids for files, titles, descriptions and types, and
	 * the manager expands them, saves the JSON and broadcasts PLAYLIST_EXPANDED. The refresh
	 * animation runs until that broadcast or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.fenvanix.mississippiusa.Radio109426.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio109426_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio109426/radio_playlist_481490_504518_109426";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();
		Radio109426_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio109426_track_files);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio109426_track_titles);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio109426_track_descriptions);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio109426_track_types);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
				"Radio109426_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The scroll position
	 * saved under listIndex by savePlaybackState is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio109426));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The same autoplay rule as in onServiceConnected. The && binds tighter, so this
				// reads stopped, or paused on another playlist. An explicit index starts that row,
				// and a pending first-launch autoplay starts row 0.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat preferences live in a named file shared under the AudioActivity name, not
	 * in this activity's own preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the stored PLAYLIST_MODE, then this playlist's mode, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE", null);
			if (name != null)
				mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (-1 becomes 0), the player state name and the current
	 * index into this activity's preferences. refreshPlaylistView reads the row back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central gate used by the receivers and controls: true only while the service is playing a
	 * playlist that matches this one.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Blinking may leave the time view invisible, so it is set back to visible after the timer
	 * stops.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runtime write-settings permission exists from API 23. Earlier versions always count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is refused ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item yet, the request is remembered in refreshPending and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		refreshPending = (refreshItem == null);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is refreshed from the
	 * service only after the cached view reference was cleared, and the time text comes from the
	 * current position. Position polling starts only while playing.
	 */
	private void updatePlayerControls() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000L);
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist must be published as the
	 * manager's current playlist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.fenvanix.mississippiusa.Radio109426.PlaylistManager.action.SAVE", null,
				this, Radio109426_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
				"Radio109426_playlist.json");
		Radio109426_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}


	/**
	 * Negative positions are ignored, which covers RecyclerView's NO_POSITION of -1.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each entry stores the row position as its item id and the action as its group id, and
	 * onContextItemSelected decodes both. Ringtone, notification, alarm and share entries appear
	 * only when their flags allow them.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone) {
				if (hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (canSetNotification)
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);

			if (canSetAlarm)
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio109426_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper whether the parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
	 * request is pending, the flow continues with the storage-permission step. Otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode,
							pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}


	/**
	 * Play hands the service this playlist and starts the current index (0 without a playlist).
	 * Pause and stop forward to the service. Prev and next go through the service when it is
	 * playing this playlist. Otherwise they only move this playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());

				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView lv = Radio109426.this.recyclerView;
					RecyclerView.Adapter adapter = lv.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView lv = Radio109426.this.recyclerView;
					RecyclerView.Adapter adapter = lv.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
			// getPlaylistMode.
			if (getPlaylistMode().equals(Playlist.ShuffleMode.SEQUENTIAL))
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (view.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
			// mode counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
				default:
					break;
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu. -1 marks an entry this
		// menu did not create.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		// Groups that break out of the switch return true even when they did nothing. Only unknown
		// groups reach the superclass.
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO:
				// Only records the item and opens the progress dialog. onPrepareDialog then starts
				// the fetcher that matches the item.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrack = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings())
						requestRingtonePermission(
								REQUEST_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(
								REQUEST_SET_RINGTONE, position);
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (canSetNotification) {
					if (canWriteSettings())
						requestRingtonePermission(
								REQUEST_SET_NOTIFICATION,
								position);
					else
						requestWriteSettingsPermission(
								REQUEST_SET_NOTIFICATION,
								position);
					return true;
				}
				break;
			case MENU_GROUP_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings())
						requestRingtonePermission(
								REQUEST_SET_ALARM, position);
					else
						requestWriteSettingsPermission(
								REQUEST_SET_ALARM, position);
					return true;
				}
				break;
			// Shares the text from describeTrack. If it comes out empty, a listening_to message
			// with the app name is used instead.
			case MENU_GROUP_SHARE:
				if (canShare) {
					String trackInfo = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							trackInfo = describeTrack(selectedItem);

							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent
									.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast
									.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast
								.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Downloads the track and then plays it. The play intent and a nested intent that
			// reloads the playlist JSON are wrapped in PendingIntents with separate request codes
			// from RequestCodes.next, so they cannot replace each other. The bound cache service
			// receives them directly. Otherwise a DOWNLOAD intent carries them to
			// AudioCacheService.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intent = new Intent(
								"com.fenvanix.mississippiusa.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX",
								position);
						intent.putExtra(
								"com.fenvanix.mississippiusa.extra.PLAYER_TYPE",
								3);
						if (playlist != null)
							intent.putExtra(
									"com.fenvanix.mississippiusa.extra.PLAYLIST_ID",
									playlist.id);
						intent.putExtra(
								"com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio109426_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
						Intent loadIntent = Radio109426_PlaylistManager.createLoadIntent(
								this, "Radio109426_playlist.json");
						intent.putExtra(
								"com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(
								this, requestCode, intent, 0);

						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false,
										true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.fenvanix.mississippiusa.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenvanix.mississippiusa.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancels the row's pending download through the cache service. It does nothing unless
			// the service is bound.
			case MENU_GROUP_KEEP:
				if (playlist != null
						&& audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService
								.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the track the service is on, the player position and the cached progress are
			// both reset. For any other row, only the cached progress is reset, which needs the
			// cache service. Rows are redrawn only if something was reset.
			case MENU_GROUP_RESET_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist
							.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean isResettable = isCurrentTrack;

					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(
									playlist.getUri(position), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService
								.setProgress2(
										playlist.getUri(position), 0);
						isResettable = true;
					}

					if (isResettable) {
						RecyclerView lv = recyclerView;
						RecyclerView.Adapter adapter = lv.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService
									.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.fenvanix.mississippiusa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.fenvanix.mississippiusa.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Setup order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView and its layout manager exist before any playlist is shown. Saved state is
	 * restored next, then the launching intent's extras are read, then the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio109426_activity_title);

		// The stub is replaced by the radio_controls layout. It is hidden if inflation yields no
		// view.
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.radio_controls);
			playerControls.setInflatedId(View.NO_ID);
			View view = playerControls.inflate();
			if (view == null)
				playerControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once here and later passed to AppInfo.getAppName for the fallback share text.
		if (accentColor == -1)
			accentColor = AppInfo.getAppNameResId(this);
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrack = startingIntent.getIntExtra(
					"AutoPlayTrack", -1);

			fromNotification = startingIntent.getBooleanExtra(
					"fromNotification", false);
		}

		// Autoplay is armed only for a fresh launch that did not come from a notification.
		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its saved JSON, with a
		// max age of 0 instead of one day if track info was showing or pending. A non-expandable
		// playlist is built here directly from the resource arrays.
		if (!Radio109426_PlaylistManager.isLoading(this)) {
			
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio109426_track_types,
					R.array.Radio109426_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				boolean recentlyLoaded = (showingTrackInfo || pendingTrack != null);
				long loadMaxAge = CACHED_PLAYLIST_EXPIRY_INTERVAL;
				if (recentlyLoaded)
					loadMaxAge = 0;

				loadPlaylist(loadMaxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
						this);
				pe.path = "Radio109426/radio_playlist_481490_504518_109426";
				pe = pe.withResources(this,
						R.array.Radio109426_track_files,
						R.array.Radio109426_track_titles,
						R.array.Radio109426_track_descriptions,
						R.array.Radio109426_track_types
						);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.id = getClass().getName();

				playlist = pe.build();


				refreshPlaylistView();
			}
		} else {
			// When the manager is already busy, its broadcast will deliver the playlist. A fresh
			// start still works out whether the refresh item is needed, and a running expansion
			// restarts the animation.
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist
						.isExpandable(
								this,
								R.array.Radio109426_track_types,
								R.array.Radio109426_track_files);

			if (Radio109426_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 asks applyThemeColor to take the colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * The track-info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress
	 * dialog cancels the running fetch and removes the dialog, so it is rebuilt fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
						this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int ignored) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				AlertDialog aboutDialog = trackInfoBuilder.create();
				return aboutDialog;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned as an always-visible action with its own icon when showShareMenu is set,
		// and removed otherwise.
		if (showShareMenu) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				action.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. An animation requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;


		// Only the reference is dropped here. Unbinding already happened in onStop.
		audioService = null;


		super.onDestroy();
	}

	/**
	 * Returns the superclass result for anything not handled here. Shuffle items leave handled
	 * false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text unless it is the "no track" placeholder, and
			// appends the URI for remote items. Without a track, the playlist's current item is
			// described. If the text is still empty, it falls back to the app name.
			case R.id.share:
				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying
								.equals(getString(R.string.no_track))) {
							trackInfo = getString(R.string.listening_to,
									nowPlaying);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (trackInfo.length() > 0)
								trackInfo += " ";
							trackInfo += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackInfo = describeTrack(playlist.getCurrentItem());
					}
				}

				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * The scroll row and playback state are saved on every pause. retainingInstance is cleared
	 * here and set again only when the instance is retained.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each section (artist, album, year, stream status, description) hides its heading,
			// line and text when the value is empty, and shows them with the text otherwise. An
			// empty title uses track_has_no_title.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						if (trackInfoTitle == null
								|| trackInfoTitle.length() <= 0)
							tv.setText(getString(
									R.string.track_has_no_title));
						else
							tv.setText(trackInfoTitle);

					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View underline = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (underline != null)
							underline.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (underline != null)
							underline.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (underline != null)
							underline.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (underline != null)
							underline.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView
							.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null
							|| trackInfoShoutcast.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (underline != null)
							underline.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (underline != null)
							underline.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					underline = trackInfoView
							.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription == null
							|| trackInfoDescription.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (underline != null)
							underline.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (underline != null)
							underline.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable so it runs after the
							// dialog has been laid out. Before layout, scrollTo would have no
							// content to move through.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.scrollTo(
														0,
														trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			// Picks the fetcher for pendingTrack. A live stream fetches its status page only when
			// isTrackChanged allows and otherwise shows the info at once. An asset is read through
			// an AssetInfoTask from folder/filename. Anything else goes through a ShoutcastTask on
			// its URI. Each fetcher's callback ends in showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem trackItem = pendingTrack;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isTrackChanged(trackItem.uri)) {
							pendingTrack = trackItem;

							ShoutcastInfoTask.DownloadCallback shoutcastListener = new Radio109426StatusPageCallback(this, trackItem);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { trackItem.uri });
							return;
						}

						showTrackInfo(trackItem, DownloadResult.empty());
						return;
					}

					pendingTrack = trackItem;

					TrackInfoCallback infoListener = new Radio109426TagsCallback(this, trackItem);

					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							// Assets live under the playlist's folder when one is set. For
							// example, folder "a" and file "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and a
							// title-only info runnable is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio109426TitleOnlyTrackInfo(this, trackItem));
							}
							return;
						}
					}

					ShoutcastTask remoteTask = new ShoutcastTask(infoListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { trackItem.uri });
					return;
				}

				// With no pending track, the progress dialog is removed in a posted runnable
				// rather than during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The action is chosen by request code and uses the stored row index. Both pending values are
	 * cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the background, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again, and SAVED reloads with a one-day max age.
	 * Other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio109426_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHED_PLAYLIST_EXPIRY_INTERVAL);
			}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the ones read in onCreate. The dialog scroll offset is captured only while
	 * the info dialog is showing; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrack);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", refreshPending);

		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);


	}

	/**
	 * Binding uses a START intent so the service is created if needed. The flags prevent a second
	 * bind. Each receiver is registered only if onStop has cleared it, so registrations are never
	 * doubled.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// The audio receiver listens for state, now-playing text, position, track-change and error
		// broadcasts from the service.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager
						.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
		}

		updatePlayerControls();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the metadata task, unbinds, unregisters all three receivers, and drops cached view
	 * references so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio109426_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (trackTask != null) {
			trackTask.cancel(true);
			trackTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}


		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	/**
	 * A title colour of -1 leaves the controls' background unchanged. The primary colour goes to
	 * applyThemeColor, where -1 again means the theme colour is derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
		if (titleColor != -1) {
			swatchColor = titleColor;

			LinearLayout controlsView =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(swatchColor);
		}

		applyThemeColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout the base activity inflates. It must contain the music_controls stub, the
	 * recycler and the ad container that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
