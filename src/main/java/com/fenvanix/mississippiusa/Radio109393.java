/*
 * Shows a list of radio tracks and drives playback of them through a bound AudioService, with
 * Radio109393_PlaylistManager loading, expanding and saving the list in the background. On
 * creation the playlist is either requested from the manager, arriving later through
 * PlaylistManagerReceiver, or built at once from resource arrays. Either way it lands in the
 * playlist field, which feeds both the RecyclerView adapter and the service. Service state reaches
 * the screen through AudioServiceReceiver broadcasts and a one-second progressUpdater poll.
 * Context-menu actions cover ringtones, sharing, track info and cache downloads, with a permission
 * flow that keeps its request in pendingPermissionType and pendingTrackIndex. The service binding
 * and all three receivers are set up in onStart and released in onStop.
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
 * Serves as the click listener for the play, pause, stop, prev, next, shuffle and repeat controls,
 * and as the adapter's row-click and row context-menu listener.
 */
public class Radio109393 extends AndromoActivity implements View.OnClickListener,
 PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop;
	 * neither action changes activity state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handle messages from set ringtone service
			String action = intent.getAction();
			if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the manager's broadcasts for the load started by loadPlaylist and the expand
	 * started by refreshPlaylist. It then installs the resulting playlist in the adapter and,
	 * where appropriate, in the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handle messages from playlist manager
			String action = intent.getAction();
			if ("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one. It is true when the service has no playlist or already
				// plays this one, and only then is the service handed the new list, so playback of
				// another screen's list is left alone.
				boolean updatePlaylist;
				if (audioService != null)
					updatePlaylist = (audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist));
				else
					updatePlaylist = false;
				// Each load resets repeat to OFF and takes the shuffle mode from getPlaylistMode,
				// which prefers the saved PLAYLIST_MODE preference.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode modespl = getPlaylistMode();
				// The manager hands the playlist over through a static slot rather than the
				// intent; a null slot means there is nothing to apply.
				Playlist p = Radio109393_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = mode;
					playlist.shuffleMode = modespl;
					// Syncing with the service runs before the adapter is set up, so the current
					// index reflects what is actually playing when rows are drawn.
					attachAudioService(playlist);
					setupRecyclerAdapter();
					// Only the load path writes the file back here; the expand path relies on the
					// SAVE_AFTER_EXPANDING extra sent by refreshPlaylist.
					savePlaylistFile();
					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekable();
					showsProgress();
					updatePlaybackState();
					// Paused playback of this playlist restarts the elapsed-time blink, which a
					// fresh load would otherwise leave off.
					if (audioService != null && isCurrentPlaylistPlaying() &&
					 audioService.getState() == AudioService.PlayerState.Paused &&
					 blinker != null)
					{
						blinker.start();
					}
					isCacheEnabled();
				}
			}
			else if ("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no playlist could be loaded, a fresh expand is requested instead; it ends
				// in PLAYLIST_EXPANDED or ERROR.
				refreshPlaylist();
			}
			else if ("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This mirrors the loaded branch but skips saving and the playback refresh. The
				// spinner started by refreshPlaylist is stopped even if the slot is empty.
				boolean updatePlaylist;
				if (audioService != null)
					updatePlaylist = (audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSameAs(playlist));
				else
					updatePlaylist = false;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode modespl = getPlaylistMode();
				Playlist p = Radio109393_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = mode;
					playlist.shuffleMode = modespl;
					attachAudioService(playlist);
					setupRecyclerAdapter();
					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				stopRefreshSpin();
			}
			else if ("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus constant name; PlaylistStatus.valueOf
				// throws IllegalArgumentException for any other non-null string.
				String s = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						// Only an expand failure stops the spinner, because only refreshPlaylist
						// starts it.
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the control panel: player state, position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handle messages from audio service
			String action = intent.getAction();	
			
			// The audio service is shared, so its broadcasts are ignored unless it is playing this
			// activity's playlist. Without this check another screen's playback would drive these
			// controls.
			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be present and name an AudioService.PlayerState; valueOf
				// throws on null or an unknown name.
				String playerState = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
				int playerType = intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(playerState))
				{
				case Stopped:
					{
						// seekBar is looked up lazily because onStop sets it back to null.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControlButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no-track text,
						// which is kept.
						if (statusText != null && 
						 !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;	

				// Preparing shows the new title and resets progress to zero. It passes true so the
				// pause button shows while the track loads.
				case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControlButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;	

				case Playing:
					{
						isSeekable();
						showsProgress();
						updatePlaybackState();
						updateControlButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;	

				// Pause switches the buttons back to play and starts blinking the elapsed time
				// until a later state stops it.
				case Paused:
					updateControlButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				// Every state change redraws all rows so the playing and paused markers follow the
				// service. recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing and is formatted by
					// TimeFormatter for the time label.
					int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					showsProgress();
					int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));					
				}
			}
			else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
				String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
				// Empty text is replaced by the no-track string. Non-empty text that arrives while
				// the service is stopped blanks the title, unless the title already reads
				// no-track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
				 audioService.getState() == AudioService.PlayerState.Stopped &&
				 statusText != null &&
				 !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line rather than as a toast; a null message leaves
				// the title unchanged.
				String error = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Its only action is to call isCacheEnabled, which returns a constant and changes no state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	private static boolean showContentAds = true;
	/**
	 * Static helper shared by every instance and used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Audio service
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it syncs playlists in both directions and performs
	 * any auto-play requested by the launch intent.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object is read through the binder's serviceRef; the null checks that
			// follow cover a null result.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			showsProgress();
			updatePlaybackState();
			if (audioService != null && isCurrentPlaylistPlaying() &&
			 audioService.getState() == AudioService.PlayerState.Paused &&
			 blinker != null)
			{
				blinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, it is adopted only when it is
				// the same list, so indices and state match what plays. A different list is left
				// untouched.
				if (p != null && 0 != p.size())
				{
					if (playlist.isSameAs(p))
					{
						// Update from playing playlist
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						
						// Notify recyclerview
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null)
							a.setPlaylist(p);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given this activity's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// Playback may start only if the service is stopped, or paused on another
				// playlist; paused playback of this same list is never restarted. Example: service
				// paused on this list gives false, so the auto-play flags are cleared without
				// playing.
				boolean startAllowed = audioService.isStopped() ||
				 (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index from the launch intent wins over
				// autoPlayOnStart. Both are consumed once, whether or not playback was allowed.
				if (autoPlayTrack >= 0)
				{
					if (startAllowed)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (startAllowed)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
  	};

	// Cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private PlaylistLoader playlistLoader;
	/**
	 * Connection to AudioCacheService. It selects the shared cache file before merging this
	 * screen's cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio109393_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropping the loader on disconnect means a later connection does not reuse one tied
			// to the old service.
			playlistLoader = null;
			isCacheEnabled();
		}
  	};

	// Receiver for messages from audio service
  	private AudioServiceReceiver audioServiceReceiver;

	// Receiver for messages from set ringtone service
  	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for messages from playlist manager
  	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager
  	private LocalBroadcastManager broadcastManager;

	// Color blending
	private int blendedColor;

	// Dynamic track info string
	private String statusText;
	
	// Default label
	int defaultLabelId = -1;

	// Pending request code
	private int pendingPermissionType = -1;
  	private int pendingTrackIndex = -1;
 
	// Currently playing source
	private PlayerType sourceType = PlayerType.STREAM;

	// Status toast
	private Toast statusToast = null;

	// Color and toolbar controls
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;

	// Activity state
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart and playTrackAt do not bind
	 * a second time before onServiceConnected arrives.
	 */
	private boolean serviceBindPending = false;

	// Current playlist
	private Playlist playlist;

	// Progressbar fields
	private boolean titleBlinkOn = false;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private final Handler mainHandler = new Handler();

	// Playback controls
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Playback state
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	/**
	 * Track index to play once both playlist and service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	// Blinks the elapsed time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}});

	// Top-level UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Load, refresh and share tracking
	private MenuItem refreshItem;
	/**
	 * True when a spin was requested before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is inflated.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean refreshAvailable;
	private boolean canShare = true;
	private boolean showShareItem = true;

    private int displayRotation = -1;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL whose stream-info fetch last failed with error -1 or -3, so hasNewHtml skips fetching it
	 * again. volatile makes writes from the fetch callback visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Saved and restored with the instance so the track-info dialog comes back after recreation;
	 * cleared when the dialog is dismissed.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Fixed feature switches for this screen, each returning a constant: not seekable, shows
	 * progress, shows now-playing text, cache off.
	 */
	private static boolean isSeekable()
	{
		return false;
	}

	private static boolean showsProgress()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	// Get localized string for track type
	private String getRingtoneTypeName(int selectedItemType)
	{
		// Maps ringtone types 1, 2 and 4 to their labels; any other value throws. Request type 3
		// (alarm) is converted to ringtone type 4 before reaching here.
		int stringId = -1;
		switch (selectedItemType)
		{
			case 1:
				stringId = R.string.ringtone;
				break;

			case 2:
				stringId = R.string.notification_sound;
				break;

			case 4:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + selectedItemType);
		}
		return getString(stringId);
	}

	// Return analytics event name
	private static String getAnalyticsEventName()
	{
		// Lower-cases "Radio" and appends the suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Return title of current activity for reporting
	protected @Override String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio109393_activity_title);
	}

	// Return type of current activity for reporting
	protected @Override String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected @Override boolean isDetailActivity()
	{
		return false;
	}

	public @Override String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected @Override boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	protected @Override boolean isToolbarEnabled() { return true; }
    protected @Override boolean getHandleCustomWindowColor() { return false; }

	// Show status message
	private void showToast(String msg)
	{
		// Null or empty messages are ignored. A single Toast is reused, so a new message replaces
		// the one on screen instead of queueing behind it.
		if (msg != null && msg.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	private boolean hasNewHtml(String html)
	{
		// True for any non-null URL that differs from the last failed one; while lastBadHtml is
		// null, every non-null URL passes.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Requires a bound cache service and a non-empty file name, then checks that the service's
		// path for that name exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
		 new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private boolean canWriteSystemSettings()
	{
		// Before API 23 the write-settings permission needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	 DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// back-cancelling goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
		 .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First permission stage. It records the request, and OK opens the system write-settings
	 * screen for this package with request code 50. onActivityResult rechecks and replays the
	 * request, while cancel or negative clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int what, final int trackIndex)
	{
		pendingPermissionType = what;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		 new DialogInterface.OnClickListener() {
			 @Override
			 public final void onClick(DialogInterface dialog, int which) {
				 switch (which)
				 {
					 case DialogInterface.BUTTON_POSITIVE:
						 {
							 Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							 intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
							 startActivityForResult(intent, 50);
						 }
						 break;

					 case DialogInterface.BUTTON_NEGATIVE:
					 default:
						 pendingPermissionType = -1;
						 pendingTrackIndex = -1 ;
						 break;
				 }
			 }
		 }, new DialogInterface.OnCancelListener() {
			 @Override
			 public final void onCancel(DialogInterface dialog) {
				 pendingPermissionType = -1;
				 pendingTrackIndex = -1 ;
			 }
		 });
	}

	/**
	 * Second stage: storage permission. The request type itself is the runtime request code, so
	 * onRequestPermissionsResult can map 1, 2 or 3 back to the ringtone type.
	 */
	private void setRingtoneAfterPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		 PackageManager.PERMISSION_GRANTED)
		{
			// If the user declined before, a rationale dialog is shown first and the system prompt
			// appears only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			 Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				 new DialogInterface.OnClickListener()
				 {
					 @Override
					 public final void onClick(DialogInterface dialog, int which) {
						 switch (which)
						 {
						 case DialogInterface.BUTTON_POSITIVE:
							 ActivityCompat.requestPermissions(Radio109393.this,
								 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								 pendingPermissionType);
							 break;

						 case DialogInterface.BUTTON_NEGATIVE:
						 default:
							 pendingPermissionType = -1;
							 pendingTrackIndex = -1 ;
							 break;
						 }
					 }
				 }, new DialogInterface.OnCancelListener() {
					 @Override
					 public final void onCancel(DialogInterface dialog) {
						 pendingPermissionType = -1;
						 pendingTrackIndex = -1 ;
					 }
				 });
			} else {
				ActivityCompat.requestPermissions(this,
				 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				 type);
			}
		} else {
			// Request type 1/2/3 maps to ringtone type 1/2/4
			switch (type)
			{
				case 1:
					setRingtoneFromItem(trackIndex, 1);
					break;

				case 2:
					setRingtoneFromItem(trackIndex, 2);
					break;

				case 3:
					setRingtoneFromItem(trackIndex, 4);
					break;

				default:
					break;
			}
			// Pending state is cleared only on this immediate path; the asynchronous paths clear
			// it in their callbacks.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void refreshPlaylist()
	{
		// Starts a background expand. A skeleton playlist built by the expander is placed in the
		// manager's static slot and the service is sent the resource array ids. The answer arrives
		// as PLAYLIST_EXPANDED or ERROR and stops the spinner started below.
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.action.EXPAND", null,
		 getApplicationContext(), Radio109393_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio109393/radio_playlist_481490_504518_109393";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, the same one used for the resource-built list
		// in onCreate.
		expander.id = getClass().getName();

		Radio109393_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
		 R.array.Radio109393_track_files);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
		 R.array.Radio109393_track_titles);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		 R.array.Radio109393_track_descriptions);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		 R.array.Radio109393_track_types);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109393_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	private void setupRecyclerAdapter()
	{
		// Creates the adapter only once and later just swaps its playlist, which keeps
		// RecyclerView state. It restores the scroll position that savePlaylistState stored under
		// listIndex, then runs any pending auto-play.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// Setup new adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109393));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Without both playlist and service, the auto-play flags stay set so onServiceConnected
		// can act on them later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Got an item to play
				boolean updatePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different list.
				// Example: service playing something else gives no start, but autoPlayTrack is
				// still reset to -1.
				if (audioService.isStopped() ||
				 (audioService.isPaused() && !updatePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayOnStart)
				{
					// Start playing first item
					boolean updatePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
					 (audioService.isPaused() && !updatePlaylist))
						playTrackAt(0);
				}
				else
					return;
			}
			autoPlayOnStart = false;
		}
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids 1, 2, 3, 4 and 6 must match the cases in onContextItemSelected, and the item
		// id carries the row position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with telephony, per hasPhoneService.
			if (canSetRingtone && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// After a return from system settings, complete pending ringtone operation
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettingsPermission. The result code is not
		// consulted; the permission is checked directly and the pending ringtone request is
		// replayed only if it is still set.
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					setRingtoneAfterPermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle playback control click events
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play replaces whatever playlist the service holds with this one. It starts at
				// the playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Start playing current track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX",
				 playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, prev is delegated to it. Otherwise only the local
			// cursor moves and the rows are redrawn, without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev: MANUAL advance moves the local cursor only when this list is not
			// the one playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			Playlist.ShuffleMode mode = getPlaylistMode();
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Toggle repeat mode
			Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// cycle starts from OFF.
			switch (rmode)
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
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	// Starting playback at specified position
	private void playTrackAt(int position)
	{
		// The index is set on the playlist even when no matching item or service exists; playback
		// is requested only when both are present.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is turned off so the service plays just the requested start rather than
			// any queued automatic behaviour.
			audioService.setAutoPlay(false);

			// Start playing track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing trackTitleView makes updatePlaybackState rewrite the title from the
			// service, because it sets the title only while that field is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindPending = true;
				// The play intent doubles as the bind intent when not yet bound;
				// onServiceConnected then finishes the UI update.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackState();
		}
	}

	// Set ringtone, notification or alarm sound; which is 1, 2 or 4
	private void setRingtoneFromItem(int position, int which)
	{
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and telephony for ringtones only. Then SetRingtoneService gets the item, folder and
		// type, and reports back by broadcast to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						Toast.makeText(this,
						 getString(R.string.unable_to_set_live_stream,
						 getRingtoneTypeName(which)),
						 Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && which == 1)
					{
						Toast.makeText(this,
						 R.string.unable_to_set_ringtone_on_wifi,
						 Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", which);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
			 getString(R.string.unable_to_set_no_external_storage,
			 getRingtoneTypeName(which)),
			 Toast.LENGTH_LONG).show();
	}

	// Handle context menu selections
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The menu item id is the row position; -1 means the item was not added by
		// onCreateItemContextMenu.
		int selectedItem = menuItem.getItemId();
		if (selectedItem == -1)
			return super.onContextItemSelected(menuItem);
		int group = menuItem.getGroupId();
		switch (group)
		{
			case 1: // Ringtone
				if (canSetRingtone)
				{
					// Write-settings is checked first; setRingtoneAfterPermission then checks
					// storage, so both grants are needed before the ringtone is set.
					if (canWriteSystemSettings())
						setRingtoneAfterPermission(1, selectedItem);
					else
						requestWriteSettingsPermission(1, selectedItem);
					return true;
				}
				break;

			case 2: // Notification sound
				if (canSetNotification)
				{
					if (canWriteSystemSettings())
						setRingtoneAfterPermission(2, selectedItem);
					else
						requestWriteSettingsPermission(2, selectedItem);
					return true;
				}
				break;

			case 3: // Alarm sound
				if (canSetAlarm)
				{
					if (canWriteSystemSettings())
						setRingtoneAfterPermission(3, selectedItem);
					else
						requestWriteSettingsPermission(3, selectedItem);
					return true;
				}
				break;

			case 4: // Share
				if (canShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(selectedItem);
						if (item != null)
						{
							// If the built text is empty, the share message falls back to the
							// listening-to text with the app name.
							String msg = buildNowPlayingText(item);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to,
								 AppInfo.getAppName(this, defaultLabelId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							 Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6: // Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(selectedItem);
					if (item != null)
					{
						item.type.isLiveStream();
						// onPrepareDialog(3) reads pendingItem to decide what to fetch for the
						// info dialog.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(selectedItem);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
					{
						// Each PendingIntent gets its own RequestCodes.next() value, so the play
						// and load PendingIntents are not merged into one.
						int requestId = RequestCodes.next();

						Playlist plist = playlist;
						String title = ai.title;
						// The play intent is not started now; it is wrapped so the cache service
						// can fire it after the download. It carries the playlist id, the
						// manager's action prefix and a load intent so the service can restore the
						// list.
						Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this,
						 AudioService.class);
						playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", selectedItem);
						playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
						if (plist != null)
							playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", plist.id);
						playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
						 Radio109393_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
						Intent loadIntent = Radio109393_PlaylistManager.createLoadIntent(this, "Radio109393_playlist.json");
						playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
						 PendingIntent.getService(this, RequestCodes.next(),
						 loadIntent, 0));
						PendingIntent notification = PendingIntent.getService(this, requestId, playIntent, 0);
						if (notification != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY and the PendingIntent starts it.
							if (audioCacheService != null)
								audioCacheService.download(ai.uri, false, true, notification);
							else
							{
								Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
								 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
								intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", notification);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							 Toast.LENGTH_LONG).show();
						// Reported as handled even when the PendingIntent could not be created and
						// only a toast was shown.
						return true;
					}
				}
				break;

			case 12: // Download
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(selectedItem);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
					{
						// Plain download without auto-play: queued directly when bound, otherwise
						// sent as a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
							audioCacheService.queueDownload(ai.uri);
						else
						{
							Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
							 getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
							intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:
				// Cancelling requires a bound cache service; without one the selection falls
				// through to the final return true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem ai = playlist.getItem(selectedItem);
					if (ai != null)
					{
						audioCacheService.cancelDownload(ai.uri);
						return true;
					}
				}
				break;

			case 14: // Play
			case 15:
            	playTrackAt(selectedItem);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause
	            // Pause and stop apply only when the row is the current track of the playlist the
	            // service is playing.
	            if (audioService != null && playlist != null &&
				  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
	            {
	            	audioService.playerType = 3;
	            	audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	            	return true;
	            }
	            break;

			case 17: // Stop
	            if (audioService != null && playlist != null &&
				  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
	            {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
	            }
				break;

			case 18: // Cache
				// Resets the item's cached progress to 0. If it is the track now playing, the
				// service position is reset too, and rows are redrawn only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(selectedItem), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(selectedItem), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
				break;

			case 19: // Delete
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(selectedItem);
					if (ai != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteItem(ai.uri);
						else
						{
							// With no bound cache service, deletion is sent as a DELETE intent so
							// the service performs it once started.
							Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null,
							 getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Known groups whose conditions failed end here and still report the selection as handled.
		return true;
	}

	// Check if it is ok to set ringtone
	private boolean hasPhoneService()
	{
		TelephonyManager a = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
		// ringtones.
		return (a == null || a.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setCurrentTimeText(String time)
	{
		// The time label is looked up lazily and cached; the null check covers layouts without it.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState can keep it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Refresh operation started
	private void startRefreshSpin()
	{
		// With the menu item present the spinner shows at once and the flag is cleared. Otherwise
		// the flag records the request for onCreateOptionsMenu to replay.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	// Refresh operation completed
	private void stopRefreshSpin()
	{
		// Clears the deferred flag as well, so a menu created later does not start spinning.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	// Activity is starting
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio109393_activity_title);

		// Load controls panel
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// An inflated id of -1 keeps the controls layout's own view ids, so the play, pause
			// and stop lookups below still find them.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
		// Initialize controls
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

		// Setup recycler
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultLabelId == -1)
			defaultLabelId = AppInfo.getAppNameResId(this);

		// Restore fields
		boolean getInfo = false;
		// Restores the track-info dialog data, the pending info request, the title and the refresh
		// flags saved in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Get field values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means an info fetch was under way; getInfo then forces a
			// fresh playlist load below.
			getInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlayIntent = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayIntent = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is allowed only on a fresh launch that did not come from the notification.
		// Example: after rotation savedInstanceState is non-null, so it is false.
		autoPlayOnStart = savedInstanceState == null && (!autoPlayIntent);


		// If the manager is not already busy, an expandable list is loaded from the saved file,
		// and a fixed list is built straight from the resource arrays and shown at once.
		if (!Radio109393_PlaylistManager.isLoading(this))
		{
			// New instance or process has been killed
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio109393_track_types,
			 R.array.Radio109393_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// Max age is 0 when track info is pending or showing, otherwise 86400000 ms (24
				// hours).
				loadPlaylist(getInfo || showingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// Build playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio109393/radio_playlist_481490_504518_109393";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio109393_track_files,
				 R.array.Radio109393_track_titles, R.array.Radio109393_track_descriptions,
				 R.array.Radio109393_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();

				setupRecyclerAdapter();
			}
		}
		else
		{
			// When the manager is already loading, the playlist will arrive by broadcast. The
			// expandable flags are recomputed only on a fresh start, since a restore already read
			// them.
			if (savedInstanceState == null)
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio109393_track_types,
				 R.array.Radio109393_track_files);
			// An expand still in progress gets its spinner back.
			if (Radio109393_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
	        displayRotation = display.getRotation();

		// -1 means no swatch yet, so the controls take the toolbar theme's text color until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	// Ad loaded after content
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load ads
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Activity is about to be destroyed
	@Override
	protected void onDestroy()
	{
		// Cancels any track-info fetch so its callback does not post dialogs to a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Lookup order is saved preference, then current playlist, then service, then SEQUENTIAL.
		// A saved string that is not a ShuffleMode name makes valueOf throw.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode != null)
			return mode;

		// Attempt to get from current playlist
		if (playlist != null)
			return playlist.shuffleMode;

		// Attempt to get from active audio service
		if (audioService != null)
			return audioService.getShuffleMode();

		// Ensure some valid value is returned
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Asks the manager to read the saved playlist file unless it is older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load playlist from cache
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.action.LOAD", null, this,
		 Radio109393_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109393_playlist.json");
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Keep playlist in sync with the one held by the audio service
	private void attachAudioService(Playlist pl)
	{
		// When the service holds the same playlist, copies its current index and player state into
		// pl, then gives pl to the service. If the service holds a different list, it returns
		// without touching the service.
		if (audioService != null && pl != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureInitialized();
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSameAs(pl))
						return;
					int index = current.getCurrentIndex();
					// If the service's index is -1 or no longer points at the item it is playing,
					// the item is searched for in pl, first by item and then by URI.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = pl.indexOf(item);
							if (index == -1)
								index = pl.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index that is not found (-1) leaves pl's current index unchanged.
					if (pl.isValidIndex(index))
						pl.setCurrentIndex(index);
				}
				pl.playerState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After returning to the screen, a list that was expanded but not yet saved is expanded
		// again, and a saved one is reloaded if under 24 hours old.
		if (playlistExpandable)
		{
            AdHelper.refresh();
			PlaylistStatus oldStatus = Radio109393_PlaylistManager.getStatus(this);
			if (oldStatus == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (oldStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save current state
		savePlaylistState();
		retainingConfig = false;
	}

	// Save last location
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored so setupRecyclerAdapter can scroll back to it;
			// -1 (no fully visible row) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// may be stopped.
					editor.commit();
				}
			}
		}
	}

	// Check if playlist is currently playing
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null &&
		 playlist.isSameAs(audioService.getPlaylist());
	}

	// Set shuffle mode
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMsg)
	{
		// Updates both the local playlist and the service's copy, then persists the mode under
		// PLAYLIST_MODE, which getPlaylistMode reads first.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist active = audioService != null ? audioService.getPlaylist() : null;
		if (active != null)
			active.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
	}

    // Set repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg)
    {
		// Persists REPEAT_MODE, though the manager receivers reset repeat to OFF on every load or
		// expand.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void applyToolbarColors(int swatch)
	{
		// -1 means no swatch: the accent becomes the toolbar theme's text color, and stays
		// unchanged if the theme attribute is missing. The accent then tints the play, pause and
		// stop icons and both text labels.
		if (swatch == -1)
		{
			// Fall back to the toolbar theme color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
		{
			accentColor = swatch;
		}

		// toolbarColor starts as the accent and is replaced by the theme's accent color when a
		// toolbar theme exists.
		toolbarColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			toolbarColor = ThemeUtils.getAccentColor(themedContext, accentColor);
		}

		// Set local vector images color
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
	{
		// A foreground color of -1 leaves the control panel background unchanged; the background
		// color always goes to applyToolbarColors.
		if (foregroundColor != -1)
		{
			blendedColor = foregroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(blendedColor);
		}

		applyToolbarColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// User rotated screen
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart; onPause clears it afterwards.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save activity state
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		// The key "LastBad7Html" must match the one read back in onCreate.
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// The current scroll offset of the info dialog is saved so onPrepareDialog can
				// scroll back to it after recreation.
				trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshAvailable);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	// Activity is about to become visible
	@Override
	protected void onStart()
	{
		super.onStart();

		// Setup player type
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
			 AudioService.class);
			intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Start receiving messages from audio service
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters it and resets the field, keeping the pairs balanced.
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Start receiving messages from set ringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Start receiving messages from playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			 "com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Update local UI to reflect current service state
		updatePlaybackState();
	}

	/**
	 * Acts only when the service plays this list. It sets the title if its view is unset, shows
	 * elapsed time (-1 shows 0:00), starts the one-second poll while playing and sets play or
	 * pause.
	 */
	private void updatePlaybackState()
	{
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Progress bar
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ?
				 TimeFormatter.format(position) : "0:00");

				// If we are playing, schedule next poll
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

    private void updateControlButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service plays this list; otherwise play is
		// visible.
		boolean use_pause = isPlaying && isCurrentPlaylistPlaying();

		// Show Play or Pause option
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (use_pause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (use_pause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Update progress bar position
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				showsProgress();
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// Activity is about to be hidden
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is busy, so a running load or
		// expand is not disturbed.
		if (playlistExpandable && !Radio109393_PlaylistManager.isBusy(this))
			savePlaylistFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// The service is unbound and the bind flags reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are cleared so lookups run fresh after restart; stopRefreshSpin also
		// clears the deferred spin flag.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * The manager saves from its static slot, so the playlist must be placed there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109393.PlaylistManager.action.SAVE",
		 null, this, Radio109393_PlaylistManager.class);
		intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109393_playlist.json");

		Radio109393_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when refresh is available, and a spin deferred before the
		// menu existed is replayed now.
		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpin();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// User clicked option menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Shuffle selections leave handled false, so the superclass also receives the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.share:
				{
					String currentTrackTitle = "";

					// Share text prefers the service's now-playing title plus the URI of a remote
					// item. Otherwise it uses the playlist's current item, falling back to the app
					// name when nothing was found.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
						 !title.equals(getString(R.string.no_track)))
							currentTrackTitle = getString(R.string.listening_to, title);
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null && playing.isRemote())
						{
							if (currentTrackTitle.length() > 0)
								currentTrackTitle += " ";
							currentTrackTitle += playing.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						currentTrackTitle = buildNowPlayingText(playlist.getCurrentItem());

					String msg = currentTrackTitle.length() == 0 ?
					 getString(R.string.listening_to, AppInfo.getAppName(this, defaultLabelId)) : currentTrackTitle;

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
					startActivity(sharingIntent);
					handled = true;
				}
				break;

			case R.id.refresh:
				{
					// Refresh current list
					savePlaylistState();
					// Scroll position is saved first so the re-expanded list can return to the
					// same row.
					refreshPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (handled)
			return true;
		if (!super.onOptionsItemSelected(item))
			return false;
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone request type from setRingtoneAfterPermission: 1 and 2
		// pass through, 3 becomes ringtone type 4. Pending fields are cleared in every case,
		// including denial.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, 1);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, 2);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingTrackIndex, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Dialog 2 shows track info, dialog 3 shows progress while fetching it
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Legacy managed dialogs, where onPrepareDialog fills them before each show.
		switch (id)
		{
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds a new one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						 setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
						 setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							 @Override
							 public final void onClick
							 (DialogInterface dialog, int whichButton) {
								 showingTrackInfo = false;
							 }
						 }).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								 showingTrackInfo = false;
							}}).
						 create();

			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Fills the dialog only while showingTrackInfo is set. Each section is shown when its
			// text is non-empty and hidden, with its heading and separator, otherwise.
			boolean showTrackDialog = showingTrackInfo && trackInfoView != null;
	
			if (showTrackDialog)
			{
				TextView ti = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (ti != null)
					ti.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? 
					 getString(R.string.track_has_no_title) : trackInfoTitle);
	
				// Artist
				View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View artistSep = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView ai = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistSep != null)
						artistSep.setVisibility(View.VISIBLE);
					if (ai != null)
					{
						ai.setText(trackInfoArtist);
						ai.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistSep != null)
						artistSep.setVisibility(View.GONE);
					if (ai != null)
						ai.setVisibility(View.GONE);
				}
	
				// Album
				View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
				View albumSep = (View)trackInfoView.findViewById(R.id.album_line);
				TextView ai2 = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumSep != null)
						albumSep.setVisibility(View.VISIBLE);
					if (ai2 != null)
					{
						ai2.setText(trackInfoAlbum);
						ai2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumSep != null)
						albumSep.setVisibility(View.GONE);
					if (ai2 != null)
						ai2.setVisibility(View.GONE);
				}
	
				// Year
				View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearSep = (View)trackInfoView.findViewById(R.id.year_line);
				TextView ai3 = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearSep != null)
						yearSep.setVisibility(View.VISIBLE);
					if (ai3 != null)
					{
						ai3.setText(trackInfoYear);
						ai3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearSep != null)
						yearSep.setVisibility(View.GONE);
					if (ai3 != null)
						ai3.setVisibility(View.GONE);
				}
	
				// Shoutcast info
				View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSep = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastSep != null)
						shoutcastSep.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastSep != null)
						shoutcastSep.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
	
				// Description
				View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionSep = (View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionSep != null)
						descriptionSep.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Scrolling is posted so it runs after layout; scrolling straight away
							// would act on a view not yet measured.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionSep != null)
						descriptionSep.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Preparing the progress dialog starts the fetch; every outcome ends in showTrackInfo,
			// which removes this dialog and shows dialog 2.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream's stats are fetched unless its URL failed last time. In that
					// case the dialog shows at once with an empty result and no stats.
					if (hasNewHtml(item.uri))
					{
						pendingItem = item;
						ShoutcastInfoTask.DownloadCallback callback = new ShoutcastInfoTask.DownloadCallback() {
							@Override
							public void onDownloaded(DownloadResult result)
							{
								showTrackInfo(item, result);
							}
							@Override
							public void onError(String url, int errorCode)
							{
								// Only error codes -1 and -3 record the URL as bad; other errors
								// still allow a later retry.
								if (errorCode == -1 || errorCode == -3)
									lastBadHtml = url;
								showTrackInfo(item, null);
							}};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, DownloadResult.empty());
					return;
				}

				pendingItem = item;

				// The fetched TrackInfo is not used; the dialog shows the item's own title and
				// description.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(item, null);
					}};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;
					try
					{
						String trackFile = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when it is set;
						// otherwise the bare file name is opened.
						String path = audioFolder != null && !"".equals(audioFolder) ?
						 audioFolder + "/" + trackFile : trackFile;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						
						// When the asset cannot be opened, the dialog still appears with basic
						// info. It is posted so it runs after onPrepareDialog returns.
						pendingTask = null;
						pendingItem = null;
						if (mainHandler != null)
							mainHandler.post(new Runnable() {
								@Override
								public final void run()
								{
									showTrackInfo(item, null);
								}});
					}
				} else {
					ShoutcastTask task = new ShoutcastTask(callback);
					pendingTask = task;
					task.execute(new String[] { item.uri });
				}
			}
			else
			{
				if (mainHandler != null)
					mainHandler.post(new Runnable() {
						@Override
						public final void run()
						{
							Toast.makeText(Radio109393.this,
							 getString(R.string.error_could_not_get_selected_item),
							 Toast.LENGTH_LONG).show();
						}});
			}
		}
	}

	/**
	 * Clears the pending fetch and then, on the main thread, replaces the progress dialog with
	 * dialog 2 filled from the item and any stream stats.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					String s = "";
					removeDialog(3);
					// Stats appear only for a non-empty result. Example: item "Jazz FM" with song
					// "Blue" gives a title of "Jazz FM", two line separators, then "Blue".
					if (result != null && result != DownloadResult.empty())
					{
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() == 0 ? item.title :
						 item.title + crlf + crlf + result.getSongTitle();
						// Five lines follow: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						s = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
						    getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
						    getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
						    getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}});
	}

	// Build the text shared for a track
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
		// remote item adds a space and its URI, a missing title falls back to the URI, and the
		// result is always wrapped in listening_to.
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += item.artist;
						if (hasAlbum)
							text += ", " + item.album;
						if (hasYear)
							text += ", " + item.year;
					}
					else if (hasAlbum)
					{
						text += item.album;
						if (hasYear)
							text += ", " + item.year;
					} 
					else if (hasYear)
						text += item.year;
					text += ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				text = item.uri;
			
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Background pass that reconciles the cache service's entries with this playlist: it fixes
	 * readiness against files on disk, queues downloads and updates each item's playing state.
	 * onPostExecute redraws the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio109393 activity;

		CacheSyncTask(Radio109393 activity)
		{
			super();
			this.activity = activity;
		}
		
		@Override
		protected void onCancelled()
		{
		}

		@Override
	    protected Boolean doInBackground(Void... args)
	    {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean hasNetwork = NetworkState.isWifi();
				boolean hasWiFi = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					// Play-state updates apply only when the service plays this playlist;
					// otherwise playingItem is an empty item that no track matches.
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String uri = ai.uri;
						boolean isPlayingItem = ai.isSameTrack(playingItem);
						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cached = activity.audioCacheService.getItem(uri);
							if (cached.ready)
							{
								// A ready item stays ready only while hasNetwork holds and its
								// cached file still exists; otherwise it is marked not ready.
								if (!(hasNetwork && activity.isCachedFilePresent(cached.fileName)))
								{
									activity.audioCacheService.setItemReady(uri, false);
									cacheChanged = true;
								}
							}
							else if (cached.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but not-ready item becomes ready if its file
								// exists, and drops back to NONE if not.
								if (hasNetwork && activity.isCachedFilePresent(cached.fileName))
								{
									activity.audioCacheService.setItemReady(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheState state = cached.state;
							// Queued items are sent for download when hasWiFi holds, skipping
							// items that are not downloadable or are live streams.
							if (hasWiFi &&
							 state == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
									activity.audioCacheService.queueDownload(ai.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
							 state == CacheItem.CacheState.STREAMING) &&
							 (!isActivePlaylist || !isPlayingItem))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}

						// Only the item the service is playing gets a fresh play state below.
						if (!isActivePlaylist || !isPlayingItem)
							continue;

						CacheItem.CacheState newState;
						// A playing item becomes STREAMING or PLAYING, a paused one PAUSED, and
						// any other state leaves its status unchanged.
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								newState = CacheItem.CacheState.STREAMING;
							else
								newState = CacheItem.CacheState.PLAYING;
						}
						else
						{
							if (activity.audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;
						}
						activity.audioCacheService.setItemStatus(uri, newState);
						cacheChanged = true;
					}
				}
				else
				{
					// With no service bound, only the readiness checks run and no play states are
					// touched.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String uri = ai.uri;
						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cached = activity.audioCacheService.getItem(uri);
							if (cached.ready)
							{
								if (hasNetwork && activity.isCachedFilePresent(cached.fileName))
									continue;
								activity.audioCacheService.setItemReady(uri, false);
							}
							else
							{
								if (cached.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (hasNetwork && activity.isCachedFilePresent(cached.fileName))
								{
									activity.audioCacheService.setItemReady(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}
			return Boolean.valueOf(cacheChanged);
	    }

		@Override
   		protected void onPostExecute(Boolean cacheChanged)
		{
			// Rows are redrawn only if the task was not cancelled and something changed.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();					
			}
		}
	}
	
}
