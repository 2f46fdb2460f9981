/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next to a bound AudioService as start intents. The
 * service answers through local broadcasts, which the inner receivers turn into title, time,
 * button and list updates. onCreate inflates the controls and starts loading, onStart binds the
 * service and registers receivers, onServiceConnected reconciles the two playlists and may
 * auto-play, and onStop saves, unbinds and unregisters. Context-menu actions cover track info
 * dialogs filled by background tasks, ringtone setting behind permission checks, sharing, and
 * cache download or delete requests.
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
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for the adapter, so refreshPlaylistView passes this in both places.
 */
public class Radio109397 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/** Dialog id of the track info dialog. */
	static final private int TRACK_INFO_DIALOG_ID = 2;
	/** Dialog id of the progress dialog shown while track info is retrieved. */
	static final private int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/** Context menu groups and permission request codes. */
	static final private int SET_RINGTONE_REQUEST = 1;
	/**
	 * Values 1 to 6 serve twice: as context-menu group ids set in onCreateItemContextMenu, and as
	 * runtime-permission request codes, so onRequestPermissionsResult can tell ringtone,
	 * notification and alarm apart without extra state.
	 */
	static final private int SET_NOTIFICATION_SOUND_REQUEST = 2;
	static final private int SET_ALARM_SOUND_REQUEST = 3;
	static final private int SHARE_REQUEST = 4;
	static final private int TRACK_INFO_REQUEST = 6;
	/**
	 * Groups 11 to 19 are dispatched in onContextItemSelected by group id, with the list position
	 * carried as the menu item id; onCreateItemContextMenu in this class adds items for groups 1
	 * to 4 and 6.
	 */
	static final private int DOWNLOAD_AND_PLAY_ITEM_REQUEST = 11;
	static final private int DOWNLOAD_ITEM_REQUEST = 12;
	static final private int CANCEL_DOWNLOAD_REQUEST = 13;
	static final private int PLAY_ITEM_REQUEST = 14;
	static final private int RESUME_ITEM_REQUEST = 15;
	static final private int PAUSE_ITEM_REQUEST = 16;
	static final private int STOP_ITEM_REQUEST = 17;
	static final private int RESET_ITEM_REQUEST = 18;
	static final private int DELETE_AUDIO_FILE_REQUEST = 19;

	/** Request code used when asking for the write settings permission. */
	static final private int WRITE_SETTINGS_REQUEST = 50;

	/** Constant specifying a shared preferences filename. */
	static final private String ACTIVITY_PREFERENCES = "com.fenvanix.mississippiusa.AudioActivity";
	/** Constant specifying a shared preferences key. */
	static final private String LIST_INDEX = "listIndex";
	/** Constant specifying a shared preferences key. */
	static final private String PLAYER_STATE = "playerState";
	/** Constant specifying a shared preferences key. */
	static final private String CURRENT_TRACK = "currentTrack";
	/**
	 * One file name is sent with the load, expand and save requests, so all three act on the same
	 * stored playlist.
	 */
	static final private String PLAYLIST_FILENAME = "Radio109397_playlist.json";
	/**
	 * Extra keys and actions sent to AudioService, the playlist manager and AudioCacheService;
	 * renaming one changes what those services are sent.
	 */
	static final private String TRACK_INDEX_EXTRA = "com.fenvanix.mississippiusa.extra.TRACK_INDEX";
	static final private String PLAYER_TYPE_EXTRA = "com.fenvanix.mississippiusa.extra.PLAYER_TYPE";
	static final private String PLAYLIST_FILENAME_EXTRA = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
	static final private String FROM_URI_EXTRA = "com.fenvanix.mississippiusa.extra.FROM_URI";
	static final private String AUTOPLAY_EXTRA = "com.fenvanix.mississippiusa.extra.AUTOPLAY";
	/**
	 * Used by both the download-and-play and the plain download fallbacks, which differ only in
	 * the AUTOPLAY extra and the pending intent.
	 */
	static final private String CACHE_DOWNLOAD_ACTION = "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD";

	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it with this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

	//region nominal
	int appNameResId = -1;
	/**
	 * The pending pair holds the ringtone request code and the list position awaiting a permission
	 * answer; -1 in either means nothing pending. pendingRingtoneType holds a position, not a
	 * RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private int toolbarSwatchColor;
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * One Toast is kept so showToast can replace its text instead of queueing a new toast per
	 * message.
	 */
	private Toast toast = null;
	/**
	 * Initial value only; applyToolbarColor overwrites it and derives toolbarTint from it.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTint = -536870913;
	//endregion

	//region Audio service
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindPending keeps onStart from issuing
	 * a second bindService while one is outstanding. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	//endregion

	//region Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set by audioCacheServiceConnection; the cache actions test audioCacheService itself for null
	 * and fall back to start intents.
	 */
	private boolean cacheServiceBound;
	//endregion

	//region Ringtone service
	private boolean canSetRingtone = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers, and onContextItemSelected
	 * checks the same flag again before acting.
	 */
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private SetRingtoneReceiver setRingtoneReceiver;
	//endregion

	int trackInfoScrollY;
	/**
	 * Toggled on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so Runnables posted from the track info paths run on the thread
	 * that created it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means no track requested. It is read from the AutoPlayTrack extra and consumed (set back
	 * to -1) by whichever of refreshPlaylistView and onServiceConnected first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager localBroadcastManager;

	//region Playlist management
	/** The playlist currently being used by the application. */
	private Playlist playlist;

	/** If false turn off ability to expand an empty playlist. */
	private boolean playlistExpandable;

	/** If true auto play the first track when the audio activity is started. */
	private boolean autoPlayOnStart;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configurationChanging;

	/** Instance of PlaylistManagerReceiver for receiving intents from playlist service */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoader cacheLoader;
	//endregion

	//region User interface elements
	/** Reference to the playlist */
	protected RecyclerView playlistView;
	/** Instance of the layout manager being used */
	protected LinearLayoutManager layoutManager;

	/** The refresh menu item, if shown */
	private MenuItem refreshMenuItem;

	/** Set to true if animating the refresh action */
	private boolean refreshInProgress;
	/** Set to true if the activity needs a refresh action to be shown */
	private boolean needRefreshAction;

	/** Reference to the seek bar, if any. */
	private SeekBar seekBar;

	/** Reference to the track title */
	private TextView trackTitleView;

	/** Reference to the current playing time */
	private TextView timeCurrentView;

	/** Reference to the "Play" button */
	private ImageButton playButton;

	/** Reference to the "Pause" button */
	private ImageButton pauseButton;

	/** Reference to the "Stop" button */
	private ImageButton stopButton;

	/** View for track info dialog. */
	private View trackInfoView;

	/** Task that synchronizes the audio cache with the playlist */
	private CacheSyncTask cacheSyncTask;
	//endregion

	//region Track info dialog
	/** true when the Track Info dialog is showing */
	boolean showingTrackInfo;

	/** Current track title for the Track Info dialog */
	String trackTitle;
	/** Album name for the current track */
	String trackAlbum;
	/** Artist name for the current track */
	String trackArtist;
	/** Year the current track was published */
	String trackYear;
	/** Shoutcast status message from the server */
	String trackShoutcast;
	/** Current track description */
	String trackDescription;

	/** Item being queried for track information */
	AudioItem trackInfoItem;

	/** Async task to get track information when an item is long clicked. */
	TrackInfoTask trackInfoTask;
	//endregion

	//region Track info cancellation
	volatile String lastBadHtml;
	/**
	 * Bundle keys written in onSaveInstanceState and read back under the same keys in onCreate;
	 * changing a key on one side drops that value on recreation.
	 */
	private static final String TRACK_TITLE = "TrackInfoTitle";
	private static final String TRACK_ARTIST = "TrackInfoArtist";
	private static final String TRACK_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_YEAR = "TrackInfoYear";
	private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";
	private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	//endregion

	private String statusText;

	/**
	 * True when html is non-null and differs from lastBadHtml. A null url is never new, so
	 * onPrepareDialog shows the dialog with an empty DownloadResult instead of starting a status
	 * fetch.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Set the ringtone for the indicated item, asking for the storage permission first if needed.
	 *
	 * @param requestCode The request code identifying the kind of sound to set
	 * @param position    The position (index) of the item to use
	 */
	private void saveRingtoneWithPermission(int requestCode, int position)
	{
		int permission;

		// Stored before any prompt, because the permission answer arrives asynchronously and
		// onRequestPermissionsResult reads the position back from pendingRingtoneType.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// check for storage permission
		permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission nothing is set now; the ringtone is set later in
		// onRequestPermissionsResult if the user grants it.
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, a confirm dialog explains first. OK
			// requests the permission under the remembered code; Cancel, back or an outside tap
			// clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio109397.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});

			}
			else
			{
				// requestCode doubles as the permission request code, which is how
				// onRequestPermissionsResult later picks ringtone, notification or alarm.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already held: the request code maps to a RingtoneManager type and the
			// sound is set at once. Any other code sets nothing, but the pending pair is still
			// cleared below.
			switch (requestCode)
			{
				case SET_RINGTONE_REQUEST:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SET_NOTIFICATION_SOUND_REQUEST:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SET_ALARM_SOUND_REQUEST:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for PLAYLIST_FILENAME and passes maxAgeMillisecs
	 * through unchanged, for example 86400000 (one day) from onCreate and onRestart, or 0 when
	 * track info was open. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.action.LOAD",
			null, this, Radio109397_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the track info fields from a finished fetch. The task and queried item are cleared
	 * first, so onSaveInstanceState stops recording a pending fetch; the dialog work itself is
	 * posted to handler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the cached progress dialog, so the next track info
					// request creates a fresh one through onCreateDialog.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					String shoutcast = "";

					// Listener details are built only for a non-null result that is not the same
					// object DownloadResult.empty() returns; otherwise the title alone is shown
					// and the shoutcast section stays empty.
					if (null != result && result != DownloadResult.empty())
					{
						String separator = System.getProperty("line.separator");

						// show current status
						String status;
						StringBuilder empty = new StringBuilder();

						// A non-empty song title is appended after a blank line: station "KXYZ"
						// and song "Artist - Song" give "KXYZ", two line separators, then "Artist
						// - Song".
						if (result.getSongTitle().length() > 0)
						{
							trackTitle = item.title + separator + separator + result.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						// The first line of the status text is the online or offline string,
						// chosen by result.online being 0 or not.
						empty.append(getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).
							append(separator);
						status = empty.toString();

						empty = new StringBuilder();
						// Each statistic goes on its own line: status, current and unique
						// listeners, peak, maximum, then bitrate with no trailing separator.
						shoutcast = empty.append(status).
							append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).
							append(separator).
							append(getString(R.string.metadata_peak_listeners, result.peakListeners)).
							append(separator).
							append(getString(R.string.metadata_max_listeners, result.maxListeners)).
							append(separator).
							append(getString(R.string.metadata_bitrate, result.bitrate)).
							toString();
					}
					else
					{
						trackTitle = item.title;
					}

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those three sections for every result shown here.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A new track starts scrolled to the top; onSaveInstanceState later replaces
					// this with the live offset while the dialog shows.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Set the shuffle mode of the playlists and remember it.
	 *
	 * @param mode    The new shuffle mode
	 * @param message Message to show, or null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is written to the activity's playlist and to the service's playlist separately,
		// because they can be different objects. It is then persisted so getPlaylistMode returns
		// it when a playlist is next built or loaded.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// PLAYLIST_MODE lives in the shared ACTIVITY_PREFERENCES file, not the activity-private
		// file that holds the list position.
		SharedPreferences prefs = getActivityPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before the toast is shown
				// and before any later getPlaylistMode call.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode of the playlists and remember it.
	 *
	 * @param mode    The new repeat mode
	 * @param message Message to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter rather than a direct field write, then the
		// activity playlist is updated and the name stored under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getActivityPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Get the description for use in a sharing the specified track.
	 *
	 * @param item An AudioItem
	 * @return A description of the item for use in sharing
	 */
	private String describeTrack(AudioItem item)
	{
		// Starts empty; an item with neither a title nor a uri leaves it empty before it is
		// wrapped in the listening_to string.
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (null != title && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (null != artist && artist.length() > 0);
				boolean haveAlbum = (null != album && album.length() > 0);
				boolean haveYear = (null != year && year.length() > 0);

				// Only the parts present go in brackets. Title "Blue", no artist, album "Sky",
				// year "1999" gives "Blue (Sky, 1999)"; with none of the three, the bare title is
				// used.
				if (haveArtist || haveAlbum || haveYear)
				{
					StringBuilder empty = new StringBuilder();
					empty.append(title).append(" (");

					if (haveArtist)
					{
						empty.append(artist);

						if (haveAlbum)
						{
							empty.append(", ").append(album);
						}

						if (haveYear)
						{
							empty.append(", ").append(year);
						}
					}
					else if (haveAlbum)
					{
						empty.append(album);

						if (haveYear)
						{
							empty.append(", ").append(year);
						}
					}
					else if (haveYear)
					{
						empty.append(year);
					}

					empty.append(")");
					title = empty.toString();
				}

				description = title;

				// Remote items add their uri after a space, so a shared text can be followed back
				// to the stream.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += item.uri;
				}
			}
			else
			{
				// Without a title the uri alone describes the item, and it is not appended a
				// second time.
				String url = item.uri;
				if (null != url && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, so callers receive
		// the formatted text, not the bare description.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Display a dialog that requests a confirmation, with OK and Cancel buttons.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
		cancelListener)
	{
		// The same listener handles OK and Cancel and tells them apart by the button constant it
		// receives; the cancel listener covers back and outside taps, which fire no button.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Update the Play and Pause buttons to show the current state.
	 *
	 * @param isPlaying true if playback is active
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing;

		// Playing counts only when the service is playing this activity's playlist, so playback
		// from another playlist leaves Play shown. Exactly one of Play and Pause is visible
		// afterwards, and each view is looked up on first need and then cached.
		playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Below Android M (API 23) writing system settings needs no runtime grant, so it is
		// treated as allowed there.
		boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

		return result;
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// The pending pair is stored first because the answer returns through onActivityResult,
		// which continues with saveRingtoneWithPermission only if both values are still set.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// OK opens the system write-settings screen for the package named in
							// the uri; its result returns with WRITE_SETTINGS_REQUEST.
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * Bring the service's playlist in line with the given playlist and attach it to the service.
	 *
	 * @param newPlaylist The playlist to attach
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Attaches newPlaylist to the service. When the service already holds a playlist that is
		// not equal to the activity's but is the same list as newPlaylist, newPlaylist first takes
		// over the service's current track and player state. If the service holds a different
		// list, the method returns without attaching anything.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// Compared against the field playlist; the receivers set playlist to newPlaylist
				// before calling, so both refer to the same object there.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different list keeps its own playback; attaching newPlaylist would replace
					// what the service is playing.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// use the service's current track as the current index
					int activeTrackIndex = servicePlaylist.getCurrentIndex();

					// The service list's index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is looked up in newPlaylist by item,
					// then by uri: service index 4 but the playing item found at 2 gives 2.
					if (activeTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							activeTrackIndex = newPlaylist.indexOf(currentItem);
							if (activeTrackIndex == -1)
							{
								activeTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							activeTrackIndex = -1;
						}
					}

					// An index not valid for newPlaylist, including -1, leaves newPlaylist's
					// current index as it was.
					if (newPlaylist.isValidIndex(activeTrackIndex))
					{
						newPlaylist.setCurrentIndex(activeTrackIndex);
					}
				}

				// note the player state may be stopped
				newPlaylist.playerState = audioService.getState();
			}

			// attach the playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing; otherwise the single cached Toast is reused so a new
		// message replaces the one on screen.
		if (null != text && text.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Apply the toolbar color to the various items that need the same look.
	 *
	 * @param colorOrTransparent either a valid color or -1 to use the theme default
	 */
	private void applyToolbarColor(int colorOrTransparent)
	{
		// -1 selects the toolbar theme's text color; if the theme attribute is absent,
		// toolbarColor keeps its earlier value. Any other value is used as given.
		if (colorOrTransparent == -1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (0 != themeId)
			{
				colorOrTransparent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColor = colorOrTransparent;
			}
		}
		else
		{
			toolbarColor = colorOrTransparent;
		}

		toolbarTint = toolbarColor;
		// toolbarTint defaults to toolbarColor and becomes the theme's accent color, with
		// toolbarColor as the fallback, when the toolbar theme exists.
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (0 != themeId)
		{
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN repaints the icon shape entirely in the color while keeping only the icon's
			// alpha, so Play, Pause and Stop match the title and time text.
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView)
		{
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView)
		{
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the ringtone for the indicated item.
	 *
	 * @param position The position (index) of the item to use
	 * @param type     The type of ringtone to set (ringtone, alarm sound, and notification sound)
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		boolean storageAvailable;
		String storageState;

		// Checks run in order (mounted external storage, a playlist, a valid item, not a live
		// stream, then telephony for ringtones), and the first failure shows a long toast and
		// stops.
		storageState = Environment.getExternalStorageState();
		storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);

		if (storageAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String cannotSetMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, cannotSetMessage, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Devices without a phone radio can still set notification and alarm
						// sounds; only TYPE_RINGTONE is refused here.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Item, playlist folder and sound type go to SetRingtoneService, which
						// does the work; its outcome comes back as RINGTONE_SET or ERROR
						// broadcasts to SetRingtoneReceiver.
						intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String cannotSetMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, cannotSetMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Update the current position indicator in the time UI element.
	 */
	private void setTimeText(String text)
	{
		// The time view is looked up on first use and cached; onStop does not clear it, unlike the
		// title view and seek bar.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Timer that makes the time text blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible; the tick rate is set
			// inside BlinkTimer. Ticks are skipped until the time view has been found.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates timecode while audio is playing.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Refreshes the seek bar and time text from the service position and reschedules
			// itself one second later only while the service reports playing, so the chain ends on
			// its own at the first run after playback stops.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position; the time then shows 0:00 rather than a
					// formatted negative value.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Continue updating position if the player is playing.
					if (audioService.isPlaying())
					{
						// Posted on whichever view exists, seek bar first, so the next update runs
						// on that view's UI thread.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					// Continue updating position if the player is playing.
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets the track title field
	 */
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the title view is missing, so onSaveInstanceState keeps
		// it and the Stopped and now-playing handlers can compare it with the no_track string.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Get the user-visible name for the specified ringtone type.
	 *
	 * @param type The type of ringtone (RingtoneManager.TYPE_XXX)
	 * @return The name of the specified type
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		// Only the three RingtoneManager types used in this class have names; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	/**
	 * Call the audio service to start or restart playing the specified item.
	 */
	private void playTrackAt(int index)
	{
		// The playlist's current index moves even if the item lookup or the service below fails,
		// so the list highlights the chosen row either way.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter, not the playlist, so an index the adapter cannot
		// supply plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (null != item && audioService != null)
		{
			// The service is given this playlist before the play intent, so TRACK_INDEX_EXTRA is
			// an index into this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra(TRACK_INDEX_EXTRA, index);
			startService(playIntent);

			// Clearing the cached title view makes updateNowPlayingUi fetch the view again and
			// reset the now-playing text for the new track.
			trackTitleView = null;

			// see if we've already bound to the AudioService
			if (!serviceBound)
			{
				// bind to the AudioService
				serviceBindPending = true;
				// Without a binding the play intent also serves as the bind intent, and the method
				// returns; the UI update then happens in onServiceConnected.
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// update the controller UI to react to changes in audio state
			updateNowPlayingUi();
		}
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		Intent intent;

		// The expansion happens in the playlist manager service; the finished list comes back as a
		// PLAYLIST_EXPANDED broadcast, which stops the refresh animation started here.
		intent = new Intent("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio109397_PlaylistManager.class);

		// A template playlist with the stored shuffle mode, repeat OFF and this class name as id
		// is handed to the manager through a static setter before the intent starts.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio109397/radio_playlist_481490_504518_109397";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// tell the expander what the current playlist is
		Radio109397_PlaylistManager.setCurrentPlaylist(builder.build());

		// tell the expander what resources will expand the playlist
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109397_track_files);
		// The four resource arrays (files, titles, descriptions, track types) are passed by id;
		// the manager reads their contents.
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109397_track_titles);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio109397_track_descriptions);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio109397_track_types);

		// tell the expander where the saved playlist should go
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);

		// save the expanded playlist
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// SAVE_AFTER_EXPANDING makes the manager write the result to PLAYLIST_FILENAME, so the
		// next load can use it.
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Load the playlist into the list view or update status if it is already loaded.
	 */
	private void refreshPlaylistView()
	{
		SharedPreferences prefs;

		// Nothing happens before onCreate has set up the RecyclerView.
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only handed the new playlist, so the layout
		// manager and scroll state survive reloads.
		if (playlistView.getAdapter() == null)
		{
			// create and set the adapter
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109397));
		}
		else
		{
			PlaylistAdapter playlistAdapter = ((PlaylistAdapter) playlistView.getAdapter());
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's private file, where savePlaybackState writes
		// LIST_INDEX; it is separate from ACTIVITY_PREFERENCES, which holds the modes.
		prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// restore scroll position to list
			int listIndex = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist && audioService != null)
		{
			// An explicit autoPlayTrack wins over autoPlayOnStart; both wait until the service and
			// a playlist exist.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a paused track from this list is not restarted from the start.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				// Consumed even when nothing played, so the request fires at most once.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a start request there is nothing to do; the return skips the reset below
				// because the flag is already false.
				if (!autoPlayOnStart)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}

			// Cleared after either branch, so a later call, such as after a PLAYLIST_LOADED
			// broadcast, does not auto-play again.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Get the shared preferences of the audio activities.
	 */
	private SharedPreferences getActivityPreferences()
	{
		// Shared across the audio activities by file name; MODE_PRIVATE keeps it to this
		// application.
		SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Get the shuffle mode to apply to a new playlist.
	 *
	 * @return the desired shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getActivityPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		// Without a stored mode the order is: activity playlist, then service, then SEQUENTIAL.
		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				return playlist.shuffleMode;
			}

			if (null != audioService)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Save the list position, the player state and the current track.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// save current list position
			SharedPreferences prefs;
			// The first fully visible row is saved; NO_POSITION (for example, an empty list)
			// becomes 0, so refreshPlaylistView scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// Everything here depends on the layout manager, so nothing is saved before onCreate
			// has run.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Tests whether the audio service is playing this activity's playlist.
	 *
	 * @return true if playing this activity's playlist
	 */
	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds the same playlist, whatever its player state; callers that
		// need active playback also check isPlaying.
		boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

		return playing;
	}

	/**
	 * Tests whether the device has telephony. Not true for pad devices.
	 *
	 * @return true if the device has telephony; otherwise false
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		boolean needAnimation;

		// With the refresh item present its action view expands now; otherwise refreshInProgress
		// is set, and onCreateOptionsMenu starts the animation once it finds the item.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needAnimation = false;
		}
		else
		{
			// don't have the refresh menu item yet
			needAnimation = true;
		}

		// True only when the animation could not start yet; onSaveInstanceState stores this flag
		// so a recreated activity starts it again.
		refreshInProgress = needAnimation;
	}

	/**
	 * Collapses the action view if the item exists and always clears refreshInProgress, so a later
	 * menu rebuild does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Update the title, time and play/pause buttons to reflect the state of the audio service.
	 */
	private void updateNowPlayingUi()
	{
		// see if the audio service is playing this playlist
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Runs only while the service holds this playlist. Without a track, the time shows
			// 0:00 and only the buttons are updated.
			if (audioService.hasTrack())
			{
				// The title is fetched only when the cached view is null, which playTrackAt and
				// onStop force, so titles set by broadcasts are not replaced on every call.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int duration = audioService.getPosition();

				// Despite the variable name, this is the current position; -1 shows 0:00.
				setTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// update the time indicator in 1 second; the updater repeats while the service is playing
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// update toggle state of player buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Ask the playlist manager to save the current playlist.
	 */
	private void savePlaylistState()
	{
		Intent intent;

		intent = new Intent("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.action.SAVE", null,
			this, Radio109397_PlaylistManager.class);

		intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);

		// The intent carries only the file name, so the playlist itself is handed to the manager
		// through its static setter before the service starts.
		Radio109397_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id is the action code and its item id is the list position;
		// onContextItemSelected reads the position back as resId.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_REQUEST, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in
			// setRingtoneFromItem.
			if (canSetRingtone && hasTelephony())
			{
				menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(SET_NOTIFICATION_SOUND_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(SET_ALARM_SOUND_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(SHARE_REQUEST, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Gets the title of the activity for use in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio109397_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Test whether the activity handles custom window colors.
	 *
	 * @return True if the activity handles custom colors; otherwise false
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Get an array of the names of the parent classes of the activity.
	 *
	 * @return An array of class names
	 */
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
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Test whether the activity uses a Toolbar.
	 *
	 * @return {@code true} if the activity uses a Toolbar other than the ActionBar; otherwise {@code false}
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen is handled here; its resultCode is not used because the
		// grant is read directly through canWriteSettings.
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
			{
				// see if access to write settings has been granted
				boolean settingsGranted = canWriteSettings();

				if (settingsGranted)
				{
					// do the ringtone operation the user requested
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						// On grant, the pending ringtone step continues into the
						// storage-permission stage; saveRingtoneWithPermission stores the same
						// values again.
						saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}

		// The superclass sees every result, including WRITE_SETTINGS_REQUEST.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle clicks on the player controls.
	 *
	 * @param v click target
	 */
	@Override
	public void onClick(View v)
	{
		if (null != v)
		{
			int id = v.getId();

			// Dispatch is by view id, so the same listener serves all player controls inflated
			// from the controls layout.
			if (id == R.id.play)
			{
				// start playing current track
				if (audioService != null)
				{
					// Play always re-attaches this playlist, so the service plays from this list
					// even if another was loaded. The track is the playlist's current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// tell the service which track to play
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE_EXTRA, 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// pause playing
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// stop playing
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and Next go to the service only while it holds this playlist; otherwise
				// they just move the local current index and redraw the list without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				boolean shuffleOn;
				Playlist.ShuffleMode mode;
				String message;

				// Based on the effective mode from getPlaylistMode, so the stored preference
				// decides; any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
				mode = getPlaylistMode();
				shuffleOn = mode != Playlist.ShuffleMode.SEQUENTIAL;

				if (shuffleOn)
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				else
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}

				setShuffleMode(mode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode;
				String message = null;
				boolean set = true;

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// playlist's mode (OFF without a playlist); an unlisted mode changes nothing.
				mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					}
					default:
					{
						set = false;
					}
				}

				if (set)
				{
					setRepeatMode(mode, message);
				}
			}
		}
	}

	/**
	 * Update the UI when a context menu item is selected.
	 *
	 * @param item Context menu item
	 * @return True if the menu item was handled; otherwise, false
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int resId = item.getItemId();

		// The item id carries the list position set in onCreateItemContextMenu; -1 marks entries
		// not built there, and those go to the superclass.
		if (resId == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Dispatch is by group id, which is the action code from onCreateItemContextMenu.
		switch (item.getGroupId())
		{
			case TRACK_INFO_REQUEST:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(resId);
					if (currentItem != null)
					{
						currentItem.type.isLiveStream();
						trackInfoItem = currentItem;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// background fetch for trackInfoItem.
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case SET_RINGTONE_REQUEST:
			{
				if (canSetRingtone)
				{
					// Ringtone actions first need write-settings access (always available below
					// Android M), then storage permission inside saveRingtoneWithPermission.
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(SET_RINGTONE_REQUEST, resId);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, resId);
					}
				}

				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST:
			{
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, resId);
					}
					else
					{
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, resId);
					}
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST:
			{
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, resId);
					}
					else
					{
						requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, resId);
					}
				}
				break;
			}
			case SHARE_REQUEST:
			{
				if (canShare)
				{
					AudioItem currentItem;
					Intent intent = null;
					String shareText = null;
					int errorId = -1;

					if (playlist != null)
					{
						currentItem = playlist.getItem(resId);

						if (currentItem != null)
						{
							shareText = describeTrack(currentItem);

							if (shareText.length() == 0)
							{
								// use generic description
								shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
					}

					if (errorId != -1)
					{
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Text-only share through ACTION_SEND; the system chooses the receiving
						// app.
						intent = new Intent(Intent.ACTION_SEND);
						// create a MIME type for plain text
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case DOWNLOAD_AND_PLAY_ITEM_REQUEST:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(resId);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						PendingIntent pendingIntent;

						// Two request codes from RequestCodes.next keep these PendingIntents
						// distinct, because extras are not compared when the system matches an
						// existing PendingIntent.
						int requestCode = RequestCodes.next();

						Playlist itemPlaylist = playlist;
						String itemTitle = currentItem.title;

						Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
							null,
							this,
							AudioService.class);

						intent.putExtra(TRACK_INDEX_EXTRA, resId);
						intent.putExtra(PLAYER_TYPE_EXTRA, 3);

						if (null != itemPlaylist)
						{
							intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", itemPlaylist.id);
						}

						intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio109397_PlaylistManager.getActionPrefix());

						if (null != itemTitle && !itemTitle.isEmpty())
						{
							intent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", itemTitle);
						}

						// ask the service to reload the playlist when it starts
						Intent loadIntent = Radio109397_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						// The nested PendingIntent reloads the saved playlist, so the play request
						// can find the list even if this activity is gone.
						intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Flags 0 means a matching existing PendingIntent is reused as is; the
						// fresh request code keeps this one from matching an earlier one.
						pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (null != pendingIntent)
						{
							// AudioCacheService may still be loading
							if (null != audioCacheService)
							{
								// With the cache service connected the download is requested
								// directly; otherwise a DOWNLOAD start intent carries the same
								// uri, autoplay flag and PendingIntent.
								audioCacheService.download(currentItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent playIntent;

								// getApplicationContext is used for the explicit intent; it names
								// the same AudioCacheService component.
								playIntent = new Intent(CACHE_DOWNLOAD_ACTION,
									null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra(FROM_URI_EXTRA, currentItem.uri);
								playIntent.putExtra(AUTOPLAY_EXTRA, true);
								playIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(playIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case DOWNLOAD_ITEM_REQUEST:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(resId);

					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Same routing as download-and-play, but with AUTOPLAY false and no
							// pending play request.
							audioCacheService.queueDownload(currentItem.uri);
						}
						else
						{
							Intent downloadIntent;

							downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_URI_EXTRA, currentItem.uri);
							downloadIntent.putExtra(AUTOPLAY_EXTRA, false);

							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_REQUEST:
			{
				// Cancelling has no start-intent path, so it takes effect only while the cache
				// service is connected.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist.getItem(resId);

					if (currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			}
			case PLAY_ITEM_REQUEST:
			case RESUME_ITEM_REQUEST:
			{
				// Play and Resume both go through playTrackAt, which restarts the chosen index
				// from its own play intent.
				playTrackAt(resId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case PAUSE_ITEM_REQUEST:
			{
				// Pause and Stop act only when the chosen row is the service's current track of
				// this same playlist, so a context menu on another row cannot pause unrelated
				// playback.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case STOP_ITEM_REQUEST:
			{
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case RESET_ITEM_REQUEST:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;

					// The service position rewinds only for this playlist's current track; stored
					// progress for the uri is set to 0 whenever the cache service is connected. If
					// nothing was reset, the list is not redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(resId), 0);
						}

						reset = true;
					}
					else if (audioCacheService != null)
					{
						// Other rows only have their stored progress cleared, which needs the
						// cache service.
						audioCacheService.setProgress2(playlist.getUri(resId), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case DELETE_AUDIO_FILE_REQUEST:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(resId);

					if (currentItem != null)
					{
						if (audioCacheService != null)
						{
							// As with downloads, the delete goes directly through the connected
							// cache service, otherwise as a DELETE start intent with the uri.
							audioCacheService.deleteItem(currentItem.uri);
						}
						else
						{
							Intent deleteIntent;

							deleteIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(FROM_URI_EXTRA, currentItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				// Groups not handled here go to the superclass, which decides the return value.
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports true, even when a guard above skipped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		ViewStub stub;
		boolean gettingTrackInfo;

		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers all three receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio109397_activity_title);

		// inflate the music controls layout and add it to the ViewStub
		stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the music_controls stub before the buttons are looked up,
		// since Play, Pause and Stop live in that layout.
		if (stub != null)
		{
			// set layout to be inflated by ViewStub
			stub.setLayoutResource(R.layout.radio_controls);

			// NO_ID leaves the inflated view's own id in place instead of giving it a new one.
			stub.setInflatedId(ViewStub.NO_ID);

			// inflate ViewStub
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Connect the buttons to listeners
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; the calls below use it without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// optimize for list size not changing
		playlistView.setHasFixedSize(true);
		// setHasFixedSize lets RecyclerView skip measuring itself again when only the adapter's
		// contents change.
		layoutManager = new LinearLayoutManager(this);
		// set the layout manager
		playlistView.setLayoutManager(layoutManager);

		// Looked up once per instance; the share actions pass it to AppInfo.getAppName for the
		// generic text.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Check whether this is the first time the activity was run
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from the showing flag and also turns true when a saved
			// trackInfoItem shows a fetch was pending; either makes the playlist load below use
			// max age 0.
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// The restored item is kept in trackInfoItem, so a progress dialog the platform shows
			// again runs onPrepareDialog and restarts the fetch.
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The saved title text is shown at once, before the service reconnects and sends fresh
			// text.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}

		// check current intent to see if auto-play is requested
		boolean fromNotification;

		intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack selects a track to start; fromNotification, together with a non-null
			// saved state, decides autoPlayOnStart just below. Auto-play on start happens only on
			// a fresh launch not opened from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// auto-play is requested on the first run not by a notification
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the list. The expandable flags are computed only on a fresh start, because
		// after recreation they come from the bundle.
		if (Radio109397_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// The chained assignment sets needRefreshAction and playlistExpandable to the same
				// result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio109397_track_types, R.array.Radio109397_track_files);
			}

			if (Radio109397_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio109397_track_types, R.array.Radio109397_track_files);

			if (playlistExpandable)
			{
				// Expandable lists get the refresh action and load through the manager, with max
				// age 0 when track info was open; they reach the screen through
				// PlaylistManagerReceiver.
				needRefreshAction = true;

				// load a fresh playlist when track info is being shown; otherwise reload after one day
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// just build the playlist from defined resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Radio109397/radio_playlist_481490_504518_109397";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio109397_track_files,
					R.array.Radio109397_track_titles, R.array.Radio109397_track_descriptions,
					R.array.Radio109397_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

				// A non-expandable list is built here from the four resource arrays and shown at
				// once, with no service round trip and no save in onStop.
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad view, if any, into the proper layout
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme colors are used until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * Create the various dialogs maintained by this activity. Text that is not final at
	 * "create" time is set in "prepare".
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are managed through showDialog ids. Creation sets fixed parts only, and the
		// changing text goes in onPrepareDialog.
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// The inflated view is kept in trackInfoView, so onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// shown again after recreation and onPrepareDialog stops filling it.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();
			}
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				// Indeterminate, since the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// just cancel the task
						if (trackInfoTask != null)
						{
							// Cancelling the progress dialog cancels the fetch with interruption
							// and drops the item, so onSaveInstanceState no longer records a
							// pending fetch.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem share;
		MenuInflater menuInflater = getMenuInflater();
		// The options menu is inflated first; share and refresh are then kept or removed according
		// to the flags.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced onto the toolbar with its own icon; otherwise it is removed
		// from the menu entirely.
		if (showShareAction)
		{
			share = menu.findItem(R.id.share);
			if (null != share)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != share)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a refresh that started before
		// the menu existed begins animating now that the item is found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload is given the inflater as well as the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled with interruption so it does not deliver a result to a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		// Only the reference is dropped here; the unbinding itself happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Every item except the two shuffle entries marks itself handled; unhandled ids and those
		// two entries also go to the superclass.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the playlist is replaced, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode;

					mode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode;

					mode = Playlist.RepeatMode.OFF;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode;

					mode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String text = "";
				AudioItem currentItem;
				String shareText;

				// The service's now-playing text is preferred unless it equals the no_track
				// placeholder, and remote items append their uri. Without a service track, the
				// playlist's current item is described instead.
				if (null != audioService && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					// The no_track text is skipped so the share does not say "listening to" a
					// placeholder.
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += currentItem.uri;
					}

					shareText = text;
				}
				else
				{
					// With no current index the share text falls through to the generic app-name
					// text below.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						currentItem = playlist.getCurrentItem();
						shareText = describeTrack(currentItem);
					}
					else
					{
						shareText = "";
					}
				}

				// An empty result becomes listening_to with the application name.
				if (shareText.length() == 0)
				{
					// use generic description
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				// create a MIME type for plain text
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode;

				mode = Playlist.ShuffleMode.SEQUENTIAL;

				// The shuffle entries leave handled false, so after the mode is set the superclass
				// also receives the item.
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode;

				mode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(mode, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		// Unhandled items fall through to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved at every pause, so it survives process death as well as
		// recreation.
		savePlaybackState();
		// Cleared at each pause; it is set again only if onRetainCustomNonConfigurationInstance
		// runs.
		configurationChanging = false;
	}

	/**
	 * Prepare dialogs, primarily to update them to reflect the current data.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs at each showDialog, after onCreateDialog on first use, so it always reflects the
		// current fields.
		super.onPrepareDialog(id, dialog);

		// The track info view is filled only while showingTrackInfo is set and the view has been
		// inflated.
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View heading;
				TextView text;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);

				View bar = trackInfoView.findViewById(R.id.artist_line);

				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, shoutcast and description each follow the same rule:
				// heading, divider line and text are shown only when the value is non-empty,
				// otherwise all three are GONE.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);

				bar = trackInfoView.findViewById(R.id.album_line);

				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);

				bar = trackInfoView.findViewById(R.id.year_line);

				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);

				bar = trackInfoView.findViewById(R.id.shoutcast_line);

				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);

				bar = trackInfoView.findViewById(R.id.description_line);

				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog lays out the new
							// description; scrolling earlier would be limited to the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (bar != null)
					{
						bar.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// Preparing the progress dialog is what starts the fetch; the task's callback later
			// calls back into the activity to show the result.
			final AudioItem item = trackInfoItem;

			if (null != item)
			{
				// Live streams query the status page unless the url equals lastBadHtml. Packaged
				// assets read tags from the file, and the remaining items read tags through
				// ShoutcastTask from the uri.
				if (item.type.isLiveStream())
				{
					String url = item.uri;

					// For a null or repeated bad url the dialog is shown at once with an empty
					// result.
					if (isNewBadHtml(url))
					{
						// get the shoutcast info in the background and show the dialog when done
						trackInfoItem = item;
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new Radio109397StatusPageCallback(this, item));
						trackInfoTask = infoTask;
						infoTask.execute(url);
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback cb = new Radio109397TagsCallback(this, item);

					// Assets are opened as file descriptors from the APK, so a tag reader can work
					// on the packaged audio directly.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(cb);
						trackInfoTask = assetTask;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String fileName;

							// The asset path prefixes the playlist folder when there is one:
							// folder "audio" with uri "a.mp3" gives "audio/a.mp3"; otherwise the
							// uri is used alone.
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + url;
							}
							else
							{
								fileName = url;
							}

							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is dropped and a title-only
							// dialog is posted.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio109397TitleOnlyTrackInfo(this, item));
							}
						}
					}
					else
					{
						// ShoutcastTask gets the same tags callback as the asset reader.
						ShoutcastTask shoutcastTask = new ShoutcastTask(cb);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no item there is nothing to fetch. The removal is posted, so it runs
					// after this prepare call returns instead of inside showDialog.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the response from a permission request.
	 *
	 * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults, as for an interrupted request, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (granted)
				{
					// On grant, pendingRingtoneType supplies the list position stored before the
					// prompt.
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_REQUEST:
			{
				if (granted)
				{
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST:
			{
				if (granted)
				{
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending pair is cleared after every result, granted or not, including codes passed
		// to the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reload or re-expand the playlist when the activity is restarted.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh on restart; a resource-built list is left unchanged.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio109397_PlaylistManager.readStatus(this);

			// An EXPANDED status expands again and returns; SAVED reloads with the one-day max
			// age; any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Remember that the configuration is changing.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending fetch's item is saved, so onCreate treats the fetch as still in progress and
		// loads the playlist with max age 0.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The live scroll offset is read from the dialog only while it shows; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_TITLE, trackTitle);
		outState.putString(TRACK_ALBUM, trackAlbum);
		outState.putString(TRACK_ARTIST, trackArtist);
		outState.putString(TRACK_YEAR, trackYear);
		outState.putString(TRACK_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_DESCRIPTION, trackDescription);

		// The refresh and expandable flags are restored in onCreate instead of recomputed, so a
		// recreated activity keeps a running refresh and the refresh action.
		outState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		Intent playIntent;

		super.onStart();

		// The player type preference is read at each start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start. BIND_AUTO_CREATE creates the service if needed, and onStop ends
		// the binding.
		if (! serviceBound && ! serviceBindPending)
		{
			// bind to the AudioService at start so its lifetime is managed by the Activity
			serviceBindPending = true;
			// The binding intent uses the START action and the same player type extra as the play
			// requests.
			playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra(PLAYER_TYPE_EXTRA, 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through the local broadcast manager, so only broadcasts sent in-process
		// through it arrive; each is created once here and cleared in onStop.
		if (null == audioServiceReceiver)
		{
			IntentFilter filter;

			// The state, now-playing text, position, track and error broadcasts all go to
			// AudioServiceReceiver, which ignores them unless the service holds this playlist.
			filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (null != setRingtoneReceiver)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			IntentFilter filter;

			filter = new IntentFilter(
				"com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the UI from any service already connected; before the first connection this does
		// nothing.
		updateNowPlayingUi();
	}

	/**
	 * Save the playlist, unbind from the service and unregister the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// a bare-bones playlist is never saved
		if (playlistExpandable && ! Radio109397_PlaylistManager.isSavingOrExpanding(this))
		{
			// Only expandable lists are saved, and only when the manager is not already saving or
			// expanding, so two writes to the same file are not started.
			savePlaylistState();
		}

		// The cache sync is cancelled with interruption; its loop also checks isCancelled between
		// items.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title view and seek bar are dropped, so the next start looks them up again
		// and updateNowPlayingUi rewrites the title.
		trackTitleView = null;
		seekBar = null;

		// The animation is collapsed and its flag cleared when the screen stops; onStart does not
		// restart it.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// A swatch of -1 leaves the controls background unchanged; otherwise it colors the
		// music_controls view.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout top = (LinearLayout) findViewById(R.id.music_controls);
			if (top != null)
			{
				top.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// The toolbar color is applied in both cases, and -1 there falls back to the theme's text
		// color.
		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the music_controls stub, the recycler and contentAdLayout that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bind the activity to the service that manages the audio playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			PlaylistAdapter adapter;

			// The service is read out of the binder's serviceRef; if that returns null, the blocks
			// below that test audioService are skipped.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// Set before the UI update, so updateNowPlayingUi and the later checks see a connected
			// state.
			serviceBound = true;

			updateNowPlayingUi();

			// A service paused on this playlist stops the blinker, matching the Paused broadcast
			// handling.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.stop();
				}
			}

			// handle changes while the activity is not active
			if (playlist != null && audioService != null)
			{
				// get the service version of the playlist
				Playlist serviceList = audioService.getPlaylist();

				// A non-empty service list that is the same list is adopted by object, so activity
				// and service share current index and state. When the service has no list or an
				// empty one, it receives this activity's playlist instead. A different non-empty
				// list is left alone.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						// After this assignment the adapter must show the same object, so it is
						// switched too.
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// copy the current playlist to the service
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play follows the same rule as refreshPlaylistView: a stopped service, or a
				// paused one on another list. The return keeps the autoPlayOnStart branch from
				// also firing.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Service binding for the audio cache service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Selects the shared cache file and then calls loadAndMerge with this screen's cache
			// file as soon as the cache service connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio109397_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Background task that reconciles the cache service's per-uri entries with the files on disk
	 * and with the audio service's current track. It returns a Boolean saying whether any entry
	 * changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/** Reference to the activity or null. */
		Radio109397 activity;

		/**
		 * Execute a background task to synchronize the cache with the actual audio files
		 * and the state of the audio service.
		 *
		 * @param params Not Used
		 * @return a Boolean that indicates whether any cache items have been modified
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean notify = false;

			// Nothing is done without both a playlist and a connected cache service.
			if (null != activity.playlist && null != activity.audioCacheService)
			{
				boolean hasWiFi = NetworkState.isWifi();
				boolean isConnected = NetworkState.isConnected();
				AudioItem currentItem;

				if (activity.audioService != null)
				{
					// When the service plays another list, comparisons use AudioItem.empty(), so
					// no row counts as the current track.
					boolean serviceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					if (serviceTrack)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						// Checked before each item, so cancel from onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String source = item.uri;
						boolean currentTrack = item.isSameTrack(currentItem);

						if (activity.audioCacheService.containsItem(source))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(source);

							// Ready entries whose file cannot be confirmed lose their ready flag.
							// DOWNLOADED entries become ready when the file exists, otherwise they
							// fall back to NONE, and both cases report a change.
							if (cacheItem.ready)
							{
								boolean haveFile = hasWiFi &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

								if (!haveFile)
								{
									// file is not available
									activity.audioCacheService.setItemReady(source, false);
									notify = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean haveFile = hasWiFi &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

								if (haveFile)
								{
									activity.audioCacheService.setItemReady(source, true);
								}
								else
								{
									// file is not available
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
								}

								notify = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// The state is read from cacheItem as fetched above. Queued
							// downloadable, non-live items are queued again while connected;
							// PLAYING or STREAMING entries that are no longer the service's
							// current track become STOPPED.
							if (isConnected && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!serviceTrack || !currentTrack)
								{
									// it was playing but now is not
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}

						}

						// The service's current track mirrors the player: playing gives STREAMING
						// or PLAYING, paused gives PAUSED, and any other state leaves the entry
						// untouched.
						if (serviceTrack && currentTrack)
						{
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							activity.audioCacheService.setItemStatus(source, state);
							notify = true;
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run, and no playback states
					// are written.
					int count;

					count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String source = item.uri;

						if (activity.audioCacheService.containsItem(source))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(source);

							// A ready entry whose file is confirmed is skipped without counting as
							// a change.
							if (cacheItem.ready)
							{
								boolean haveFile = hasWiFi &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

								if (haveFile)
								{
									continue;
								}

								// file is not available
								activity.audioCacheService.setItemReady(source, false);
							}
							else
							{
								// Only DOWNLOADED entries are checked further; every other state
								// is left alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								boolean haveFile = hasWiFi &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

								if (haveFile)
								{
									activity.audioCacheService.setItemReady(source, true);
								}
								else
								{
									// file is not available
									activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
								}
							}

							notify = true;
						}
					}
				}
			}
			else if (null != activity.playlist)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
			return notify ? new Boolean(true) : new Boolean(false);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Update the UI list to reflect any changes to the cache state.
		 *
		 * @param result The object returned by doInBackground
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean value;

			value = (Boolean) result;

			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && value && null != activity.playlistView)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver for getting status information from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist.
			if (! isPlayingThisPlaylist())
			{
				// the broadcast concerns another playlist
				return;
			}

			if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// A null or unknown state name makes valueOf throw.
				AudioService.PlayerState updateState = AudioService.PlayerState.valueOf(value);

				switch (updateState)
				{
					// Preparing shows the service's text, shows Pause, starts the blinker and
					// resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();

							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					// Stopped resets the seek bar and time, shows Play and starts the blinker.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();

							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					// Playing refreshes the title, time and updater through updateNowPlayingUi,
					// then forces the Pause button on.
					case Playing:
					{
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.start();

							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows Play and stops the blinker.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.stop();
						}
						break;
					}
				}

				// The list is redrawn after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;

				if (seekBar != null)
				{
					// A missing position extra reads as 0 and shows 0:00.
					position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String source = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
				String desc;

				// Empty text shows the no_track string.
				if (source == null || source.length() == 0)
				{
					desc = getString(R.string.no_track);
				}
				else
				{
					desc = source;

					// Real text is blanked while the service is stopped and the title is not
					// already no_track, so a stopped player shows no stale title.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						desc = "";
					}
				}

				setTrackTitle(desc);

			}
			else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
				// A non-null error message replaces the title; a missing message changes nothing.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A BroadcastReceiver for getting status information from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist, is synced with the service and redrawn. A failed load falls back to expanding, and
	 * an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Update the playlist when the playlist manager reports a change.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A loaded list replaces the activity's playlist, is synced with the service, redrawn
			// and saved again with the settings applied below.
			if ("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean serviceEqualsPlaylist;

				// true if the service has no playlist or the same playlist as the activity
				serviceEqualsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Computed before the playlist is replaced, serviceEqualsPlaylist compares the
				// service's list with the old activity playlist. Repeat is set to OFF, and shuffle
				// comes from the stored preference.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				// The list is read from the manager's static holder, not from the intent.
				Playlist listFromCache = Radio109397_PlaylistManager.getCurrentPlaylist();

				if (listFromCache != null)
				{
					// update the playlist settings and replace the current playlist
					playlist = listFromCache;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync comes before refreshPlaylistView, so the current index taken from the
					// service is in place when the adapter redraws.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Saving right after loading stores the repeat and shuffle values set above.
					savePlaylistState();

					// When the service had no list or this list, it is given the new object
					// directly.
					if (serviceEqualsPlaylist)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.stop();
						}
					}
				}
			}
			else if ("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved list that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceEqualsPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// true if the service has no playlist or the same playlist as the activity
				serviceEqualsPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist listFromCache = Radio109397_PlaylistManager.getCurrentPlaylist();

				// Handled like PLAYLIST_LOADED, except the expanded list is not saved here because
				// SAVE_AFTER_EXPANDING already asked the manager to save it.
				if (listFromCache != null)
				{
					// replace the current playlist with the expanded version
					playlist = listFromCache;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// attach the playlist to the service
					if (serviceEqualsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even when no list was returned.
				stopRefreshAnimation();
			}
			else if ("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.Radio109397.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName;

				// Without a status name the error is ignored; an unknown name makes valueOf throw.
				statusName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
				if (null == statusName)
				{
					return;
				}

				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

				switch (playlistStatus)
				{
					case ERROR_LOADING:
					case ERROR_SAVING:
					{
						break;
					}
					// Only an expand error changes the UI here, by collapsing the refresh
					// animation; load and save errors change nothing.
					case ERROR_EXPANDING:
					{
						// throw out any expanding animation
						stopRefreshAnimation();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
}
