/*
 * Drives a radio playlist screen: it shows the playlist in a RecyclerView and controls playback
 * through a bound AudioService. It shows track and stream details in managed dialogs. The playlist
 * is either built straight from resource arrays or loaded, expanded and saved by
 * Radio109401_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. After a load, syncWithServicePlaylist and refreshPlaylistView merge the
 * result with the service's playlist and may start auto-play. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them in turn. Service
 * broadcasts drive the play/pause buttons, time text and blink timer, while context-menu groups
 * route to info, sharing, set-as-sound permission flows, cache actions and playback commands.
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
 * Acts as its own click listener for the play, pause and stop controls, and as the adapter's
 * row-click and row-context-menu listener, so every user action on the list ends up in a method of
 * this class.
 */
public class Radio109401 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  /**
   * Last text passed to setTrackTitle; it is kept even when the title view is missing so
   * onSaveInstanceState can restore it, and it is compared with the no_track string to decide
   * whether a stopped player clears the title.
   */
  String statusText;

  /**
   * Swatch colour from onToolbarSwatchReady, applied as the background of the music controls
   * layout.
   */
  private int toolbarColor;

  // Audio Service support
  private AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioService audioService;
  /**
   * audioServiceBound turns true in onServiceConnected; audioServiceStarting turns true when
   * bindService is called, so onStart never issues a second bind while one is pending. onStop
   * clears both after unbinding.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;
  /**
   * Set only by cacheConnection; while it is null the cache actions in onContextItemSelected fall
   * back to starting AudioCacheService with intents.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;

  // Playlist Manager Service support
  private PlaylistManagerReceiver playlistReceiver;

  // View for track info
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, captured in onSaveInstanceState, reapplied in
   * onPrepareDialog and reset to 0 each time showTrackInfoDialog opens a fresh dialog.
   */
  int trackInfoScrollY;

  /**
   * Contents of the track info dialog; onPrepareDialog hides the heading, divider and text of any
   * field that is null or empty.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  // Playlist
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the resource arrays describe a playlist that the manager must expand; it gates
   * loading in onCreate, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  /**
   * True only for a fresh launch that did not come from a notification; refreshPlaylistView or
   * onServiceConnected consumes it once and then clears it.
   */
  private boolean shouldAutoPlay;

  private Playlist playlist;
  private PlaylistLoader playbackListener;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * refreshAnimating records a refresh animation requested before the menu item existed, so
   * onCreateOptionsMenu can start it; refreshAvailable decides whether the refresh item stays in
   * the menu.
   */
  private boolean refreshAnimating;
  private boolean refreshAvailable;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Both colours are overwritten by applyToolbarColor, which onCreate calls with -1 before any
   * view uses them.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Toggled by blinkTask on every run to flash the elapsed time while paused.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  boolean showingTrackInfo;
  private int lastRotation = -1;
  private boolean showShareOption = true;
  private MenuItem refreshMenuItem;
  private boolean alarmEnabled = false;
  private boolean shareItemEnabled = true;
  private CacheSyncTask cacheSyncTask;
  private boolean notificationEnabled = false;
  private boolean ringtoneEnabled = false;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
   * precedence over shouldAutoPlay and is cleared after its first use.
   */
  private int autoPlayTrack = -1;
  /**
   * Resource id of the app name, used for the fallback share text when no track text is available.
   */
  int stationIndex = -1;

  private SeekBar seekBar;
  private TextView trackTitleView;

  /**
   * Builds share text as the title plus a bracketed list of album, artist and year, each one only
   * if non-empty, followed by the uri for remote items. Example: title "Song", empty album, artist
   * "Band", year "1999" gives "Song (Band, 1999)". Without a title the uri is used alone; a null
   * item gives an empty argument. The result is always wrapped in the listening_to format string.
   */
  private String getNowPlayingText(final AudioItem item) {

    String text = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The brackets are added only when at least one of the three fields is present, so a bare
        // title stays unbracketed.
        if (hasAlbum || hasArtist || hasYear) {

          title += " (";

          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        // Remote items get their uri appended after a space so the shared text links to the
        // stream.
        if (item.isRemote()) {

          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }

        text = title;
      }
      else {
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Sound type waiting for permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
   * number is used as the runtime-permission request code so onRequestPermissionsResult can map
   * the answer back; pendingItemIndex holds the playlist row.
   */
  private int pendingRequestType = -1;

  private int pendingItemIndex = -1;

  /**
   * Records the pending sound type and row, then either sets the sound at once when storage write
   * permission is held or starts the permission request. When the system says a rationale is due,
   * a dialog explains first and requests only on OK. The permission answer arrives later in
   * onRequestPermissionsResult, which reads pendingItemIndex.
   */
  private void setAsSoundWithPermission(final int soundType, final int index) {

    pendingRequestType = soundType;
    pendingItemIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // The rationale is shown only when the system reports that the user has refused the
      // permission before.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {

            switch (which) {

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio109401.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRequestType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or dismissing drops the pending action so a later permission answer
                // cannot act on a stale row.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(final DialogInterface dialog) {

            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          soundType);
      }
    }
    else {

      // Permission already granted: maps the sound type to its RingtoneManager constant, then
      // clears the pending state because nothing waits on a callback.
      switch (soundType) {

        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Returns the shuffle mode of this activity's playlist, then of the service's playlist if the
   * activity has none, and SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }

      if (audioService != null) {
        return audioService.getShuffleMode();
      }

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Writes the mode to both the activity's and the service's playlists so the next track choice
   * follows it at once, and persists it under PLAYLIST_MODE in the audio preferences. A toast
   * appears only for a non-empty message, so the menu items, which pass null, change the mode
   * silently.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    final SharedPreferences sp = getAudioPreferences();

    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode: pushes the repeat mode to the service and the local playlist,
   * persists it under REPEAT_MODE, and toasts only for a non-empty message.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    final SharedPreferences sp = getAudioPreferences();

    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist with the given maximum age;
   * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylist(final long maxAgeInMilliseconds)  {

    final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.LOAD", null, this, Radio109401_PlaylistManager.class);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109401_playlist.json");
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

    startService(intent);
  }

  /**
   * Looks the time view up lazily and caches it; onStop does not clear this cache, unlike the
   * title view.
   */
  private void setCurrentTimeText(final String text) {

    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTrackTitle(final String title) {
    statusText = title;

    // trackTitleView is reset to null by playTrack and onStop; updatePlaybackState treats null as
    // the cue to fetch the now-playing text from the service again.
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The pause button appears only when playing and the service is playing this very playlist; if
   * another playlist plays, this screen still offers play.
   */
  private void updatePlayPauseButtons(final boolean playing) {

    final boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Builds an empty playlist description with this activity's path and modes and hands it to the
   * manager through the static setCurrentPlaylist. It then starts EXPAND with the four resource
   * array ids and SAVE_AFTER_EXPANDING. The refresh animation runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {

    final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio109401_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.path = "Radio109401/radio_playlist_481490_504518_109401";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is the playlist id, the same id given to the resource-built playlist in
    // onCreate.
    builder.id = this.getClass().getName();

    Radio109401_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109401_track_files);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109401_track_titles);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109401_track_descriptions);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109401_track_types);
    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109401_playlist.json");

    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Attaches an adapter on first use or swaps in the current playlist. It restores the scroll row
   * saved by savePlayerState under "listIndex", then performs pending auto-play. Auto-play only
   * starts when the service is stopped, or paused on a different playlist, so it never interrupts
   * this playlist's own playback.
   */
  private void refreshPlaylistView() {

    if (playlistView == null) {
      return;
    }

    // The adapter receives this activity three times, as context, item-click listener and
    // context-menu listener.
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_radio109401));
    }
    else {

      final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

    if (sp != null) {
      final int lastScrollLocation = sp.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastScrollLocation);
      }
    }

    if (playlist != null && audioService != null) {

      if (autoPlayTrack >= 0) {

        final Playlist p = audioService.getPlaylist();
        final boolean samePlaylist = playlist.isSameAs(p);

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }

        // The explicit track is consumed whether or not it played, so a later refresh cannot
        // replay it.
        autoPlayTrack = -1;
      }
      else if (shouldAutoPlay) {

        final Playlist p = audioService.getPlaylist();
        final boolean samePlaylist = playlist.isSameAs(p);

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      else {
        // With nothing to auto-play, shouldAutoPlay is already false and the reset below is
        // skipped.
        return;
      }

      shouldAutoPlay = false;
    }
  }

  /**
   * Named preference file for playback modes, separate from getPreferences, which holds the scroll
   * row and player state.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible such as for an empty list,
   * plus the playlist's player state and current index. Nothing is written before layoutManager
   * exists.
   */
  private void savePlayerState() {

    if (layoutManager != null) {

      int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
        firstVisibleItemIndex = 0;
      }

      final SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();

        if (editor != null) {

          editor.putInt("listIndex", firstVisibleItemIndex);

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
   * Refreshes the title, elapsed time and buttons, but only while the service is playing this
   * playlist. A position of -1 shows "0:00", and while playing progressUpdater is scheduled one
   * second later to keep the time moving.
   */
  private void updatePlaybackState() {
    if (audioService != null && isPlayingThisPlaylist()) {

      if (audioService.hasTrack()) {

        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        final int position = audioService.getPosition();

        if (position != -1) {
           setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && timeCurrentView != null) {
          // progressUpdater reposts itself every second while the service plays and stops once it
          // does not.
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Moves the playlist cursor and, if the adapter yields an item at that index, makes the service
   * adopt this playlist and sends a play intent carrying the index. playlistView must already be
   * set. When the service is not yet bound, the same intent also binds it and onServiceConnected
   * refreshes the UI; otherwise the UI is refreshed at once.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, Radio109401.this, audioService.getClass());
      intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);

      startService(intent);

      // Forces updatePlaybackState to reload the title for the new track.
      trackTitleView = null;

      if (!audioServiceBound) {
        audioServiceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackState();
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Hands the current playlist to the manager through the static setCurrentPlaylist before
   * starting SAVE, because the save intent carries only the file name.
   */
  private void savePlaylist() {

    final Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.action.SAVE", null, this, Radio109401_PlaylistManager.class);

    intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109401_playlist.json");

    Radio109401_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Carries the service's current track and player state over to a newly loaded playlist.
  private void syncWithServicePlaylist(final Playlist loaded) {

    // When the service's playlist is equal to the activity's, the index fix-up is skipped and only
    // the player state is copied. When it is a different playlist from the loaded one, the method
    // returns without touching the service. Otherwise the service's index is kept if it still
    // points at the service's current item; if not, the current item is searched in the loaded
    // list by item and then by uri. Example: the service holds index 3 but its current item now
    // sits at 5 in the loaded list, so the loaded cursor becomes 5.
    if (audioService != null && loaded != null) {
      final Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null) {
        Playlist.ensureInitialized();

        if (!serviceList.isEqualTo(playlist)) {

          if (!serviceList.isSameAs(loaded)) {
            return;
          }

          int listIndex = serviceList.getCurrentIndex();

          if (listIndex == -1 || !AudioItem.areSame(serviceList.getItem(listIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              listIndex = loaded.indexOf(currentItem);

              if (listIndex == -1) {
                listIndex = loaded.indexOfUri(currentItem.uri);
              }
            }
            else {
              listIndex = -1;
            }
          }

          // An index of -1 or out of range leaves the loaded playlist's cursor untouched.
          if (loaded.isValidIndex(listIndex)) {
            loaded.setCurrentIndex(listIndex);
          }
        }

        loaded.playerState = audioService.getState();
      }

      // Reached also when the service had no playlist, so the service always ends up on the loaded
      // instance unless the early return fired.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Title and type strings reported to the base class's analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio109401_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
   * fill it, and either button or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
   * progress dialog; cancelling it aborts the running info task and removes the dialog so the next
   * showDialog(3) builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    switch (id) {
      case 2: {

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

             @Override
             public void onClick(final DialogInterface dialog, final int whichButton) {
               Radio109401.this.showingTrackInfo = false;
             }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              Radio109401.this.showingTrackInfo = false;
            }
          })
          .create();
      }
      break;

      case 3: {
        ProgressDialog d = new ProgressDialog(this);
        d.setMessage(getString(R.string.getting_track_info));
        d.setIndeterminate(true);
        d.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;
                removeDialog(3);
              }
            }
          }
        );

        dialog = d;
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
   * and decides how the playlist is obtained. An expandable playlist goes through the manager
   * service; a plain one is built synchronously from resources. If the manager is already busy, no
   * new request is made and its broadcast is awaited.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Radio109401_activity_title);

    boolean needInfo = false;

    // The controls stub is swapped to the radio layout before inflating; setInflatedId(NO_ID)
    // leaves the inflated root without an id.
    final ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);

    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.radio_controls);
      playerStub.setInflatedId(View.NO_ID);

      final View inflated = playerStub.inflate();

      if (inflated == null) {
        playerStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Fixed size is safe because rows never change the list's own dimensions; the layout manager
    // is kept for scroll save and restore.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = AppInfo.getAppNameResId(this);
    }

    // Keys here must match those written in onSaveInstanceState; needInfo records that a track
    // info fetch was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      needInfo = trackInfoItem != null;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();

    boolean fromNotification = false;

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Recreation after rotation or a notification tap must not restart playback, so auto-play is
    // allowed only on a first, ordinary launch.
    shouldAutoPlay = savedInstanceState == null && !fromNotification;

    if (!Radio109401_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable =
        Playlist.isExpandable(this,
                              R.array.Radio109401_track_types,
                              R.array.Radio109401_track_files);

      if (playlistExpandable) {

        // While a track info dialog is showing or pending, the load gets a maximum age of 0
        // instead of 86400000 ms (24 hours).
        boolean okToRefresh = !showingTrackInfo && !needInfo;

        refreshAvailable = true;
        loadPlaylist(okToRefresh ? 86400000L : 0L);
      }
      else {

        // Non-expandable case: the playlist is built from the four resource arrays and shown at
        // once, with no service round trip.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio109401/radio_playlist_481490_504518_109401";

        final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                         R.array.Radio109401_track_files,
                         R.array.Radio109401_track_titles,
                         R.array.Radio109401_track_descriptions,
                         R.array.Radio109401_track_types);

        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = this.getClass().getName();

        playlist = resourceBuilder.build();

        refreshPlaylistView();
      }
    }
    else {
      // Expandability is recomputed only on a fresh create; after recreation the saved flags
      // restored above already hold it.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this,
                                R.array.Radio109401_track_types,
                                R.array.Radio109401_track_files);

        refreshAvailable = playlistExpandable;
      }

      if (Radio109401_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adContainer);

    final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    final Display d = wm.getDefaultDisplay();

    if (d != null) {
      lastRotation = d.getRotation();
    }

    // -1 makes applyToolbarColor take its colours from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Shows the share item as an action with an icon, or removes it when sharing is off. The refresh
   * item is kept and cached in refreshMenuItem only when refreshAvailable, and an animation
   * requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareOption) {

      final MenuItem item = menu.findItem(R.id.share);

      if (item != null) {

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {

          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * For dialog 2, copies the track fields into the view, with an absent title falling back to
   * track_has_no_title and each empty optional field hiding its heading, divider and text. For
   * dialog 3, it starts the background task that fetches the info for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {

      if (showingTrackInfo && trackInfoView != null) {

        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

        if (tv != null) {
          tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);

        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackArtist != null && trackArtist.length() > 0) {

          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);

        tv = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackAlbum != null && trackAlbum.length() > 0) {

          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);

        tv = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackYear != null && trackYear.length() > 0) {

          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackShoutcast != null && trackShoutcast.length() > 0) {

          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

        tv = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackDescription != null && trackDescription.length() > 0) {

          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackDescription);
            tv.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the new description has been laid out; an earlier
              // scroll would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {

      final AudioItem item = trackInfoItem;

      if (item != null) {

        // Live streams fetch their status page only when the uri differs from lastBadHtml;
        // otherwise the dialog opens at once with an empty result, showing just the title.
        if (item.type.isLiveStream()) {

          if (isNewHtml(item.uri)) {

            trackInfoItem = item;

            final ShoutcastInfoTask.DownloadCallback listener = new Radio109401StatusPageCallback(this, item);

            final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
            infoTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(new String[] { item.uri });

          }
          else {
            showTrackInfoDialog(item, DownloadResult.empty());
          }
        }
        else {
          trackInfoItem = item;

          final TrackInfoCallback listener = new Radio109401TagsCallback(this, item);

          if (item.isAsset()) {

            final AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;

            try {
              // Assets are opened relative to the playlist folder when one is set. Example: folder
              // "Radio" and uri "a.mp3" give "Radio/a.mp3"; a null or empty folder gives "a.mp3".
              String uri = item.uri;
              String asset = playlist != null ? playlist.folder : null;
              String path = asset != null && !"".equals(asset) ? asset + "/" + uri : uri;

              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (final IOException e) {
              // If the asset cannot be opened, the task state is cleared and a title-only info
              // dialog is posted instead.
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;

              if (handler != null) {
                handler.post(new Radio109401TitleOnlyTrackInfo(this, item));
              }
            }
          }
          else {
            final ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
            infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
          }
        }
      }
      else {

        // Without an item there is nothing to fetch, so the progress dialog is removed on a later
        // message rather than inside this prepare callback.
        if (handler != null) {
          handler.post(
            new Runnable() {

              @Override
              public void run() {
                removeDialog(3);
              }
            }
          );
        }
      }
    }
  }

  /**
   * Collapses the refresh item's action view and clears the pending flag so a later menu rebuild
   * does not restart it.
   */
  private void stopRefreshAnimation() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshAnimating = false;
  }

  /**
   * Binds the audio service with a START intent unless a bind is done or pending, and registers
   * the three local receivers. Each receiver is registered only while its field is null; onStop
   * nulls them, so each start registers exactly once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !audioServiceStarting) {
      audioServiceStarting = true;
      final Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");

      filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing until the service has connected; onServiceConnected repeats the call.
    updatePlaybackState();
  }

  /**
   * Saves the dialog and refresh state that onCreate restores. The dialog scroll is read from the
   * live view only while the track info dialog is showing, otherwise the last stored value is
   * written.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Persists the scroll row and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlayerState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * When the activity comes back after a stop, an expandable playlist is refreshed from the
   * manager's recorded status: EXPANDED expands again and SAVED reloads with a maximum age of
   * 86400000 ms. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      final PlaylistStatus status = Radio109401_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Cancels a running info task so its callback finds no work, and drops the service reference
   * before the base class tears down.
   */
  @Override
  protected void onDestroy() {

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    this.trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync
   * task and unbinds the service. It also unregisters every receiver and nulls it so onStart
   * re-registers. The cached title view and seek bar are dropped because the layout may be rebuilt
   * before the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio109401_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound) {

      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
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
   * Flips the elapsed-time view between visible and invisible; blinkTimer runs it while playback
   * is paused.
   */
  private final Runnable blinkTask = new Runnable() {
    @Override
    public void run() {

      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  };

  /**
   * Started when the service reports Paused, stopped on Preparing, Stopped and Playing, which also
   * force the time view visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(blinkTask);

  /**
   * Reads the service position and shows it, driving the seek bar too when one has been found. A
   * position of -1 shows "0:00". It reposts itself one second later while the service is playing,
   * so the chain ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {

      if (audioService != null) {

        if (seekBar == null) {
          final int position = audioService.getPosition();

          if (position != -1) {
            setCurrentTimeText(formatTimeFor(position));
          }
          else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          final int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTimeFor(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * On connection, takes the service instance from the binder, marks it bound and refreshes the
   * UI, starting the blink when this playlist is paused. It then reconciles playlists: a non-empty
   * service playlist that is the same playlist replaces the local instance so index and state
   * match, an empty or missing one receives the local playlist, and any other playlist is left
   * alone. Pending auto-play follows the same stopped-or-paused-elsewhere rule as
   * refreshPlaylistView.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
      // The reference may yield null, which is why every later use checks audioService.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      audioServiceBound = true;
      updatePlaybackState();

      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlayerState state = audioService.getState();

        if (state == AudioService.PlayerState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist p = audioService.getPlaylist();

        if (p != null && p.size() != 0) {
          if (playlist.isSameAs(p)) {
            playlist = p;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        }
        else if (shouldAutoPlay) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
            playTrack(0);
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * On connection, selects the shared cache file and merges this activity's own cache file into
   * it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMerge("Radio109401_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      playbackListener = null;
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play makes the service adopt this playlist and play its current index, or 0 without a
   * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
   * move the local cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(final View v) {

    if (v != null) {

      final int id = v.getId();

      if (id == R.id.play) {

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          final Intent intent = new Intent(audioService.getPlayAction(), null, Radio109401.this, audioService.getClass());
          intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {

        if (audioService != null) {

          final Intent intent = new Intent(audioService.getPauseAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {

        if (audioService != null) {

          final Intent intent = new Intent(audioService.getStopAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {

        if (isPlayingThisPlaylist()) {

          final Intent intent = new Intent(audioService.getPrevAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {

        if (isPlayingThisPlaylist()) {

          final Intent intent = new Intent(audioService.getNextAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {

        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {

        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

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
  }

  private static String formatTimeFor(final int msecs) {
    return TimeFormatter.format(msecs);
  }

  /**
   * A single reused toast, so rapid mode changes replace its text instead of queueing several
   * toasts.
   */
  private Toast toast = null;

  private void showToast(final String text) {

    if (text != null && text.length() > 0) {

      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * With -1, takes the primary colour from the toolbar theme's text colour, leaving it unchanged
   * if the theme attribute is absent; any other value is used directly. The accent is derived from
   * the theme when present. Play, pause and stop icons are tinted, and the title and time texts
   * recoloured, with the primary colour.
   */
  private void applyToolbarColor(final int color) {

    if (color == -1) {

      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else {
      primaryColor = color;
    }

    accentColor = primaryColor;

    int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

    if (themeId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    ImageView view = (ImageView)findViewById(R.id.play);

    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.pause);

    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);

    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    tv = (TextView)findViewById(R.id.time_current);

    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    view = (ImageView)findViewById(R.id.stop);

    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Background pass that reconciles cache entries with the files on disk and with the playback
   * state, returning a Boolean that says whether the list needs redrawing. It reads everything
   * through radio, which must be set before execute. Each loop checks isCancelled so onStop's
   * cancel ends the pass early.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio109401 radio;

    @Override
    protected final Object doInBackground(final Object[] args) {

      Boolean updateUI = new Boolean(false);

      if (radio.playlist != null && radio.cacheService != null) {

        final boolean wiFi = NetworkState.isWifi();
        final boolean online = NetworkState.isConnected();

        if (radio.audioService != null) {

          final boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // For another playlist, an empty item stands in so currentMatch is false for every row.
          final AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, len = radio.playlist.size(); i < len; i++) {

            if (isCancelled()) {
              break;
            }

            final AudioItem playlistItem = radio.playlist.getItem(i);

            if (playlistItem != null) {

              final String uri = playlistItem.uri;

              final boolean currentMatch = playlistItem.isSameTrack(currentItem);

              if (radio.cacheService.containsItem(uri)) {

                final CacheItem cacheItem = radio.cacheService.getItem(uri);

                // A ready entry whose file is not found is marked not ready. The file is only
                // looked up on Wi-Fi; otherwise fileExists stays false.
                if (cacheItem.ready) {
                  boolean fileExists = false;

                  if (wiFi && radio.cacheService != null) {

                    final String fileName = cacheItem.fileName;

                    if (fileName != null && fileName.length() > 0) {
                      final String filePath = radio.cacheService.getItemPath(fileName);
                      final File file = new File(filePath);
                      fileExists = file.exists();
                    }
                  }

                  if (!fileExists) {
                    radio.cacheService.setItemReady(uri, false);
                    updateUI = new Boolean(true);
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;

                  if (wiFi && radio.cacheService != null) {

                    final String fileName = cacheItem.fileName;

                    if (fileName != null && fileName.length() > 0) {
                      final String filePath = radio.cacheService.getItemPath(fileName);
                      final File file = new File(filePath);
                      fileExists = file.exists();
                    }
                  }

                  if (fileExists) {
                    radio.cacheService.setItemReady(uri, true);
                  }
                  else {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  updateUI = new Boolean(true);
                }

                final CacheItem.CacheState cacheStatus = cacheItem.state;

                // Queued entries are handed back to the download queue only when online, and only
                // for downloadable items that are not live streams.
                if (online && cacheStatus == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    radio.cacheService.queueDownload(playlistItem.uri);
                  }
                }
                else {

                  // A row still marked playing or streaming but no longer the service's current
                  // track is set to STOPPED.
                  if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {

                    if (!samePlaylist || !currentMatch) {
                      radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      updateUI = new Boolean(true);
                    }
                  }
                }
              }

              // The service's current track gets STREAMING, PLAYING or PAUSED to mirror the
              // player, so the row icons follow playback.
              if (samePlaylist && currentMatch) {

                if (radio.audioService.isPlaying()) {

                  if (radio.audioService.isStreaming()) {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  updateUI = new Boolean(true);
                }
                else if (radio.audioService.isPaused()) {
                  radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  updateUI = new Boolean(true);
                }
              }
            }
          }
        }
        else {

          // Without a bound audio service only the file checks run; playback states are left as
          // they are.
          for (int i = 0, len = radio.playlist.size(); i < len; i++) {

            if (isCancelled()) {
              break;
            }

            final AudioItem playlistItem = radio.playlist.getItem(i);

            if (playlistItem != null) {

              final String uri = playlistItem.uri;

              if (radio.cacheService.containsItem(uri)) {

                final CacheItem cacheItem = radio.cacheService.getItem(uri);

                if (cacheItem.ready) {
                  boolean fileExists = false;

                  if (wiFi && radio.cacheService != null) {

                    final String fileName = cacheItem.fileName;

                    if (fileName != null && fileName.length() > 0) {
                      final String filePath = radio.cacheService.getItemPath(fileName);
                      final File file = new File(filePath);
                      fileExists = file.exists();
                    }
                  }

                  if (!fileExists) {
                    radio.cacheService.setItemReady(uri, false);
                    updateUI = new Boolean(true);
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;

                  if (wiFi && radio.cacheService != null) {

                    final String fileName = cacheItem.fileName;

                    if (fileName != null && fileName.length() > 0) {
                      final String filePath = radio.cacheService.getItemPath(fileName);
                      final File file = new File(filePath);
                      fileExists = file.exists();
                    }
                  }

                  if (fileExists) {
                    radio.cacheService.setItemReady(uri, true);
                  }
                  else {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  updateUI = new Boolean(true);
                }
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        final AudioCacheService cache = radio.cacheService;
      }

      return updateUI;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when the pass was not cancelled and reported a change.
     */
    @Override
    protected final void onPostExecute(final Object value) {

      final Boolean updateUI = (Boolean)value;

      if (!isCancelled() && updateUI.booleanValue()) {

        if (radio.playlistView != null) {

          final RecyclerView.Adapter adapter = radio.playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist, so another screen's
   * playback cannot disturb this one. STATE_CHANGED parses the state name with valueOf, so the
   * extra must name a PlayerState constant. Each state sets the buttons, time and blink timer, and
   * all rows are redrawn afterwards.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {

        String stateString = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

        switch (state) {

          case Preparing:

            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Stopped:

            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // On stop, the title is cleared unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlaybackState();
            updatePlayPauseButtons(true);

            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
        }

        final RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {

        // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTimeFor(position));
        }
        else {
          int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
          setCurrentTimeText(formatTimeFor(position));
        }

      }
      else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. Non-empty text is blanked when the service is stopped and the
        // title does not already read no_track, so a stopped player does not show a stale track
        // name.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null
                 && audioService.getState() == AudioService.PlayerState.Stopped
                 && statusText != null
                 && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {

        String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

        // The error message replaces the track title; a null message leaves the title as it was.
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's current playlist with repeat forced to OFF, keep
   * the earlier shuffle mode, merge the service's position through syncWithServicePlaylist and
   * redraw. NOT_LOADED falls back to expandPlaylist. Errors only matter for expansion, where they
   * stop the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        Playlist p;

        // Computed before playlist is replaced, so it compares the service with the previous
        // playlist; a service with no playlist also counts as ok.
        final boolean okToPlay = audioService != null
                                 && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the replacement, so the new playlist inherits the shuffle mode that was in
        // force.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        p = Radio109401_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          // Saves right after loading so the stored file reflects the merged index and modes.
          savePlaylist();

          if (okToPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackState();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist p;

        boolean okToPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        p = Radio109401_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          if (okToPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stops the animation even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if ("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.fenvanix.mississippiusa.Radio109401.PlaylistManager.broadcast.ERROR".equals(action)) {

        final String error = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");

        if (error != null) {
          // The status string must name a PlaylistStatus constant for valueOf to succeed.
          final PlaylistStatus status = PlaylistStatus.valueOf(error);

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

  /**
   * Checks, in order, for mounted external storage, a playlist and a valid row, then rejects live
   * streams and refuses a ringtone on a device without telephony. Otherwise it starts
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
   * failed check shows its own long toast.
   */
  private void setAsSound(final int index, final int ringtoneType) {

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item != null) {

          if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG);

            toast.show();
          }
          else {
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

              final Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(intent);
            }
            else {
              Toast toast = Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG);

              toast.show();
            }
          }
        }
        else {
          Toast toast = Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG);

          toast.show();
        }
      }
      else {
        Toast toast = Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG);

        toast.show();
      }
    }
    else {
      Toast toast = Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)),
        Toast.LENGTH_LONG);

      toast.show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws, and the callers
   * here pass only those three.
   */
  private String getSoundTypeName(int type) {
      int id;

      switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(id);

  }

  /**
   * Registered for the ringtone service's success and error broadcasts, with no action taken on
   * either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Negative indices, such as a row that has no adapter position, are ignored.
   */
  @Override
  public void onItemClick(final int index) {

    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
   * screen. If the permission is now held and an action is pending, the action resumes, continuing
   * into the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    if (requestCode == 50) {
      if (canWriteSettings()) {

        if (pendingRequestType != -1 && pendingItemIndex != -1) {
          setAsSoundWithPermission(pendingRequestType, pendingItemIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the tint is always reapplied, and -1
   * there falls back to the theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int tintColor) {

    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(tintColor);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdHelper.loadContentAd(this, adLayout);
  }

  /**
   * A uri equal to this value makes isNewHtml false, so the status page is not fetched for it. It
   * is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched for dialog 3; it is parcelled in onSaveInstanceState so the
   * fetch target survives recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running info task; cancelled when dialog 3 is cancelled or the activity is destroyed, and
   * cleared by showTrackInfoDialog.
   */
  TrackInfoTask infoTask;

  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * True for any non-null uri other than lastBadHtml.
   */
  private boolean isNewHtml(final String html) {
    boolean result = html != null
                     && !html.equals(lastBadHtml);

    return result;
  }

  /**
   * Clears the task state, then on the main handler removes the progress dialog, fills the track
   * fields and opens dialog 2. An empty result shows just the title. Otherwise the song title is
   * appended after two line separators, and trackShoutcast gets an online or offline line followed
   * by current/unique, peak and max listeners and bitrate, one per line. Artist, album and year
   * are blanked, so those rows stay hidden.
   */
  void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {

    infoTask = null;
    trackInfoItem = null;

    if (handler == null) {
      return;
    }

    handler.post(
      new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          if (result == null || result == DownloadResult.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          else {
            final String separator = System.getProperty("line.separator");

            String itemTitle = item.title;

            String description = result.getSongTitle();
            boolean includeDescription = description.length() > 0;

            if (includeDescription) {
                // Example: title "Morning" and song title "Tune" give "Morning", two line
                // separators, then "Tune".
                itemTitle += separator + separator + description;
            }

            trackTitle = itemTitle;

            // Stream status, listener counts and bitrate, one per line.
            String status = getString(result.online != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline);

            String trackInfoRow = separator;
            String currentListenersText = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            String peakListenersText = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            String maxListenersText = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            String bitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

            status += trackInfoRow
                   + currentListenersText
                   + trackInfoRow
                   + peakListenersText
                   + trackInfoRow
                   + maxListenersText
                   + trackInfoRow
                   + bitrateText;

            trackShoutcast = status;
          }

          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          // Reset so a newly opened dialog starts at the top rather than at an earlier track's
          // scroll.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      }
    );
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Menu item ids carry the playlist row and group ids select the action, as set in
   * onCreateItemContextMenu for groups 1 to 4 and 6. Any recognised group returns true even when
   * its action was skipped, while unknown groups and id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    final int index = item.getItemId();

    if (index != -1) {
      final int group = item.getGroupId();
      boolean doUpdate = false;

      // Info: remembers the row's item and opens the progress dialog, whose onPrepareDialog starts
      // the fetch.
      if (group == 6) {

        if (playlist != null) {
          final AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null) {
            currentItem.type.isLiveStream();

            trackInfoItem = currentItem;
            showDialog(3);
          }
        }
      }
      else if (group == 4) {

        if (shareItemEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(index);

            if (currentItem != null) {
              String audioText = getNowPlayingText(currentItem);

              if (audioText.length() == 0) {
                audioText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
            }
            else {
              Toast toast = Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG);

              toast.show();
            }
          }
          else {
            Toast toast = Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG);

            toast.show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);

            return true;
          }
        }
      }
      else if (group == 1) {

        // Set-as-sound groups 1 to 3 go straight to the storage permission step when settings can
        // be written. Otherwise they first ask for write-settings access, and onActivityResult
        // resumes the action.
        if (ringtoneEnabled) {

          if (canWriteSettings()) {
            setAsSoundWithPermission(1, index);
          }
          else {
            requestWriteSettingsPermission(1, index);
          }

          return true;
        }
      }
      else if (group == 2) {

        if (notificationEnabled) {

          if (canWriteSettings()) {
            setAsSoundWithPermission(2, index);
          }
          else {
            requestWriteSettingsPermission(2, index);
          }

          return true;
        }
      }
      else if (group == 3) {

        if (alarmEnabled) {

          if (canWriteSettings()) {
            setAsSoundWithPermission(3, index);
          }
          else {
            requestWriteSettingsPermission(3, index);
          }

          return true;
        }
      }
      else if (group == 13) {

        if (playlist != null && cacheService != null) {
          AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null) {
            cacheService.cancelDownload(currentItem.uri);
            return true;
          }
        }
      }
      else if (group == 12) {

        // Queues a download without autoplay, through the bound cache service if present or by a
        // DOWNLOAD intent otherwise; live streams and non-downloadable items are skipped.
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {

            if (cacheService != null) {
              cacheService.queueDownload(currentItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);

              downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", currentItem.uri);
              downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }

            return true;
          }
        }
      }
      else if (group == 11) {

        if (playlist != null) {
          final AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {

            // Download then play: the PLAY intent carries the row, playlist id, manager action
            // prefix, the title and a pending load intent so the service can reload the playlist.
            // Each pending intent gets its own request code from RequestCodes.next() so they do
            // not overwrite each other.
            final int requestCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String paylistTitle = currentItem.title;
            final Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, Radio109401.this, AudioService.class);

            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null) {
              playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109401_PlaylistManager.getActionPrefix());

            if (paylistTitle != null && !paylistTitle.isEmpty()) {
              playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", paylistTitle);
            }

            final Intent loadIntent = Radio109401_PlaylistManager.newLoadIntent(this, "Radio109401_playlist.json");

            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pendingIntent != null) {

              if (cacheService != null) {
                cacheService.download(currentItem.uri, false, true, pendingIntent);
              }
              else {

                Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", currentItem.uri);
                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast toast = Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG);

              toast.show();
            }

            return true;
          }
        }
      }
      else if (group == 19) {

        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(index);

          if (currentItem != null) {

            if (cacheService != null) {
              cacheService.deleteItem(currentItem.uri);
              return true;
            }

            Intent deleteIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);

            deleteIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", currentItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
      }
      else if (group == 14 || group == 15) {
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      else if (group == 16) {

        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          final Intent intent = new Intent(audioService.getPauseAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);

          return true;
        }
      }
      else if (group == 17) {

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          final Intent intent = new Intent(audioService.getStopAction(), null, Radio109401.this, audioService.getClass());
          startService(intent);

          return true;
        }
      }
      else if (group == 18) {

        // Resets playback progress: the service's current track also rewinds the player, while any
        // other row only has its cached progress zeroed, which needs a bound cache service.
        if (audioService != null && playlist != null) {

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();

            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(index), 0);
            }

            doUpdate = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(index), 0);

            doUpdate = true;
          }

          if (doUpdate) {
            final RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
      }
      else {
        return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the row's context menu with the row index as every item's id and the action as its
   * group. An invalid index leaves the menu empty, and the ringtone entry also requires telephony.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
    AudioItem item = null;

    if (playlist != null && playlist.isValidIndex(index)) {
      item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareItemEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Stores the pending action, then explains the need for write-settings access. OK opens the
   * system screen for this package with request code 50; cancel or dismissal drops the pending
   * action.
   */
  private void requestWriteSettingsPermission(final int soundType, final int index) {

    pendingRequestType = soundType;
    pendingItemIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {

        switch (which) {

          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(final DialogInterface dialog) {

        pendingRequestType = -1;
        pendingItemIndex = -1;
      }
    });
  }

  /**
   * Request codes 1 to 3 are the sound types that setAsSoundWithPermission passed, so each grant
   * sets the matching sound for pendingItemIndex. The pending state is cleared afterwards for
   * every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    switch (requestCode) {

      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(final String title, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(title)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener)
      .create()
    .show();
  }

  /**
   * With the refresh item present, the animation starts now and the pending flag is false. Without
   * it, the flag is set so onCreateOptionsMenu starts the animation once the item exists.
   */
  private void startRefreshAnimation() {

    boolean do2 = false;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else {
      do2 = true;
    }

    refreshAnimating = do2;
  }

  /**
   * Refresh saves the player state and re-expands the playlist. The shuffle items change the mode
   * but leave handled false, so the base class still sees them. The repeat items count as handled
   * only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    boolean handled = false;
    final int id = item.getItemId();

    if (id == R.id.refresh) {
      savePlayerState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      return true;
    }
    else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (id == R.id.repeat_mode_single) {

      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_all) {

      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_off) {

      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if (id == R.id.share) {

      // Sharing prefers the service's now-playing text, skipping the no_track placeholder, plus
      // the uri for remote items. Otherwise it uses the playlist's current item, and without
      // either it uses the app name.
      String audioText = "";

      if (audioService != null && audioService.hasTrack()) {
        String trackName = audioService.getNowPlayingText();

        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
          audioText = getString(R.string.listening_to, trackName);
        }

        AudioItem currentItem = audioService.getCurrentItem();

        if (currentItem != null && currentItem.isRemote()) {

          if (audioText.length() > 0) {
            audioText += " ";
          }

          audioText += currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        audioText = getNowPlayingText(playlist.getCurrentItem());
      }

      if (audioText.length() == 0) {
        audioText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
      }

      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
      startActivity(shareIntent);

      handled = true;
    }
    else if (id == R.id.stop) {

      if (audioService != null) {

        final Intent intent = new Intent(audioService.getStopAction(), null, Radio109401.this, audioService.getClass());
        startService(intent);
      }

      handled = true;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item) ? true : false;
    }

    return true;
  }

  /**
   * One helper shared by all instances, used by isParentReachable.
   */
  private static ActivityHelper navigationHelper = new ActivityHelper();
}
