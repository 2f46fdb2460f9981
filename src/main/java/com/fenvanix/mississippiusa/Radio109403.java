/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, which it drives by sending action Intents such as play, pause, stop, previous and
 * next. onStart binds the service and registers three local broadcast receivers; onStop unbinds
 * and unregisters them, so the player controls follow service broadcasts only between those two
 * calls. The playlist is either built directly from string-array resources or, when it is
 * expandable, loaded, expanded and saved by Radio109403_PlaylistManager, which reports back
 * through PLAYLIST_* broadcasts. Long-press menu actions show track info fetched in AsyncTasks,
 * share text, set a track as ringtone, notification or alarm after permission checks, and start,
 * queue, cancel or delete AudioCacheService downloads.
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
 * Implements PlaylistAdapter's click and context-menu callbacks; refreshList passes this Activity
 * to the adapter for both, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio109403 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /*
     * Private constants
     */

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once until removeDialog is
     * called, and onPrepareDialog refills or restarts it on every showDialog call.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this Activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Extra key naming the playlist JSON file; loadPlaylistService, expandPlaylist and
     * savePlaylist all pass "Radio109403_playlist.json" under it.
     */
    private static final String KEY_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";

    // Keys for the values kept in this Activity's preferences.
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Written by savePlaybackState into this Activity's own getPreferences file, which is separate
     * from the named file returned by getPrefs.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Topmost fully visible row, saved by savePlaybackState and read by refreshList to scroll the
     * list back to where the user left it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    // Set while the Activity is being retained across a configuration change.
    private boolean retainingInstance;

    // Whether the playlist's track resources need to be expanded.
    private boolean playlistExpandable;

    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;

    // The color for Toolbar widgets like the players.
    private int toolbarThemeColor = -0x20000001;
    // The accent derived from the toolbar theme.
    private int toolbarThemeAccent = -0x20000001;

    // Which actions are offered in a track's context menu.
    private boolean ringtoneAllowed = false;
    /**
     * The four context-menu flags below gate both which items onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them, so a disabled action is ignored even if its
     * group id arrives.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Dialog data for track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;

    // Dialog data for track info
    String trackInfoTitle;
    /**
     * The trackInfo strings are filled by showTrackInfo, kept across restarts through the
     * saved-state bundle, and read by onPrepareDialog; a null or empty value hides that section of
     * the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The last URI rejected by isDifferentFromLastBad()
    volatile String lastBadHtml;

    // The AudioItem, if any, for which track info is being fetched
    AudioItem pendingItem;

    // The AsyncTask for the AudioItem for which track info is being fetched
    TrackInfoTask pendingTask;

    // Flag indicating that the TrackInfo dialog should be redisplayed
    boolean showingTrackInfo;

    // The color for the Toolbar and similar widgets.
    private int toolbarColor;

    // Indicate that the app should play the current track as soon as it
    // is started.
    private boolean autoPlayPending;

    // The track to play once the service is connected, or -1.
    private int autoPlayTrack = -1;

    // The display rotation when the Activity was created.
    private int rotation = -1;

    /**
     * Created with the no-argument constructor while the Activity is constructed, so it posts to
     * the main thread; showTrackInfo and the error toasts go through it to touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is true for expandable
     * playlists and survives restarts through the bundle.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the Refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it; also saved in the bundle.
     */
    private boolean progressRunning;
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private TextView trackTitleView;
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * -1 means no ringtone request is pending; 1, 2 and 3 stand for ringtone, notification and
     * alarm and are also used as permission request codes.
     */
    private int permissionRequestCode = -1;

    // The track index for which a ringtone permission is pending
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    // Used for starting AudioService and for binding to it
    private boolean serviceBinding;
    /**
     * serviceBinding is set when bindService is called and prevents a second bind before
     * onServiceConnected sets serviceBound; onStop resets both.
     */
    private boolean serviceBound;
    private boolean cacheBound;

    // Broadcast receivers that keep the UI current
    private Radio109403.AudioServiceReceiver audioServiceReceiver;
    private Radio109403.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio109403.SetRingtoneReceiver setRingtoneReceiver;

    // Reference to AudioService - the service that does the actual work of
    // playing
    private AudioService audioService;

    // Reference to AudioCacheService - the service that handles downloads
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a sync cannot outlive the visible Activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the receivers with it, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // ServiceConnection that lets this Activity connect to AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef; the rest of this Activity reaches the service only through this field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the title, time text and play/pause buttons up to date now that the service
            // can be queried.
            updateUiFromService();

            // If playback is paused, restart the blinker
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Merges the two playlists: a service with no or an empty playlist is given this
            // Activity's playlist, while a service already holding the same playlist keeps its own
            // instance and this Activity switches to it so both share the current index and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                if ((p == null) || (p.size() == 0)) {
                    // A playlist is pending, set it as the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p)) {
                    // Keep the service's version of this playlist.
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance too, so the rows reflect
                    // the shared current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // An explicit AutoPlayTrack from the launching Intent wins over the plain autoplay
                // flag. Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already running is never interrupted. For example,
                // AutoPlayTrack 2 with a stopped service calls playTrack(2). Both flags are
                // cleared either way so a later reconnect does not replay. If the playlist is
                // still null here, the flags are kept and refreshList applies them once it
                // arrives.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection that lets this Activity connect to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service reference is taken from the binder the same way as the audio
            // service's.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Select a cache and load its index data.
            audioCacheService.selectCache("audio_cache.dat");
            // A cache is selected before this call so the merged index data lands in
            // "audio_cache.dat".
            audioCacheService.loadAndMerge("Radio109403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A loader tied to the lost cache connection is dropped along with it.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the time text while playback is paused.
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the time text between visible and invisible; AudioServiceReceiver starts it
     * on Paused and stops it, forcing the text visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick does nothing until setTimeText has looked up the time view.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // This Runnable updates the SeekBar and time info views during playback.
    private Runnable progressRunnable = new Runnable() {
        // Repaints the seek bar and elapsed time from the service's position and reposts itself
        // one second later only while the service is playing, so the updates end on their own
        // after a pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 from the service means there is no position yet and is
                    // shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /*
     * Public methods
     */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored so no
        // track index below zero reaches playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each item's id is the track position and its group id is the
     * action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), which
     * onContextItemSelected decodes. Rows with an invalid index get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // With no item at the position the header falls back to a generic title and the
                // track-info entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Protected methods
     */

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio109403_activity_title));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent Activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Code 50 matches the startActivityForResult call in requestWriteSettingsPermission. The
        // permission is checked again rather than trusting resultCode; if granted, the stashed
        // request code and track index resume the ringtone flow at its storage-permission step,
        // and otherwise both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode,
                            pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Dispatches player-control taps. Play, pause and stop are sent to AudioService as
        // startService Intents carrying its own action names, and do nothing until the service is
        // bound.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this Activity's playlist before the play request, so the
                // index in the Intent refers to the list shown here; with no playlist the index
                // defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else {
            Intent intent = null;

            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local playlist's cursor moves and the list is redrawn to show the
            // new current row, without starting playback.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances with AdvanceMode.MANUAL and the list is
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; setShuffleMode applies the change to both
                // playlists, persists it and shows the message as a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no
                // playlist the current mode is taken as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set when the row
        // menu was built. Groups that break out of the switch without acting still end at the
        // final return true, while unknown groups go to the superclass.
        int position = item.getItemId();

        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    if (ai != null) {
                        ai.type.isLiveStream();

                        // Show the ProgressDialog while getting metadata
                        pendingItem = ai;
                        // The progress dialog is shown first; onPrepareDialog then picks up
                        // pendingItem and starts the matching info task.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: with system-settings write access
            // the storage-permission step runs next, otherwise the user is first sent to the
            // write-settings screen. The request code and position are kept in fields for the
            // round trip.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }

                    // Returns true as soon as the action is allowed, even though the permission
                    // flow may finish later.
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);

                        if (ai != null) {
                            // Builds the shared text from the row's own fields rather than from
                            // what the service is playing.
                            String listeningTo = buildNowPlayingText(ai);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            // A plain-text ACTION_SEND Intent lets the system offer any app that
                            // accepts shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(Radio109403.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio109403.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads the row's track and plays it once the download completes. A PLAY Intent
            // for AudioService is prepared with the track index, player type, playlist id, manager
            // prefix and title, and wrapped in a PendingIntent that the cache service fires
            // afterwards. Live streams and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // system reuses a PendingIntent when the intent and request code are the
                        // same, so separate codes keep the load and play intents apart.
                        int code = RequestCodes.next();
                        String title = ai.title;
                        Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio109403_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }

                        // A second PendingIntent, which reloads the playlist through the manager,
                        // travels inside the play Intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio109403_PlaylistManager.createLoadIntent(this,
                                "Radio109403_playlist.json");
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onDownloaded =
                                PendingIntent.getService(this, code, playIntent, 0);

                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD Intent with the URI,
                        // the autoplay flag and the PendingIntent as extras, started against the
                        // application context.
                        if (onDownloaded != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, onDownloaded);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI",
                                        ai.uri);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT",
                                        onDownloaded);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no PendingIntent was returned, so the user is told
                        // playback could not be started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Queues a download without autoplay, either directly on the bound cache service or
            // through a DOWNLOAD Intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no Intent-based fallback.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem ai = playlist.getItem(position);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the row is the current track of the playlist the service is
            // playing; any other row is consumed with no effect.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stops under the same condition as pause: this playlist must be the service's and the
            // row must be its current track.
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets a track's progress. For the service's current track the playback position is
            // reset too; for any track the cache service's stored progress for its URI is set to 0
            // when that service is bound. The list is redrawn only when something changed.
            case 18:
                boolean refresh = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position),
                                    0);
                        }

                        refresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position),
                                    0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly on the bound cache service or through a
            // DELETE Intent with the URI.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(ai.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the Activity's title.
        setToolbarTitle(R.string.Radio109403_activity_title);

        // Inflate the player controls.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // Replaces the stub with the radio_controls layout; an inflated id of NO_ID leaves the
        // inflated layout's own id in place, and the stub is hidden if nothing was inflated.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControlsView = playerControlsStub.inflate();

            if (playerControlsView == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the just-inflated controls, so they are looked up only after
        // inflation and each one is wired to onClick.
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

        // The list has a fixed size and a vertical LinearLayoutManager, which savePlaybackState
        // and refreshList use to read and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Whether track info was being shown or fetched before a restart.
        boolean trackInfoPending = false;

        // Restores state from a restart. trackInfoPending becomes true when the info dialog was
        // showing or a fetch was running (its AudioItem was saved as a Parcelable), which later
        // changes the max age passed to loadPlaylistService.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // Managed dialogs are shown again by the framework after a restart, so the trackInfo
            // fields restored here let onPrepareDialog rebuild the same content and scroll
            // position.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The last status line is put back on the player's title.
            if (statusText != null ) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Keep track of whether or not a track should be played
        // automatically when the Activity becomes active.
        boolean fromNotification = false;

        // An AutoPlayTrack extra of -1, or none, means no specific track; a notification launch
        // sets fromNotification so the screen opens without starting playback.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatically play a track only on a fresh start that didn't
        // come from a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no second load is started; a fresh
        // start only works out whether the playlist is expandable, and the Refresh progress is
        // shown if an expansion is under way. The playlist then arrives through
        // PlaylistManagerReceiver.
        if (Radio109403_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio109403_track_types, R.array.Radio109403_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio109403_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Otherwise an expandable playlist is loaded through the manager, passing a max age of
            // 0 instead of 86400000 when track info was showing or being fetched; a non-expandable
            // one is built right here.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio109403_track_types,
                            R.array.Radio109403_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistService(
                        (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {
                // Builds the playlist from the file, title, description and type arrays under a
                // fixed path, with the saved shuffle mode, repeat OFF and this class's name as its
                // id, then shows it.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio109403/radio_playlist_481490_504518_109403";
                Playlist.PlaylistExpander expander = pe.withResources(this,
                        R.array.Radio109403_track_files,
                        R.array.Radio109403_track_titles,
                        R.array.Radio109403_track_descriptions,
                        R.array.Radio109403_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real accent later.
        applyThemeColor(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a managed dialog once per id; its contents are filled in onPrepareDialog, not
        // here.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so it is not shown again
                                // after a restart and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate spinner shown while info is fetched. Cancelling it cancels the
            // running task, forgets the item and removes the dialog so the next showDialog builds
            // a fresh one.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then trims it: share is shown as an icon on the toolbar when
        // visible and removed otherwise, and Refresh is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            // The item is remembered so show/hideRefreshAction can expand or collapse its action
            // view; a progress request made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Stops any running info fetch and drops the pending item and the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true; everything else, including both shuffle items, also
        // goes to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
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

            // The share text comes from the service when it has a track: its now-playing text
            // unless empty or equal to the no_track string, plus the URI of a remote item.
            // Otherwise the local playlist's current item is described, and if the text is still
            // empty the app name is used.
            case R.id.share:
                String listeningTo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    // If the item can be shared, add its URI to the text.
                    AudioItem ai = audioService.getCurrentItem();

                    if ((ai != null) && ai.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += ai.uri;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Saves the scroll position and player state every time the Activity leaves the
        // foreground, and clears the retain flag set by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track-info dialog from the trackInfo fields, or for the progress dialog starts
        // fetching the info for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Only filled while showingTrackInfo is set; each optional section below shows its
            // heading, divider line and text only when its value is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                // An empty or missing title shows the track_has_no_title text instead.
                if (titleView != null) {
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling before layout would have no content height to move through.
                        final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the task that fetches info for pendingItem; with no item there is nothing to
            // fetch, so an error toast is posted instead.
            final AudioItem ai = pendingItem;

            if (ai == null) {
                if (handler != null) {
                    handler.post(new ToastRunnable(this));
                }

                return;
            }

            // Live streams use ShoutcastInfoTask with a load callback. A URI equal to lastBadHtml
            // skips the network call and goes straight to showTrackInfo with an empty result,
            // which shows just the title and description.
            if (ai.type.isLiveStream()) {
                // Get the info for the live stream in an AsyncTask
                final String uri = ai.uri;

                if (isDifferentFromLastBad(uri)) {
                    pendingItem = ai;
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new TrackInfoLoadCallback(this, ai));
                    pendingTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[] { uri });
                }
                else {
                    showTrackInfo(ai, DownloadResult.empty());
                }
            }
            else {
                // For other items the dialog callback receives the result; assets are read from
                // the APK through an AssetFileDescriptor and anything else is fetched by URI with
                // ShoutcastTask.
                pendingItem = ai;
                TrackInfoCallback listener = new TrackInfoDialogCallback(this, ai);

                if (ai.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTask = assetInfoTask;

                    try {
                        // Assets are looked up relative to the playlist's folder.
                        String assetName = ai.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // Assets are opened as "folder/uri": folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3". A null or empty folder, or no playlist yet, leaves the URI
                        // unchanged.
                        if ((folder != null) && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                    }
                    catch (IOException ioe) {
                        // If the asset cannot be opened, the pending task and item are cleared so
                        // the progress dialog's cancel handler and onSaveInstanceState see no
                        // fetch, and an error toast is posted.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ToastRunnable(this));
                        }
                    }
                }
                else {
                    ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { ai.uri });
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from the storage-permission requests in setRingtoneWithPermission
        // and map to the ringtone, notification and alarm types. A denial or empty result does
        // nothing, and any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        // On return from the background an expandable playlist is refreshed from the manager's
        // saved status: an expanded playlist is expanded again, a saved one is loaded with a
        // nonzero max age, and any other status leaves it as is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Radio109403_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the keys that onCreate reads back; the in-flight item is saved only when a fetch
        // is pending.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady",
                progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Binds AudioService and registers the three receivers, each guarded so it happens once
        // per start and stop cycle, then refreshes the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Make this Activity known to AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
                    AudioService.class);
            svcIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Follows service state, now-playing text, position, track changes and errors through the
        // local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio109403.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio109403.SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio109403.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the controls from whatever service reference is already held; a fresh binding
        // updates them again in onServiceConnected.
        updateUiFromService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding it, cancels the cache sync, unbinds the service and unregisters the receivers.
        super.onStop();

        if (playlistExpandable &&
                !Radio109403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped so they are looked up again; a null title view also makes
        // updateUiFromService rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // The Refresh progress is collapsed so a stopped screen does not keep a spinner.
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color; otherwise the player bar takes the toolbar color. The accent goes
     * to applyThemeColor, which treats -1 as a request for the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int smallSwatchColor,
                                        int smallSwatchAccentColor) {
        if (smallSwatchColor != -1) {
            toolbarColor = smallSwatchColor;
            LinearLayout mPlayerLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (mPlayerLayout != null) {
                mPlayerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(smallSwatchAccentColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Private methods
     */

    // Build a text string from the fields in the given AudioItem. Whichever of
    // these fields is available will be used to build a string of the form
    // "Title (Artist, Album, Shoutcast)".
    private String buildNowPlayingText(AudioItem ai) {
        // The part labelled shoutcast here is read from the item's year field. For example title
        // "Song", artist "A", album "B" and an empty year give "Song (A, B)", and a remote item
        // adds a space and its URI. An item with no title is described by its URI alone, and a
        // null item by an empty string, before the listening_to wrapping.
        String title = "";

        if (ai != null) {
            title = ai.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = ai.artist;
                String album = ai.album;
                String shoutcast = ai.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                if (hasArtist || hasAlbum || hasShoutcast) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    else {
                        if (hasShoutcast) {
                            title += shoutcast;
                        }
                    }

                    title += ")";
                }

                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += ai.uri;
                }
            }
            else {
                title = "";
                String uri = ai.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    title = ai.uri;
                }
            }
        }

        // Do a level of indirection through a string resource so the
        // notion of "listening to ..." can be localized.
        return (getString(R.string.listening_to, title));
    }

    // Set a ringtone, notification sound or alarm sound once the storage
    // permission is granted. Request codes 1, 2 and 3 map to those types.
    private void setRingtoneWithPermission(int requestCode, int position) {
        // The code and position are stored first because the asynchronous branches below resume
        // from these fields rather than from the arguments.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        // Without storage permission the user sees an explanation dialog when the system suggests
        // one, otherwise the request is made directly; its result comes back through
        // onRequestPermissionsResult with requestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio109403.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With permission already granted the track is set at once; codes other than 1, 2 and
            // 3 do nothing, and the pending fields are cleared afterwards.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge under the
     * MAX_AGE_MILLISECS extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent(
                "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.LOAD", null, this,
                Radio109403_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, "Radio109403_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Update the display with metadata received from the AsyncTask
    void showTrackInfo(final AudioItem ai, final DownloadResult result) {
        // Called with a fetched result; the pending task and item are cleared at once, and the
        // dialog work is posted to the main-thread handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast = "";

                    // A null result or the DownloadResult.empty() instance gives just the track
                    // title. Otherwise the song title is appended after a blank line, and the
                    // station status is built as online or offline followed by lines for current
                    // and unique listeners, peak listeners, maximum listeners and bitrate, joined
                    // with the platform line separator.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String eol = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + eol + eol + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = ai.title;
                        }

                        shoutcast = getString((result.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += (eol + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        shoutcast += (eol + getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        shoutcast += (eol + getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        shoutcast += (eol + getString(R.string.metadata_bitrate,
                                result.bitrate));
                    }
                    else {
                        trackInfoTitle = ai.title;
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the item and the scroll starts at the
                    // top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(ai.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this Activity's playlist and to the service's playlist, which
     * may be a different instance, then stores the mode's name under PLAYLIST_MODE where
     * getPlaylistMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before a later
                // getPlaylistMode call reads it.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist, and its name
     * is stored under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id; tapping
     * outside the dialog calls onCancel instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when makeVisible is true and the
     * service is playing this playlist, and play shows in every other case. Both buttons are
     * looked up again if the references were dropped.
     */
    private void updatePlayPauseButtons(boolean makeVisible) {
        boolean playing = makeVisible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cache holds an existing file for the given name.
    private boolean isCachedFilePresent(String filename) {
        // Short-circuits so the file system is checked only when the cache service is bound and
        // the name is non-empty.
        return ((audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(audioCacheService.getItemPath(filename)).exists());
    }

    // Return true if the given Uri is different from the last bad one.
    private boolean isDifferentFromLastBad(String newHtml) {
        // A null URI counts as not different, so no fetch is started for it.
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }

    /**
     * Asks the user to grant write access to system settings; confirming opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and onActivityResult
     * resumes from the stored code and position. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Bring a newly loaded playlist in line with the one the service is
    // playing, so playback looks uninterrupted.
    private void reconcilePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is simply handed over. When the service's playlist
        // is neither equal to the local one nor the same playlist as newPlaylist, nothing changes.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist old = audioService.getPlaylist();

            if (old != null) {
                Playlist.ensureInitialized();

                if (!old.isEqualTo((Object) playlist)) {
                    if (!old.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in newPlaylist by
                    // identity and then by URI. For example, if the playing item moved from row 3
                    // to row 5 in the reloaded list, index becomes 5. An index that is not valid
                    // in newPlaylist leaves its current index as is.
                    int index = old.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(old.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Look the item up first, then by its URI.
                        AudioItem ai = audioService.getCurrentItem();

                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Keep the playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the shared Toast on first use with empty text and then only swaps its text; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Apply the given accent color (or a default one) to widgets in the player.
    private void applyThemeColor(int themeAccentColor) {
        // -1 means no accent was supplied: the text color of the toolbar theme is used, and if the
        // theme attribute is missing toolbarThemeColor keeps its previous value.
        if (themeAccentColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                themeAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarThemeColor = themeAccentColor;
            }
        }
        else {
            toolbarThemeColor = themeAccentColor;
        }

        // The accent defaults to the widget color and is replaced by the theme's accent when a
        // toolbar theme exists.
        toolbarThemeAccent = toolbarThemeColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            toolbarThemeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    toolbarThemeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts get the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if (stopImage != null) {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the given audio track as the device's ringtone, or notification
    // sound, or alarm sound.
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and a ringtone needs telephony. Each failure shows its own
        // toast, and only when all pass is the item sent with its folder and type to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set the time text, if it's possible to do so.
    private void setTimeText(final String text) {
        // Looks up the time view on first use, since the controls are inflated after construction
        // and the reference is not kept from onCreate.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Start playing the given track of this playlist through AudioService.
    private void playTrack(int index) {
        // Marks the track as current, then asks the service to play it; nothing is sent when the
        // adapter has no item at the index or the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            startService(intent);

            // A null title view makes updateUiFromService write the new track's title.
            trackTitleView = null;

            // If the binding was lost, the same play Intent is used to bind again and the UI is
            // refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateUiFromService();
        }
    }

    // Set the displayed title text and save it for restoring the Activity
    // after a configuration change
    private void setTitleText(String titleText) {
        // The text is kept in statusText so onSaveInstanceState can save it and onCreate can put
        // it back.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Convert a Ringtone type to a string not intended to be persisted.
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and callers pass only those three.
        int typeNameID;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(typeNameID));
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Starts a fresh expansion: a seed playlist built with the same path, modes and id as in
     * onCreate is handed to the manager through its static setter, and the EXPAND Intent names the
     * resource arrays and the file to save to after expanding. The Refresh progress stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Create an Intent to launch Radio109403_PlaylistManager.
        Intent intent = new Intent(
                "com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio109403_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio109403/radio_playlist_481490_504518_109403";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio109403_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio109403_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio109403_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio109403_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio109403_track_types);
        intent.putExtra(KEY_FILENAME, "Radio109403_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved under LIST_INDEX_KEY, or 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio109403));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Applies pending autoplay the same way as onServiceConnected, under the same rule of not
        // interrupting a track already playing this playlist. With nothing pending it returns
        // early; otherwise autoPlayPending is cleared after the check.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-Activity file used by savePlaybackState,
     * holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences(
                "com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Resolves the shuffle mode in order: the saved name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. Enum.valueOf throws on a name that matches no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    // Save the topmost visible list index and other playback state so it can
    // be used to restore playback the next time the Activity is restarted.
    private void savePlaybackState() {
        // Stores the first fully visible row, with NO_POSITION stored as 0, plus the player state
        // name and current index when a playlist exists; refreshList reads back the row.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this Activity; most UI
     * updates and the audio broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Find out whether the app has permission to write settings.
    private boolean canWriteSettings() {
        // Write-settings access is a runtime check only from API 23 on; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    // Find out whether the device has telephony, which allows the ringtone
    // to be set.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE
        // disables ringtone actions.
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Show the progress state of the Refresh action, or remember to do so
    // once the menu item exists.
    private void showRefreshAction() {
        // With the menu item available its action view is expanded at once; otherwise
        // progressRunning makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    // Return the Refresh action to its normal state.
    private void hideRefreshAction() {
        // Also clears progressRunning so a later menu rebuild does not bring the progress back.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when the
     * title view is not cached, the time text shows the position or 0:00, and the one-second
     * progress updates start when the service is playing.
     */
    private void updateUiFromService() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before the SAVE Intent,
     * since the Intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.action.SAVE",
                null, this, Radio109403_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, "Radio109403_playlist.json");
        Radio109403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Inner classes
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, whether the service follows this
     * playlist is worked out before the local playlist is replaced; the new playlist then gets
     * repeat OFF, the saved shuffle mode and the service's current track and state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio109403_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);

                    refreshList();

                    // Resave the playlist to reflect any changes made above.
                    savePlaylist();

                    // The service receives the new instance only if it was on the old playlist or
                    // had none, so another station's playback is left alone.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUiFromService();

                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, it is built again by expansion.
                expandPlaylist();
            }
            else if ("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio109403_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding. The Refresh progress is hidden whether or not a playlist came
                    // back.
                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.fenvanix.mississippiusa.Radio109403.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws if it matches no
                // constant. Only an expansion error needs UI work, so the spinner is removed and
                // Refresh can be tried again.
                String status = intent.getStringExtra(
                        "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus s =
                            PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_EXPANDING: {
                            // Remove the progress state so the user can retry
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        } break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioServiceReceiver is a BroadcastReceiver that listens for messages
    // from AudioService and updates the player UI.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player controls from AudioService broadcasts; all of them are ignored while
         * the service is playing some other playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws on a missing or unknown state name.
                String playerState = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(playerState)) {
                    // Preparing shows the new title and the pause button, stops the blinking with
                    // the time text forced visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Playing refreshes title, time and progress updates from the service, then
                    // stops blinking.
                    case Playing:
                        updateUiFromService();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Stopped resets position and buttons, stops blinking, and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                }

                // Every state change redraws the rows so each row's status matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, 0 when absent, and drives the seek bar
                // when present and the time text in both cases.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped any other text is
                // blanked instead, unless the title already reads no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTitleText(title);
            }
            else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

                // The service's error message replaces the title line.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache index in line with the playlist and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The task reads the Activity's playlist and services directly through this reference from
         * its background thread.
         */
        Radio109403 activity;

        CacheSyncTask(Radio109403 activity) {
            this.activity = activity;
        }

        /**
         * Walks the playlist and brings each cached item's flags in line with the files on disk
         * and with the player. With the service bound, items that show as playing or streaming but
         * are not the current track become STOPPED, and the current track gets STREAMING, PLAYING
         * or PAUSED. Without the service only the file checks run. Returns whether any item
         * changed.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean updatedAdapter = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Network state is sampled once before the loop, so every item is judged against
                // the same Wi-Fi and connection values.
                final boolean isWifi = NetworkState.isWifi();
                final boolean isConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean pending =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in as the
                    // current track in the comparison.
                    final AudioItem pendingItem = pending ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentTrack = ai.isSameTrack(pendingItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                if (item.ready) {
                                    // A streamed item is only ready if its file is present
                                    // and Wi-Fi is available.
                                    boolean filePresent = isWifi &&
                                            activity.isCachedFilePresent(item.fileName);

                                    if (!filePresent) {
                                        activity.audioCacheService.setItemReady(uri, false);
                                        updatedAdapter = true;
                                    }
                                }
                                // Else not streamed
                                else {
                                    // A DOWNLOADED item becomes ready when its file is present on
                                    // Wi-Fi; otherwise it falls back to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Ensure that items that are marked as present are
                                        // actually present.
                                        boolean filePresent = isWifi &&
                                                activity.isCachedFilePresent(item.fileName);

                                        if (filePresent) {
                                            activity.audioCacheService.setItemReady(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        updatedAdapter = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // Items left QUEUED are handed to the download queue again while a
                                // connection exists, unless they are live streams or not
                                // downloadable.
                                if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!pending || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updatedAdapter = true;
                                    }
                                }
                            }

                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing depending on isStreaming, PAUSED when paused,
                            // and unchanged when stopped.
                            if (pending && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updatedAdapter = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updatedAdapter = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updatedAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int listSize = activity.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                if (item.ready) {
                                    // A streamed item is only ready if its file is present
                                    // and Wi-Fi is available.
                                    boolean filePresent = isWifi &&
                                            activity.isCachedFilePresent(item.fileName);

                                    // Ready items with their file present need no change and skip
                                    // the rest of the pass.
                                    if (filePresent) {
                                        continue;
                                    }
                                    else {
                                        activity.audioCacheService.setItemReady(uri, false);
                                        updatedAdapter = true;
                                    }
                                }
                                // Else not streamed
                                else {
                                    // Without the service only DOWNLOADED items need checking; the
                                    // others are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Ensure that items that are marked as present are
                                    // actually present.
                                    boolean filePresent = isWifi &&
                                            activity.isCachedFilePresent(item.fileName);

                                    if (filePresent) {
                                        activity.audioCacheService.setItemReady(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updatedAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return (new Boolean(updatedAdapter));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updatedAdapter) {
            // Runs on the main thread; the list is redrawn only if an item changed and the task
            // was not cancelled.
            if (!isCancelled()) {
                if (updatedAdapter && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
