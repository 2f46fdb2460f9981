/*
 * Displays a radio playlist in a RecyclerView with play, pause and stop controls, driving playback
 * through AudioService, which it binds in onStart and unbinds in onStop. The playlist is either
 * built from resource arrays in onCreate or loaded and expanded by Radio109409_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver and pass through syncPlaylist before the list is
 * redrawn. AudioServiceReceiver feeds player state, position and now-playing text back into the
 * controls while the service holds this playlist. Ringtone permission steps share
 * pendingRequestCode and pendingTrackIndex, and background tasks fill the trackInfo fields shown
 * by the track info dialog.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so onClick, onItemClick and onCreateItemContextMenu receive events
 * from views this activity wires up in onCreate and refreshPlaylistView.
 */
public class Radio109409 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  private static boolean enabled = true;

  /**
   * One instance shared by all instances of this class; isParentReachable is its only user here.
   */
  private static ActivityHelper helper = new ActivityHelper();

  /**
   * Background colour applied to the music_controls layout when onToolbarSwatchReady receives a
   * swatch other than -1.
   */
  private int toolbarColor;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so that
   * onSaveInstanceState can store it and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers can
   * compare it with the no_track string.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy;
   * onServiceDisconnected clears only serviceBound, so this reference keeps its last value until
   * then.
   */
  private AudioService audioService;
  /**
   * Each receiver field is non-null while its receiver is registered: onStart creates and
   * registers it when the field is null, and onStop unregisters it and resets the field, which
   * prevents a second registration across start and stop cycles.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection; when audioCacheService is null, the download and delete menu actions
   * fall back to starting AudioCacheService with an intent instead of calling it directly, and
   * cancelling a download has no effect.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * -1 marks the value as not yet fetched; onCreate replaces it with AppInfo.getAppNameResId, and
   * both share actions pass it to AppInfo.getAppName for their fallback text.
   */
  int defaultColor = -1;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * With pendingTrackIndex, remembers which ringtone action (1 ringtone, 2 notification sound, 3
   * alarm sound, the same numbers as the context-menu groups) and which track wait on a permission
   * step; -1 means nothing is pending, and refusals, cancels and completions reset both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences.getPlayerType in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, which replaces its text for each new message.
   */
  private Toast toast = null;
  private CacheSyncTask cacheSyncTask;
  /**
   * Recomputed by applyToolbarTheme: the accent tints the player icons and texts, and the swatch
   * is taken from the toolbar theme's accent colour with the accent as fallback.
   */
  private int toolbarAccentColor = 0xDFFFFFFF;
  private int toolbarSwatchColor = 0xDFFFFFFF;
  /**
   * serviceBound is true from onServiceConnected until unbinding or disconnection;
   * serviceBindRequested is set as soon as bindService is called so onStart does not bind again
   * while a connection is still pending. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Gate the ringtone, notification sound, alarm sound and share context-menu entries; with the
   * first three false, onCreateItemContextMenu does not add them and onContextItemSelected ignores
   * their groups.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Track whose information is being fetched for the track info dialog; saved under
   * GettingTrackInfo so that after recreation onCreate knows a lookup was running, and cleared by
   * showTrackInfo, cancellation of the progress dialog and onDestroy.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri by isNewHtml to decide whether onPrepareDialog starts a
   * status-page lookup or opens the dialog with an empty result; persisted under LastBad7Html.
   */
  volatile String lastErrorHtml;
  /**
   * True when the resource track list needs Radio109409_PlaylistManager to load or expand it; then
   * onCreate loads asynchronously, onRestart reloads or re-expands, and onStop saves the list.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch that did not come from a notification; cleared by the
   * auto-play checks in onServiceConnected and refreshPlaylistView once both playlist and service
   * are present.
   */
  private boolean autoPlayOnStart;
  /**
   * Set when the instance is retained for a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, null until onCreateOptionsMenu finds it or when the menu drops it;
   * expanding its action view is the refresh animation.
   */
  private MenuItem refreshMenuItem;
  private boolean showShareAction = true;
  private boolean progressVisible = false;
  /**
   * progressWhenReady records a refresh animation requested before the menu existed, for
   * onCreateOptionsMenu to start; needRefreshAction decides whether the refresh item stays in the
   * menu. Both survive recreation through the saved state.
   */
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  /**
   * Created with the activity on the main thread, so its runnables run on the main looper;
   * showTrackInfo and onPrepareDialog post their dialog changes through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra; -1 means no specific track, and it is reset
   * to -1 once an auto-play check has run with both playlist and service present.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * State of the track info dialog (id 2): whether it is open, its description scroll offset and
   * the texts onPrepareDialog puts into its sections. All are written to and read from the saved
   * instance state so the dialog can be rebuilt after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The activity's own playlist; it may be replaced by the service's matching instance in
   * onServiceConnected or by a newly loaded one in PlaylistManagerReceiver, and is handed to the
   * service by playTrack, onClick and syncPlaylist.
   */
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader cacheLoadTask;

  /**
   * Playback service connection. On connect it stores the service, refreshes the controls, resumes
   * blinking if the service is paused on this list, then reconciles playlists and performs any
   * pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder exposes the service through serviceRef; the null checks below cover a reference
      // that yields null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();
      // Blinking time text is the paused indicator, so reconnecting to a service paused on this
      // playlist restarts it.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          startBlinking();
        } // if
      } // if

      // hand our playlist to the service, or adopt the service's instance when it is the same list
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When adopting, the adapter is switched to the service's instance so the rows and the
        // service share one Playlist object, including its current index. A different non-empty
        // service playlist is left untouched here.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          @SuppressWarnings("unchecked")
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          } // if
        } // if

        // Pending auto-play starts only when it would not interrupt this playlist: the service is
        // stopped, or paused on a different list. With autoPlayTrackIndex 2 and the service paused
        // on this same list, nothing plays, yet the request is still consumed.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
            playTrack(0);
          autoPlayOnStart = false;
        }
      } // if
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps pointing at the old instance.
      serviceBound = false;
    }
  };

  /**
   * Cache service connection; on connect it selects audio_cache.dat and then merges this
   * activity's Radio109409_cache.dat into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio109409_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheLoadTask = null;
    }
  };

  /**
   * Each tick flips the time text between visible and invisible, producing the paused blink;
   * stopBlinking stops the timer and leaves the text visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        progressVisible = !progressVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service position and re-posts itself every 1000 ms
   * while the service reports playing; once playback stops the chain ends until updatePlaybackUi
   * posts it again. A position of -1 is shown as 0:00. Without a seek bar it posts on
   * currentTimeView, which must then be non-null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } // if
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          } // else
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          } // if
        }
        else {
          // show position as text
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } // if
          else {
            setCurrentTimeText("0:00");
          } // else
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          } // if
        } // else
      } // if
    } // run
  }; // progressUpdater
  /**
   * Views are looked up lazily and cached; onStop resets seekBar and trackTitleView, and playTrack
   * resets trackTitleView, so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Returns text which describes the given track.
   * @param item the AudioItem of the item to get a description for.
   * @return a string which contains name and other info for the track, along with the URL if it
   * is remote.
   */
  private String getListeningToText(AudioItem item) {
    // Builds the parenthesised details from whichever of artist, album and year are non-empty,
    // separated by commas, then appends a space and the uri for remote items. For title Blue,
    // artist Ann, no album and year 1999 the text is Blue (Ann, 1999); an untitled item gives its
    // uri alone. A null item yields an empty detail string, which is still formatted into
    // listening_to.
    String s = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        s = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          s += " (";
          if (hasArtist) {
            s += artist;
            if (hasAlbum) {
              s +=  ", " + album;
            } // if
            if (hasYear) {
              s +=  ", " + year;
            } // if
          } // if
          else {
            if (hasAlbum) {
              s += album;
              if (hasYear) {
                s +=  ", " + year;
              } // if
            } // if
            else if (hasYear) {
              s += year;
            } // else if
          } // else
          s += ")";
        } // if
        // The uri is appended only for remote items and only when a title exists; the untitled
        // branch below already shows the uri by itself.
        if (item.isRemote()) {
          if (s.length() > 0) {
            s += " ";
          } // if
          s += item.uri;
        } // if
      } // if
      else {
        if (item.uri != null && item.uri.length() > 0) {
          s = item.uri;
        } // if
      } // else
    } // if
    return getString(R.string.listening_to, s);
  }

  /**
   * Reports telephony support: false only when a TelephonyManager exists and reports
   * PHONE_TYPE_NONE, true when the manager is unavailable. setAsRingtone and the context menu use
   * it to refuse ringtones on devices without phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * True when the cache service is bound, the name is non-empty and the file at the cache
   * service's path for that name exists on disk; CacheSyncTask calls it from its background
   * thread.
   */
  private boolean isCachedFile(String localFileName) {
    return (audioCacheService != null && localFileName != null && localFileName.length() > 0) &&
        (new File(audioCacheService.getItemPath(localFileName))).exists();
  }

  /**
   * Settings.System.canWrite exists from API 23, where writing system settings needs a separate
   * user grant; on older versions the permission is treated as granted.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } // if
    else {
      canWrite = true;
    } // else
    return canWrite;
  }

  /**
   * Remembers the pending action and track, then asks the user to open the system write-settings
   * screen for this package. Its return arrives in onActivityResult under request code 50, which
   * continues through setOrRequestRingtonePermission; declining or cancelling clears the pending
   * values.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            } // switch
          } // onClick
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          } // onCancel
        });
  }

  /**
   * Maps a RingtoneManager type to its display label for error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    } // switch
    return getString(id);
  }

  /**
   * Second permission step after write-settings: ensures WRITE_EXTERNAL_STORAGE is granted,
   * showing a rationale dialog first when Android recommends one, and otherwise calls
   * setAsRingtone directly. The request code doubles as the ringtone kind, so
   * onRequestPermissionsResult maps 1, 2 and 3 to ringtone, notification and alarm as the switch
   * below does.
   */
  private void setOrRequestRingtonePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode is read at click time; it still holds the code stored at
                    // the start of this call unless another request replaced it meanwhile.
                    ActivityCompat.requestPermissions(Radio109409.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                } // switch
              } // onClick
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              } // onCancel
            });
      } // if
      else {
        ActivityCompat.requestPermissions(Radio109409.this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      } // else
    } // if
    else {
      // Permission already held: perform the action now and clear the pending state; codes other
      // than 1 to 3 do nothing.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      } // switch
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } // else
  }

  /**
   * True for a non-null string that differs from lastErrorHtml; null always gives false. The field
   * itself is not updated here.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastErrorHtml));
  }

  /**
   * Fills the dialog texts from a lookup result. A result other than the DownloadResult.empty()
   * instance puts the song title under the item title after a blank line and builds the status
   * section from the online flag, current and unique listeners, peak, maximum and bitrate, one per
   * line. Otherwise only the item title is used and the status text is emptied. Artist, album and
   * year are cleared, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, DownloadResult result) {
    if (result != null && result != DownloadResult.empty()) {
      String newLine = System.getProperty("line.separator");
      trackInfoTitle = (result.getSongTitle().length() > 0) ?
          item.title + newLine + newLine + result.getSongTitle() :
          item.title;
      trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online :
          R.string.metadata_status_offline) + newLine +
          getString(R.string.metadata_current_listeners, result.currentListeners,
              result.uniqueListeners) + newLine +
          getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
          getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
          getString(R.string.metadata_bitrate, result.bitrate);
    } // if
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    } // else
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a lookup: clears the task and pending item at once, then on the main thread removes the
   * progress dialog (id 3), fills the texts, resets the scroll offset and opens the track info
   * dialog (id 2).
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        } // run
      });
    } // if
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument;
   * dismissing with back or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when show is true and the service holds this playlist; the play
   * button takes the opposite visibility. Callers pass the service's playing state or a fixed
   * value chosen by the state broadcast.
   */
  private void updatePlayPauseButtons(boolean show) {
    boolean isPlaying = (show && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton =(ImageButton) findViewById(R.id.play);
    } // if
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    } // if
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    } // if
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    } // if
  }

  /**
   * Asks Radio109409_PlaylistManager to load the saved playlist file, passing the maximum age in
   * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
   * results, the latter by calling expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.action.LOAD",
        null, this, Radio109409_PlaylistManager.class);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109409_playlist.json");
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Builds a template playlist with the saved shuffle mode, repeat off and this class name as id,
   * installs it as the manager's current playlist, then starts EXPAND with the four track resource
   * arrays and a request to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or
   * an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio109409_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio109409/radio_playlist_481490_504518_109409";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // getShuffleMode reads the saved preference first, so the user's shuffle choice carries into
    // the rebuilt playlist.
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio109409_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio109409_track_files);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio109409_track_titles);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio109409_track_descriptions);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio109409_track_types);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109409_playlist.json");
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its selection. If the service's
   * list differs from ours and is not the same list as updated, the service is busy with something
   * else and is left alone. Otherwise the current track index is carried over and the player state
   * copied before the handover. When the service has no playlist, updated is handed over as is.
   */
  private void syncPlaylist(Playlist updated) {
    if (audioService != null && updated != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.ensureInitialized();
        if (!current.isEqualTo((Object) playlist)) {
          if (!current.isSameAs(updated)) {
            return;
          } // if
          // keep the service's current track selected in the updated playlist
          int index = current.getCurrentIndex();
          // The service list's index is trusted only when it points at the service's current item;
          // otherwise the item is looked up in updated, first as an item and then by uri. For
          // example an index of -1 with current item X at position 2 of updated selects 2; a
          // missing current item gives -1, which is checked with isValidIndex before use.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService
              .getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = updated.indexOf(item);
              if (index == -1) {
                index = updated.indexOfUri(item.uri);
              } // if
            } // if
            else {
              index = -1;
            } // else
          } // if
          if (updated.isValidIndex(index)) {
            updated.setCurrentIndex(index);
          } // if
        } // if
        updated.playerState = audioService.getState();
      } // if

      audioService.setPlaylist(updated);
      audioService.playerType = 3;
    } // if
  }

  /**
   * Refreshes controls only when the service holds this playlist. The title is pulled from the
   * service only after trackTitleView has been reset, which playTrack and onStop do, and the
   * progress updater is posted only while playing so it keeps ticking.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      if (isPlayingCurrentPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          } // if
          int position = audioService.getPosition();
          setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
          if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          } // if
        } // if
        else {
         setCurrentTimeText("0:00");
        } // else
        updatePlayPauseButtons(audioService.isPlaying());
      } // if
    } // if
  }

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePlaybackState and
   * refreshPlaylistView use the activity's own getPreferences file instead.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the shuffle mode to both our playlist and the service's so they agree even when they
   * are different objects, stores its enum name for getShuffleMode, and shows the optional
   * message; commit writes synchronously.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    } // if
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } // if
    else {
      servicePlaylist = null;
    } // else
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    } // if
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      } // if
    } // if
    if (message != null && message.length() > 0) {
      showToast(message);
    } // if
  }

  /**
   * Same pattern as setPlaylistMode for the repeat mode, except that the service is updated
   * through setRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    } // if
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    } // if
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      } // if
    } // if
    if (message != null && message.length() > 0) {
      showToast(message);
    } // if
  }

  /**
   * Publishes our playlist as the manager's current playlist before starting SAVE, whose intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.action.SAVE",
        null, this, Radio109409_PlaylistManager.class);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109409_playlist.json");
    Radio109409_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Resolves the shuffle mode with this precedence: saved PLAYLIST_MODE, our playlist's mode, the
   * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } // if
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } // if
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      } // else
    } // if
    return shuffleMode;
  }

  /**
   * Records the first fully visible row (0 when none is, as with an empty list), plus the
   * playlist's player state and current index, in the activity preferences; refreshPlaylistView
   * scrolls back to listIndex. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == -1) {
        topIndex = 0;
      } // if
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          } // if
          editor.commit();
        } // if
      } // if
    } // if
  }

  /**
   * True when the service exists and holds the same list as ours, whatever its play state;
   * receivers and controls use it to ignore a service busy with another playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService
        .getPlaylist()));
  }

  /**
   * Looks up the time view on first use and does nothing when the layout lacks it.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    } // if
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    } // if
  }

  /**
   * Stores the text in statusText before touching the view, so it is remembered even when the view
   * is missing.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView =(TextView) findViewById(R.id.track_title);
    } // if
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    } // if
  }

  /**
   * Zeroes the seek bar, looking it up if needed, and resets the time text.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    } // if
    if (seekBar != null) {
      seekBar.setProgress(0);
    } // if
    setCurrentTimeText("0:00");
  }

  /**
   * The timer is stopped only once currentTimeView has been looked up, and the text is then forced
   * visible so an interrupted blink cannot leave it hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    } // if
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    } // if
  }

  private void startRefreshAnimation() {
    // if the menu item is not there yet, start once the options menu is created
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // Clearing the flag keeps onCreateOptionsMenu from starting the animation a second time.
      progressWhenReady = false;
    } // if
    else {
      progressWhenReady = true;
    } // else
  }

  /**
   * Also drops any deferred request so a later menu creation does not restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    } // if
    progressWhenReady = false;
  }

  /**
   * Selects the track in our playlist and, when the adapter has an item there and the service is
   * known, hands the playlist to the service and sends its play action with the index; with no
   * service yet nothing is sent. Resetting trackTitleView lets updatePlaybackUi pull the new
   * title, and when the service is not bound it is bound again so onServiceConnected refreshes the
   * controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    } // if
    @SuppressWarnings("unchecked")
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } // if
        else {
          updatePlaybackUi();
        } // else
      } // if
    } // if
  }

  /**
   * Returns radio_event.
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and a phone service exists when the type is TYPE_RINGTONE; each
   * failed check shows a long toast. Otherwise SetRingtoneService receives the item, playlist
   * folder and type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
   */
  private void setAsRingtone(int id, int type) {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(id)) {
          item = playlist.getItem(id);
        } // if
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } // if
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } // else if
          else {
            Intent intent = new Intent(Radio109409.this, SetRingtoneService.class);
            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } // else
        } // if
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } // else
      } // if
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } // else
    } // if
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    } // else
  }

  /**
   * Creates the adapter on first call, with this activity as click and context-menu listener, or
   * points the existing one at the current playlist, then restores the saved scroll row. It also
   * runs the pending auto-play check with the same stopped-or-paused-elsewhere rule as
   * onServiceConnected; while playlist or service is still null the request is left for
   * onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    } // if

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio109409));
    } // if
    else {
      @SuppressWarnings("unchecked")
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      } // if
    } // else

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      } // if
    } // if

    // start a requested auto-play track
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
          playTrack(autoPlayTrackIndex);
        } // if
        autoPlayTrackIndex = -1;
      } // if
      else if (autoPlayOnStart) {
        boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
          playTrack(0);
        } // if
      } // else if
      else {
        return;
      } // else
      autoPlayOnStart = false;
    } // if
  }

  /**
   * Ignores null or empty text; the toast is created once with empty text and its text replaced
   * for each message.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      } // if
      if (toast != null) {
        toast.setText(text);
        toast.show();
      } // if
    } // if
  }

  /**
   * An accent of -1 means none was supplied, so the toolbar theme's text colour is used when the
   * theme attribute resolves; otherwise the given accent. The swatch starts as the accent and is
   * replaced by the theme's accent colour, with the accent as fallback. The accent then tints the
   * play, pause and stop icons and colours the title and time texts.
   */
  private void applyToolbarTheme(int accent) {
    if (accent == -1) {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        toolbarAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      } // if
    } // if
    else {
      toolbarAccentColor = accent;
    } // else
    toolbarSwatchColor = toolbarAccentColor;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarAccentColor);
    } // if

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    } // if
    ImageView icon2 = (ImageView) findViewById(R.id.pause);
    if (icon2 != null) {
      icon2.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    } // if
    TextView text2 = (TextView) findViewById(R.id.track_title);
    if (text2 != null) {
      text2.setTextColor(toolbarAccentColor);
    } // if
    TextView text4 = (TextView) findViewById(R.id.time_current);
    if (text4 != null) {
      text4.setTextColor(toolbarAccentColor);
    } // if

    ImageView icon3 = (ImageView) findViewById(R.id.stop);
    if (icon3 != null) {
      icon3.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    } // if
  }

  /**
   * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
   * The result code is not consulted; canWriteSettings is checked again, and when granted the
   * pending action continues to the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setOrRequestRingtonePermission(pendingRequestCode, pendingTrackIndex);
          } // if
        } // if
        else {
          // permission denied
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        } // else
        break;
      default:
        break;
    } // switch
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands our playlist to the service and plays its current index. Prev and next go to the
   * service when it holds our list; otherwise they only move our playlist's selection and redraw
   * the rows, without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // Without a playlist the index sent is 0.
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          } // if
      } // if
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        } // if
      } // else if
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        } // if
      } // else if
      else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(intent);
        } // if
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } // if
        } // else if
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // else
      } // else if
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } // if
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } // if
        } // else if
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // else
      } // else if
      else if (id == R.id.indicator_shuffle) {
        // getShuffleMode reflects the saved preference first, so the toggle follows what the user
        // last chose.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } // if
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } // else
      } // else if
      else if (id == R.id.indicator_repeat) {
        // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        } // switch
      } // else if
    } // if
  }

  /**
   * Context menu items carry the track index as item id and the action as group id, matching
   * onCreateItemContextMenu. Handled groups return true; unknown groups and an item id of -1 go to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    Intent intent;
    if (index != -1) {
      AudioItem audioItem = null;
      Intent intent2;
      int requestCode;
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneAllowed) {
            // Setting a sound needs both the write-settings grant and storage permission; when the
            // first is missing the user goes to the settings screen first, and the pending values
            // carry the request through both steps.
            if (canWriteSettings()) {
              setOrRequestRingtonePermission(1, index);
            } // if
            else {
              requestWriteSettingsPermission(1, index);
            } // else
          } // if
          break;
        case 2: // notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setOrRequestRingtonePermission(2, index);
            } // if
            else {
              requestWriteSettingsPermission(2, index);
            } // else
          } // if
          break;
        case 3: // alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setOrRequestRingtonePermission(3, index);
            } // if
            else {
              requestWriteSettingsPermission(3, index);
            } // else
          } // if
          break;
        case 4: // share
          // Shares the getListeningToText description as plain text through ACTION_SEND, falling
          // back to the app name text when the description is empty.
          if (shareAllowed) {
            intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String s = getListeningToText(audioItem);
                if (s.length() == 0) {
                  s = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                } // if
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
              } // if
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              } // else
            } // if
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
            if (intent != null) {
              startActivity(intent);
            } // if
          } // if
          break;
        case 6: // track info
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // Opening dialog 3 makes onPrepareDialog start the lookup for pendingTrackItem.
              pendingTrackItem = audioItem;
              showDialog(3);
            } // if
          } // if
          break;
        // Groups 14 and 15 both play the row, as a tap on it does.
        case 14:
        case 15:
          playTrack(index);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();

          break;
        case 11: // download, then play
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
              // Download then play: a PendingIntent for the service's PLAY action, carrying index,
              // player type, playlist id, manager action prefix, title and a nested PendingIntent
              // that reloads the playlist file, goes to the cache service's download call. Each
              // PendingIntent gets its own code from RequestCodes.next(), since PendingIntents
              // with equal request codes and matching intents would otherwise resolve to the same
              // one.
              requestCode = RequestCodes.next();
              Playlist playlist = this.playlist;
              String title = audioItem.title;
              intent2 = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                  null, this, AudioService.class);
              intent2.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
              intent2.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                intent2.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", playlist.id);
              } // if
              String extraKey = "com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX";
              String extraValue = Radio109409_PlaylistManager.getActionPrefix();
              intent2.putExtra(extraKey, extraValue);
              if (title != null && !title.isEmpty()) {
                intent2.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
              } // if
              String filename = "Radio109409_playlist.json";
              Intent loadIntent = Radio109409_PlaylistManager.createLoadIntent(this, filename);
              String extraKey2 = "com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT";
              int requestCode2 = RequestCodes.next();
              int flags = 0;
              PendingIntent extraValue2 = PendingIntent.getService(this, requestCode2, loadIntent, flags);
              intent2.putExtra(extraKey2, extraValue2);
              int flags2 = 0;
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, flags2);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } // if
                else {
                  // Without a bound cache service the same download is requested by intent, with
                  // AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                  Intent intent3 = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(), AudioCacheService.class);
                  intent3.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                  intent3.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                  intent3.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent3);
                } // else

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } // if
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              } // else
            } // if
          } // if
          break;
        case 12: // download
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
              // Queues without auto-play; a DOWNLOAD intent with AUTOPLAY false is used when the
              // cache service is not bound.
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri);
              } // if
              else {
                Intent intent3 = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                intent3.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                startService(intent3);
              } // else
            } // if
          } // if
          break;
        case 13: // cancel download
          // Cancelling needs the bound cache service; without it this action has no effect.
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            } // if
          } // if
          break;
        case 19: // delete
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } // if
              else {
                Intent intent3 = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                    null, this.getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                startService(intent3);
              } // else
            } // if
          } // if
          break;
        case 16: // pause
          // Pause and stop act only when the chosen row is the current track of the list the
          // service holds; other rows are ignored.
          if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (isSameList && playlist.isCurrentIndex(index)){
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent3 = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(intent3);
            } // if
          } // if
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (isSameList && playlist.isCurrentIndex(index)){
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent3 = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(intent3);
            } // if
          } // if
          break;
        case 18: // reset the stored position
          // Resets the stored position: for the current track of the service's list the service
          // position is reset as well; for any other track only the cache progress is set to 0,
          // which requires the cache service. Rows are redrawn only when something changed.
          if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            boolean needRefresh = false;
            if (isSameList && playlist.isCurrentIndex(index)){
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(index), 0);
              } // if
              needRefresh = true;
            } // if
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
              needRefresh = true;
            } // else
            if (needRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              } // if
            } // if
          } // if
          break;
        default:
          return super.onContextItemSelected(item);
      } // switch
    } // if
    else {
      return super.onContextItemSelected(item);
    } // else
    return true;
  }

  /**
   * Set-up order: inflate the player controls into the stub, wire the buttons, create the list,
   * restore saved dialog and title state, read the auto-play extras, then obtain the playlist. If
   * the manager is not busy loading, an expandable list is loaded asynchronously and any other
   * list is built at once from the resource arrays; if it is busy, the flags are recomputed on a
   * fresh start and the refresh animation resumes while expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio109409_activity_title);
    // The radio_controls layout is inflated into the music_controls stub; the button lookups below
    // depend on this happening first, and a stub that inflates nothing is hidden.
    ViewStub playerUi = (ViewStub) findViewById(R.id.music_controls);
    if (playerUi != null) {
      playerUi.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID leaves the inflated root's own id in place instead of giving it a new one.
      playerUi.setInflatedId(View.NO_ID);
      if (playerUi.inflate() == null) {
        playerUi.setVisibility(View.GONE);
      } // if
    } // if
    if (playButton == null) {
      playButton =(ImageButton) findViewById(R.id.play);
    } // if
    if (playButton != null) {
      playButton.setOnClickListener(Radio109409.this);
    } // if
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    } // if
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Radio109409.this);
    } // if
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    } // if
    if (stopButton != null) {
      stopButton.setOnClickListener(Radio109409.this);
    } // if

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, letting
    // it skip relayout of the container.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppInfo.getAppNameResId(this);
    } // if

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      // Keys here mirror onSaveInstanceState; a non-null GettingTrackInfo item means a lookup was
      // in progress when the state was saved.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      } // if
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } // if
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent  != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification",
          false);
    } // if
    // Auto-play on start applies only to a fresh launch that did not come from a notification; a
    // recreated activity or a notification tap leaves playback as it is.
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    // A load already in progress is not restarted; the receiver registered in onStart handles its
    // result broadcasts.
    if (!Radio109409_PlaylistManager.isBusyLoading(this)) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio109409_track_types, R.array.Radio109409_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 is passed while track info is shown or being fetched, instead of
        // 86400000 ms (24 hours).
        loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
      } // if
      else {
        // Non-expandable lists are built synchronously from the four resource arrays, so the list
        // appears without a manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109409/radio_playlist_481490_504518_109409";
        expander = expander.withResources(this,
            R.array.Radio109409_track_files, R.array.Radio109409_track_titles,
            R.array.Radio109409_track_descriptions, R.array.Radio109409_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      } // else
    } // if
    else {
      if (savedInstanceState == null) {
        // On a fresh start there is no saved state to take the flags from, so they are recomputed
        // from the resources.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio109409_track_types, R.array.Radio109409_track_files);
      } // if
      if (Radio109409_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      } // if
    } // else
    // Hardware volume keys adjust the given audio stream while this activity is in front.
    setVolumeControlStream(3);

    LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdView);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display defaultDisplay = wm.getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }

    // -1 makes applyToolbarTheme take the accent from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyToolbarTheme(-1);

  }

  /**
   * Dialog 2 shows track info in a freshly inflated view kept in trackInfoView for
   * onPrepareDialog, and closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
   * indeterminate progress dialog whose cancellation cancels and forgets the running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              } // onClick
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              } // onCancel
            })
            .create();
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            } // if
          } // onCancel
        });
        return progress;
      default:
    } // switch
    return super.onCreateDialog(id);
  }

  /**
   * Share becomes an always-visible action when showShareAction is set. The refresh item is kept
   * only when needRefreshAction is set, and an animation requested before the menu existed starts
   * now; otherwise the item is removed and refreshMenuItem cleared, so later animation requests
   * only set the deferred flag.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        } // if
      } // if
    } // if
    else {
      menu.removeItem(R.id.share);
    } // else
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      } // if
    } // if
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    } // else

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Reloads the content ad into the same layout as onCreate after the superclass's delayed ad
   * load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdView);
  }

  /**
   * Cancels any lookup and drops the service reference before the superclass tears the activity
   * down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    } // if
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Refresh saves scroll and playback state, then re-expands the playlist. Repeat items need a
   * playlist and otherwise fall through to the superclass. The shuffle items set the mode but
   * return false so the superclass also sees them. Share prefers the service's now-playing text,
   * ignoring the no_track placeholder, plus the stream uri when remote; without a service track it
   * describes our playlist's current item, and with nothing at all it uses the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    boolean retVal = true;
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } // if
        else {
          retVal = false;
        } // else
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } // if
        else {
          retVal = false;
        } // else
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } // if
        else {
          retVal = false;
        } // else
        break;
      case R.id.share: {
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, trackTitle);
          } // if
          AudioItem stream = audioService.getCurrentItem();
          if (stream != null && stream.isRemote()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            } // if
            listeningTo += stream.uri;
          } // if
        } // if
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = getListeningToText(playlist.getCurrentItem());
        } // else if
        String shareText = listeningTo;
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
        } // if
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        retVal = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        retVal = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        } // if
        break;
      default:
        retVal = false;
    } // switch
    if (retVal) {
      return true;
    } // if

    if (super.onOptionsItemSelected(item)) {
      return true;
    } // if

    return false;
  }

  /**
   * Saves the scroll row and playback state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For dialog 2, fills each section (title, artist, album, year, status, description) from the
   * trackInfo fields, hiding a section's heading, line and text when its field is null or empty;
   * an empty title shows track_has_no_title. For dialog 3, starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        } // if

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          } // if
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          } // if
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          } // if
        } // if
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          } // if
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          } // if
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          } // if
        } // else

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          } // if
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          } // if
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          } // if
        } // if
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          } // if
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          } // if
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          } // if
        } // else

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          } // if
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          } // if
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          } // if
        } // if
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          } // if
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          } // if
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          } // if
        } // else

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          } // if
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          } // if
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          } // if
        } // if
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          } // if
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          } // if
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          } // if
        } // else

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          } // if
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          } // if
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the description has been laid out, restoring
            // the offset saved across recreation.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                } // run
              });
            } // if
          } // if
        } // if
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          } // if
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          } // if
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          } // if
        } // else
      } // if
    } // if
    else if (id == 3) {
      // Live streams get a status-page lookup only when the uri differs from lastErrorHtml;
      // otherwise the dialog opens with an empty result. Other items get a tag lookup, assets
      // through a file descriptor and everything else through ShoutcastTask on the uri. Without a
      // pending item the progress dialog is removed via the handler.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            ShoutcastInfoTask htmlInfoTask = new ShoutcastInfoTask(new Radio109409StatusPageCallback(this, item));
            trackInfoTask = htmlInfoTask;
            htmlInfoTask.execute(new String[] {item.uri });
          } // if
          else {
            showTrackInfo(item, DownloadResult.empty());
          } // else
        } // if
        else {
          pendingTrackItem = item;
          TrackInfoCallback callback = new Radio109409TagsCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String filename = item.uri;
              // The asset path joins the playlist folder and file name with a slash, or uses the
              // name alone when the folder is null or empty: folder music and uri a.mp3 give
              // music/a.mp3.
              String assetPath = playlist != null ? playlist.folder : null;
              if (assetPath == null || "".equals(assetPath)) {
                assetPath = "";
              } // if
              String assetName = assetPath + (assetPath.length() > 0 ? "/" : "") +
                  filename;
              AssetFileDescriptor file = getAssets().openFd(assetName);
              assetInfoTask.execute(new AssetFileDescriptor[] {file});
            } // try
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Radio109409TitleOnlyTrackInfo(this, item));
              } // if
            } // catch
          } // if
          else {
            ShoutcastTask task = new ShoutcastTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {item.uri });
          } // else
        } // else
      } // if
      else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            } // run
          });
        } // if
      } // else
    } // else if
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
   * setOrRequestRingtonePermission; the track comes from pendingTrackIndex because the result
   * carries none. The pending values are cleared whatever the outcome, including unrelated codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        } // if
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } // if
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        } // if
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    } // switch
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists, refreshes ads and brings the list up to date from the manager's status:
   * EXPANDED re-runs the expansion and SAVED reloads the file with a 24-hour maximum age; other
   * statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdHelper.refresh();
        PlaylistStatus status = Radio109409_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } // if
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        } // else if
    } // if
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
   * Marks that the instance survives a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores dialog, lookup and title state under the keys onCreate reads. The scroll offset is
   * taken from the dialog's scroll view only while the dialog is showing; otherwise no offset is
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    } // if
    savedInstanceState.putString("LastBad7Html", lastErrorHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      } // if
    } // if
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service unless it is bound or a bind is pending, registers the three local
   * receivers when they are not yet registered, and refreshes the controls. onStop undoes the
   * binding and registrations, so the two must stay paired.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // Binding with BIND_AUTO_CREATE creates the service if needed; startService is not called
      // here.
      Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      } // if
    } // if
    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      } // if
    } // if
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      } // if
    } // if

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds the service and unregisters all three receivers. Cached title and seek bar views are
   * dropped so the next start looks them up again, and the refresh animation is stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
        if (!Radio109409_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        } // if
    } // if

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    } // if

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    } // if

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    } // if
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    } // if
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    } // if

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 means none was found and leaves the controls background unchanged; the accent,
   * possibly -1, goes to applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int accent) {
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      } // if
    } // if
    applyToolbarTheme(accent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Row taps play the tapped track; negative positions are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    } // if
    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a valid row, with the row position as item id and the action as
   * group: 6 track info when the item exists, then ringtone (also requiring a phone service),
   * notification, alarm and share as their flags allow. An invalid position or missing playlist
   * adds nothing.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } // if
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        } // else
        if (ringtoneAllowed && hasPhoneService()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        } // if
        if (notificationAllowed) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        } // if
        if (alarmAllowed) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        } // if
        if (shareAllowed) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        } // if
      } // if
    } // if
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio109409_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Decided by ActivityHelper.isReachable for this activity and the key material.
   */
  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  /**
   * Parent class names come from the activity_000_classes resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Background reconciliation of each playlist item's cache entry with the files on disk and with
   * what the playback service is doing. activity must be assigned before execute, since
   * doInBackground dereferences it; the loop stops early when cancelled, and onPostExecute redraws
   * the rows only when something changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    Radio109409 activity;

    /**
     * Brings the cache state of every playlist item in line with the files on disk and the
     * player state.
     * @return whether any cache item was changed
     */
    @Override
    protected Boolean doInBackground(Void ... input) {
      boolean isChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // File checks require NetworkState.isWifi() as well as the file on disk, while queued
        // downloads are resubmitted only when NetworkState.isConnected() is true.
        boolean networkAvailable = NetworkState.isWifi();
        boolean needWifi = NetworkState.isConnected();
        AudioItem playingItem = null;
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another playlist, playingItem is AudioItem.empty(), and the
          // samePlaylist tests below decide what counts as playing.
          playingItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            } // if
            String key = item.uri;
            // isSameTrack against the service's current item identifies the track the service is
            // on.
            boolean isCurrentlyPlaying = item.isSameTrack(playingItem);
            if (activity.audioCacheService.containsItem(key)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);
              // A ready entry whose check fails is marked not ready; a DOWNLOADED entry that is
              // not ready becomes ready when the check passes and falls back to NONE otherwise.
              // The state tested afterwards is the one read before these updates.
              if (cacheItem.ready) {
                boolean fileDeleted = !(networkAvailable && activity.isCachedFile(cacheItem.fileName));
                if (fileDeleted) {
                  activity.audioCacheService.setItemReady(key, false);
                  isChanged = true;
                } // if
              } // if
              else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                  if (fileExists) {
                    activity.audioCacheService.setItemReady(key, true);
                  } // if
                  else {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  } // else
                  isChanged = true;
                } // if
              } // else
              CacheItem.CacheState state = cacheItem.state;
              if (needWifi && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                } // if
              } // if
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!samePlaylist || !isCurrentlyPlaying){
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                  isChanged = true;
                } // if
              } // else if
            } // if
            // The service's current track then gets STREAMING, PLAYING or PAUSED from the live
            // service state, whether or not it had a cache entry; a stopped service leaves it
            // unchanged.
            if (samePlaylist && isCurrentlyPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                } // if
                else {
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                } // else
                isChanged = true;
              } // if
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                isChanged = true;
              } // else if
            } // if
          } // for
        } // if
        else {
          // Without a service only the file checks run; playing states are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            } // if
            String key = item.uri;
            if (activity.audioCacheService.containsItem(key)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(key);
              if (cacheItem.ready) {
                boolean fileExists = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                if (!fileExists) {
                  activity.audioCacheService.setItemReady(key, false);
                  isChanged = true;
                } // if
              } // if
              else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = (networkAvailable && activity.isCachedFile(cacheItem.fileName));
                  if (fileExists) {
                    activity.audioCacheService.setItemReady(key, true);
                  } // if
                  else {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  } // else
                  isChanged = true;
                } // if
              } // else
            } // if
          } // for
        } // else
      } // if
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      } // else if
      // Boxed for AsyncTask and unboxed again in onPostExecute.
      return new Boolean(isChanged);
    } // doInBackground

    @Override
    protected void onCancelled() {
    } // onCancelled

    /**
     * Invoked on the UI thread after the background computation finishes.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only when the pass was not cancelled and changed at least one entry.
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } // if
        } // if
      } // if
    } // onPostExecute

  }

  /**
   * Relays playback broadcasts into the controls, but only while the service holds this playlist,
   * so a service busy with another list leaves this screen alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      } // if
      if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlayerState constant; valueOf throws for a missing or
        // unknown name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title and the pause button with the time reset; Stopped clears
          // progress, title and buttons; Playing refreshes from the service, which restarts the
          // progress updater; Paused starts blinking. Rows are redrawn for every state.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            } // if
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            } // if
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // clear the title unless it already shows "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            } // if
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        } // switch
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } // if
      } // if
      else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
        // The same position drives the seek bar and, through TimeFormatter, the time text; a
        // missing extra counts as 0.
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        } // if
        else {
          int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        } //else
      } // else if
      else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. While the service is stopped, non-empty text is
        // blanked unless the title already reads no_track, matching the Stopped state handling.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } // if
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          } // if
        } // else if
        setTrackTitle(text);
      } // else if
      else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
      } // else if
      else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title; a missing message leaves it unchanged.
        String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        } // if
      } // else if
    } // onReceive

  } // AudioServiceReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    } // onReceive
  } // AudioCacheServiceReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action);
      } // if
    } // onReceive
  } // SetRingtoneReceiver

  /**
   * Receives playlist manager results. LOADED and EXPANDED swap in the manager's current playlist,
   * keeping shuffle but resetting repeat to OFF, reconcile it with the service, redraw the list
   * and, if the service held no playlist or the previous one, hand it over. NOT_LOADED falls back
   * to expansion, and an ERROR with ERROR_EXPANDING status stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // sameList and the shuffle mode are computed before the field is replaced, so they refer
        // to the previous playlist.
        boolean sameList = (audioService != null) &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffle = getShuffleMode();
        Playlist newPlaylist = Radio109409_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldShuffle;
          syncPlaylist(playlist);
          refreshPlaylistView();
          // A loaded list is saved back through the manager; the expanded branch does not do this,
          // as the request from expandPlaylist already sets SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          } // if
          updatePlaybackUi();
          // Reconnecting the list to a paused service resumes the blink indicator, as
          // onServiceConnected does.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              startBlinking();
            } // if
          } // if
        } // if
      } // if
      else if ("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } // else if
      else if ("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean sameList = (audioService != null) &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode oldShuffle = getShuffleMode();
            Playlist newPlaylist = Radio109409_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
              playlist = newPlaylist;
              playlist.repeatMode = oldRepeat;
              playlist.shuffleMode = oldShuffle;
              syncPlaylist(playlist);
              refreshPlaylistView();
              if (sameList) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
              } // if
            } // if
            // The animation stops whether or not a playlist was available.
            stopRefreshAnimation();
      } // else if
      else if ("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } // else if
      else if ("com.fenvanix.mississippiusa.Radio109409.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusString = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
          if (statusString != null) {
              // valueOf throws for a status name that is not a PlaylistStatus constant.
              PlaylistStatus status = PlaylistStatus.valueOf(statusString);
              switch (status) {
                  case ERROR_EXPANDING:
                      stopRefreshAnimation();
                      break;
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                      break;
              } // switch
          } // if
      } // else if
    } // onReceive

  } // PlaylistManagerReceiver

}
