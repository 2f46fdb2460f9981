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

// Main Radio activity
@SuppressWarnings("deprecation")
public class Radio109411 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Receives AudioService's local broadcasts while the activity is started and turns them into
     * UI updates. A broadcast is dropped unless isPlayingThisPlaylist is true, so state, position,
     * title and error messages from a service playing some other playlist do not touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check comes before the action dispatch, so it also filters ERROR broadcasts;
            // with no bound service or no playlist yet, nothing is updated.
            if (!isPlayingThisPlaylist()) return;
            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String statestring = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant: Enum.valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(statestring);
                switch (state) {
                    // Playing: refreshPlayerUi rereads the position and schedules progressUpdater
                    // one second later, the pause button replaces play, and the blinker starts
                    // with the time text made visible before its first toggle.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused only swaps the buttons back and stops the blinker; the seek bar and
                    // time text keep the last position, so they show where playback halted.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        break;
                    }
                    // Preparing comes before a new track has a position: the title is taken from
                    // the service, the pause button is shown, and the bar and time text are reset
                    // to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText(TIME_ZERO);
                        break;
                    }
                    // Stopped resets the bar and time to zero and shows play. The title is cleared
                    // unless it currently holds the no_track string, so a "no track" message
                    // survives a stop while a track name does not.
                    case Stopped: {
                        // onStop sets progressBar to null, so it is looked up again here; if the
                        // layout has no view with this id the lookup gives null and only the time
                        // text is reset.
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTimeText(TIME_ZERO);
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // After any state change the rows are redrawn so the adapter can reflect the new
                // state of the current item. playlistView is set in onCreate and is not checked
                // for null here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekposition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekposition);
                    setCurrentTimeText(TimeFormatter.format(seekposition));
                } else {
                    int seekposition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekposition));
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the current title is not no_track; for
                // example, a title arriving after a Stopped broadcast already set the line to ""
                // leaves it empty.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot; a broadcast without ERROR_MESSAGE leaves
                // the previous title in place.
                String errormessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (errormessage != null) {
                    setTrackTitle(errormessage);
                }
            }
        }
    }

    /**
     * Receives Radio109411_PlaylistManager's results. LOADED and EXPANDED both replace the
     * activity playlist with the manager's current playlist, force repeat OFF, apply the saved
     * shuffle mode, pass it to the service and rebind the list; LOADED also saves it and repaints
     * the controls. NOT_LOADED falls back to a full refresh, and an ERROR whose status is
     * ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentplaylist = audioService.getPlaylist();
                    // wasPlaying is computed before playlist is replaced, so it compares against
                    // the old activity playlist: it is true when the service has no playlist or
                    // holds one isSameAs ours, and only then does the service get the new playlist
                    // directly below.
                    wasPlaying = currentplaylist == null || currentplaylist.isSameAs(playlist);
                }
                // Repeat is set to OFF on each load instead of being read from preferences;
                // shuffle comes from getPlaylistMode, so a stored shuffle choice survives reloads.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result from the manager leaves the current playlist, adapter and service
                // untouched.
                Playlist newplaylist = Radio109411_PlaylistManager.getCurrentPlaylist();
                if (newplaylist != null) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updatePlaylistAdapter();
                    // The loaded playlist is written back through the manager; the EXPANDED branch
                    // below skips this because refreshPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        // audioService cannot be null here, because wasPlaying is only set to true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi leaves the blinker alone, so for a service that is paused on
                    // this playlist the blinker is stopped here explicitly.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }
            } else if ("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist the activity rebuilds it from resources through
                // refreshPlaylist, which also starts the refresh spinner.
                refreshPlaylist();
            } else if ("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentplaylist = audioService.getPlaylist();
                    wasPlaying = currentplaylist == null || currentplaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newplaylist = Radio109411_PlaylistManager.getCurrentPlaylist();
                if (newplaylist != null) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updatePlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by refreshPlaylist is stopped even when the manager returned
                // no playlist.
                stopRefreshSpinner();
            } else if ("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a missing extra skips the
                // block, while an unknown name makes valueOf throw. Only ERROR_EXPANDING has a
                // visible effect, ending the spinner that refreshPlaylist started.
                String statusstring = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusstring != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusstring);
                    switch (playliststatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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

    /**
     * Registered in onStart for the two SetRingtoneService outcome broadcasts and unregistered in
     * onStop; neither branch changes anything on screen.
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

    // Blinks the current time view
    private final Handler uiHandler = new Handler();
    /**
     * Visibility to apply on the next blinker tick; it flips after each tick, so the time text
     * alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Each run applies blinkOn to the time view and then inverts it; when the view has not been
     * found yet nothing changes and the flag keeps its value. The receiver starts the blinker for
     * Playing, Preparing and Stopped and stops it for Paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int currentvisibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(currentvisibility);
                // Toggle status for the next one:
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only when a service is bound, this activity has a playlist and Playlist.isSameAs
     * matches it with the service's playlist. It gates the receiver, refreshPlayerUi,
     * updatePlayPauseButtons and the prev/next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Progress timer
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second: reads getPosition, moves the bar and writes the
        // formatted time, then reposts itself only while isPlaying, so the chain ends by itself
        // once playback stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currenttime = audioService.getPosition();
                    // -1 from getPosition is treated as no position: the time text shows 0:00,
                    // while in this branch the bar is still given the -1.
                    if (currenttime != -1) {
                        progressBar.setProgress(currenttime);
                        String timetext = TimeFormatter.format(currenttime);
                        setCurrentTimeText(timetext);
                    } else {
                        progressBar.setProgress(currenttime);
                        setCurrentTimeText(TIME_ZERO);
                    }
                    // postDelayed needs a view; the bar is used here and the time view in the
                    // branch below, whichever exists.
                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currenttime = audioService.getPosition();
                    if (currenttime != -1) {
                        String timetext = TimeFormatter.format(currenttime);
                        setCurrentTimeText(timetext);
                    } else {
                        setCurrentTimeText(TIME_ZERO);
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Brings the controls in line with the service after a bind, a restart or a new track. It does
     * nothing unless the service plays this playlist; with a track it writes the time and, if
     * playing, starts the progressUpdater chain after one second; without one it shows 0:00; in
     * both cases the buttons follow isPlaying.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when trackTitleView is null, which is the case after
                // onStop or playTrack cleared it; otherwise the title is left to
                // NOW_PLAYING_TEXT_CHANGED broadcasts.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currenttime = audioService.getPosition();
                if (currenttime != -1) {
                    String timetext = TimeFormatter.format(currenttime);
                    setCurrentTimeText(timetext);
                } else {
                    setCurrentTimeText(TIME_ZERO);
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText(TIME_ZERO);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Looks the view up lazily because onStop and playTrack drop cached references; a missing view
     * makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is stored even when the view cannot be found, because onSaveInstanceState saves
     * it and the receiver compares it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * On connect the service object is taken from the ServiceBinder's serviceRef, the controls are
     * refreshed, and the activity and service playlists are reconciled: an empty service gets
     * ours, a matching one replaces ours so both share one object. Then any auto-play request left
     * from onCreate is carried out once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // refreshPlayerUi does not stop the blinker, so a service that was already paused when
            // binding gets it stopped here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.stop();
            }
            // serviceRef.get() can yield null, so audioService is checked again before the
            // playlists are compared.
            if (playlist != null && audioService != null) {
                Playlist audioplaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, receives this activity's
                // playlist with setAutoPlay(false).
                if (audioplaylist == null || audioplaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioplaylist)) {
                    // Adopting the service's instance means later index, shuffle and repeat
                    // changes made by the activity act on the very object the service holds, and
                    // the adapter is pointed at it too.
                    playlist = audioplaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioplaylist);
                }
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, so opening the screen while this playlist plays does not restart it.
                // autoPlayTrack, from the AutoPlayTrack extra, wins over autoPlayPending, which
                // plays row 0; both are consumed either way. Example: a fresh launch without the
                // extra and a stopped service plays track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                    return;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set by audioConnection and cleared in onDestroy but not on unbind, so code running between
     * onStop and the next connection can still see the previous reference.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; onStop uses it to
     * decide whether to unbind.
     */
    private boolean serviceBound = false;

    /**
     * When connected, the cache service first selects AUDIO_CACHE_FILE and then merges
     * Radio109411_CACHE_FILE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(AUDIO_CACHE_FILE);
            audioCacheService.loadAndMerge(Radio109411_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Null unless cacheConnection has connected; the download, queue and delete menu actions then
     * fall back to starting AudioCacheService with an intent, while cancel needs this reference
     * and reset-progress needs it unless the row is the service's current track.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * Name handed to the playlist manager for load, save and expand, and to the load intent
     * attached to download feedback, so they all refer to the same stored playlist.
     */
    private static final String SAVED_PLAYLIST_FILE = "Radio109411_playlist.json";
    private static final String Radio109411_CACHE_FILE = "Radio109411_cache.dat";
    /**
     * Request codes for the three sound targets. They serve both as runtime-permission request
     * codes and as values of pendingPermissionRequest: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST1 = 1;
    private static final int FILE_SAVE_PERMISSION_REQUEST2 = 2;
    private static final int FILE_SAVE_PERMISSION_REQUEST3 = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult; it differs
     * from 1 to 3 so the two callbacks cannot be confused.
     */
    private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Text shown for a zero or unknown position.
     */
    private static final String TIME_ZERO = "0:00";
    private static boolean firstRun = true;
    /**
     * -1 means no pending request. The request code and row index are parked here across the
     * asynchronous permission dialogs and screens because those callbacks only return the code;
     * the negative, cancel and result paths reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * May become the same object as the service's playlist after onServiceConnected or when a
     * loaded playlist is handed over.
     */
    private Playlist playlist;
    /**
     * Last text put in the title slot, kept for instance-state saving and compared against the
     * no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created once by showToast and reused for later messages.
     */
    private Toast toast = null;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingForConfigChange;
    /**
     * Whether the track resources describe a playlist that needs expansion through the playlist
     * manager; it decides between loading/refreshing and building directly, and whether onStop and
     * onRestart involve the manager. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True only on a launch without saved state that did not come from a notification; cleared
     * once auto-play has been considered.
     */
    private boolean autoPlayPending;
    /**
     * Row requested by the AutoPlayTrack intent extra, -1 for none; cleared after the first
     * auto-play decision.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheCallback;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio109411_activity_title); }

    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Gives "radio_event": the lower-cased activity type plus a suffix.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then obtains the
     * playlist: an expandable one goes through the playlist manager unless a load is already
     * running, any other is built from resource arrays at once. The service is not bound yet;
     * auto-play is decided later by whichever of updatePlaylistAdapter and onServiceConnected sees
     * both playlist and service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title:
        setToolbarTitle(R.string.Radio109411_activity_title);

        // The control bar is a ViewStub replaced by the radio_controls layout; the button lookups
        // below depend on this inflation having happened first.
        ViewStub controlsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPlaceholder != null) {
            controlsPlaceholder.setLayoutResource(R.layout.radio_controls);
            controlsPlaceholder.setInflatedId(-1);
            View musiccontrols = controlsPlaceholder.inflate();
            if (musiccontrols == null) controlsPlaceholder.setVisibility(View.GONE);
        }

        // The activity is the click listener for all three buttons; onClick dispatches by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // playlistView is used without null checks in several methods, so the layout must contain
        // this RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        Intent streamIntent = getIntent();
        boolean fromNotification = false;

        // stationId supplies the app name in share text when nothing better is known.
        if (stationId == -1) stationId = AppInfo.getAppNameResId(this);

        boolean showinginfo = false;
        // Restores what onSaveInstanceState stored under the same keys. showinginfo is also true
        // when a track-info fetch was in progress, which makes the playlist load below use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showinginfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showinginfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) showinginfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (streamIntent != null) {
            autoPlayTrack = streamIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = streamIntent.getBooleanExtra("fromNotification", false);
        }

        // Recreation after rotation and a return from the notification therefore never trigger
        // auto-play; only a fresh launch does.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no second load is started; the result arrives
        // later through PlaylistManagerReceiver.
        if (!Radio109411_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109411_track_types, R.array.Radio109411_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is passed while track info is shown or pending; otherwise
                // 86400000 ms is passed.
                long maxage = (showingTrackInfo || showinginfo) ? 0 : 86400000L; // 24 hours
                loadPlaylist(maxage);
            } else {
                // Non-expandable playlists are built synchronously from the track files, titles,
                // descriptions and types arrays, with the saved shuffle mode, repeat OFF and the
                // class name as id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio109411/radio_playlist_481490_504518_109411";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio109411_track_files, R.array.Radio109411_track_titles,
                        R.array.Radio109411_track_descriptions, R.array.Radio109411_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // updatePlaylistAdapter is called right away; with no bound service yet its
                // auto-play part is skipped and left to onServiceConnected.
                playlist = resourceExpander.build();
                updatePlaylistAdapter();
            }
        } else {
            // Without saved state the expandable flag is recomputed; after recreation the restored
            // value is kept. A running expansion shows the spinner, or arms it until the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio109411_track_types, R.array.Radio109411_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio109411_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) initialRotation = display.getRotation();

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys must match those read in onCreate. The track-info scroll position is captured only
     * while that dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Saves list position and player state on every pause, then clears the configuration-change
     * flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row (0 when none is fully
     * visible) plus the playlist's player state name and current index. updatePlaylistAdapter
     * reads listIndex back to restore the scroll position; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int togglelistindex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (togglelistindex == -1) togglelistindex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsedit = prefs.edit();
                if (prefsedit != null) {
                    prefsedit.putInt("listIndex", togglelistindex);
                    if (playlist != null) {
                        prefsedit.putString("playerState", playlist.playerState.name());
                        prefsedit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsedit.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, returning to a stopped activity reloads: a status of EXPANDED
     * triggers a full refresh, SAVED a load with a 24-hour maximum age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Radio109411_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            } else if (playliststatus == PlaylistStatus.SAVED) {
                long maxage = 86400000L; // 24 hours
                loadPlaylist(maxage);
            }
        }
    }

    /**
     * Binds the service and registers the three receivers, mirroring onStop. serviceBindRequested
     * keeps a second bindService from being issued while the first connection is still pending,
     * and each receiver is created only when its field is null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startintent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value the activity writes into audioService.playerType
            // elsewhere.
            startintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(startintent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Repaints the controls at once when a service reference is already present.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels
     * cacheSyncTask, unbinds and unregisters what onStart set up, and drops cached views so they
     * are looked up again; the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio109411_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindRequested is cleared together with serviceBound so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setTrackTitle and the Stopped handler look these views up again when needed.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Routes control-bar clicks by view id. Play, pause and stop are sent to the service as start
     * intents; prev and next go through the service only when it plays this playlist, otherwise
     * they just move this playlist's current index. The shuffle and repeat indicators cycle the
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewid = view.getId();
        if (viewid == R.id.play) {
            // Play hands this playlist to the service first, so pressing play switches the service
            // to this screen's list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent as TRACK_INDEX; without a playlist it is 0.
                int trackindex = playlist != null ? playlist.getCurrentIndex() : 0;
                startintent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackindex);
                startintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                startService(startintent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewid == R.id.pause) {
            if (audioService != null) {
                Intent startintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startintent);
            }
        } else if (viewid == R.id.stop) {
            if (audioService != null) {
                Intent startintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startintent);
            }
        } else if (viewid == R.id.prev) {
            // When the service plays another list, prev only moves the local current index and
            // redraws the rows.
            if (isPlayingThisPlaylist()) {
                Intent startintent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(startintent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio109411.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startintent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio109411.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewid == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
            // resolves.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewid == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap then gives ONE_TRACK.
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
            }
        }
    }

    // Audio track context menu

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry's group id selects the action and its
        // item id carries the row position, which onContextItemSelected reads back. With the
        // permission flags as declared, only the track-info entry (when the item exists) and share
        // are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a phone radio, as hasTelephony reports.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context entries: the group id picks the action and the item id is the playlist
     * row. Sound entries go through the write-settings and storage permission chain; download,
     * queue, delete and cancel talk to AudioCacheService; play, pause, stop and reset act on
     * AudioService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuitemid = menuItem.getItemId();
        // An item id of -1 cannot be a row, so such entries are left to the superclass.
        if (menuitemid != -1) {
            switch (menuItem.getGroupId()) {
                // The item is stored and the progress dialog shown; onPrepareDialog starts the
                // actual fetch, for live streams and other items alike.
                case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuitemid);
                        if (item != null) {
                            if (!item.type.isLiveStream()) {
                                trackInfoItem = item;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                trackInfoItem = item;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                }
                // Writing system settings needs a user grant first; the request code decides which
                // sound type is set once storage permission is settled.
                case AUDIO_CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(FILE_SAVE_PERMISSION_REQUEST1, menuitemid);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST1, menuitemid);
                        }
                        return true;
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(FILE_SAVE_PERMISSION_REQUEST2, menuitemid);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST2, menuitemid);
                        }
                        return true;
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(FILE_SAVE_PERMISSION_REQUEST3, menuitemid);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST3, menuitemid);
                        }
                        return true;
                    }
                    break;
                }
                // The share text comes from buildNowPlayingText, with the app name as fallback,
                // and is sent as plain text to whichever app the user picks.
                case AUDIO_CONTEXT_MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String sharetext = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuitemid);
                            if (item != null) {
                                sharetext = buildNowPlayingText(item);
                                if (sharetext.length() == 0) sharetext = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharetext);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Play and select both start the row through playTrack.
                case AUDIO_CONTEXT_MENU_GROUP_PLAY:
                case AUDIO_CONTEXT_MENU_GROUP_SELECT: {
                    playTrack(menuitemid);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Downloads a non-live, downloadable item and passes along a pending PLAY intent
                // for AudioService naming the row, playlist id, manager prefix and title; that
                // intent in turn carries a pending intent that reloads the saved playlist through
                // the manager.
                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuitemid);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code from
                            // RequestCodes.next(); with flags 0 an existing PendingIntent for an
                            // equal intent and the same code is reused with its old extras, so
                            // distinct codes keep downloads of different rows apart.
                            int requestcode1 = RequestCodes.next();
                            final Playlist xplaylist = playlist;
                            final String filename = item.title;
                            Intent feedbackintent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                            feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", menuitemid);
                            feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                            if (xplaylist != null) feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", xplaylist.id);
                            feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109411_PlaylistManager.getActionPrefix());
                            if (filename != null && !filename.isEmpty()) {
                                feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", filename);
                            }
                            Intent loadintent = Radio109411_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILE);
                            PendingIntent pendingloadintent = PendingIntent.getService(this, RequestCodes.next(), loadintent, 0);
                            feedbackintent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", pendingloadintent);
                            PendingIntent feedbackpendingintent = PendingIntent.getService(this, requestcode1, feedbackintent, 0);
                            if (feedbackpendingintent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise an AudioCacheService DOWNLOAD intent with FROM_URI,
                                // AUTOPLAY true and the pending intent is started instead.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, feedbackpendingintent);
                                } else {
                                    Intent startintent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startintent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                                    startintent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                    startintent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", feedbackpendingintent);
                                    startService(startintent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            // Returns true whenever the item qualified, even if the pending intent
                            // could not be made and only a toast was shown.
                            return true;
                        }
                    }
                    break;
                }
                // Queues a download without auto-play; live streams and non-downloadable items
                // fall through to the generic return below.
                case AUDIO_CONTEXT_MENU_GROUP_QUEUE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuitemid);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent startintent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startintent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                                startintent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                                startService(startintent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case AUDIO_CONTEXT_MENU_GROUP_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(menuitemid);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly or through an AudioCacheService DELETE intent.
                case AUDIO_CONTEXT_MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuitemid);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent startintent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startintent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                                startService(startintent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // When the row is the service's current track in this playlist, the player
                // position is reset and, if bound, the cached progress is set to 0; for any other
                // row only the cached progress is reset, which requires the cache service. The
                // rows are then redrawn.
                case AUDIO_CONTEXT_MENU_GROUP_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuitemid)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(menuitemid), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuitemid), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Pause and stop only act on the row that is the service's current track in this
                // playlist; other rows fall through.
                case AUDIO_CONTEXT_MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuitemid)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startintent);
                        return true;
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuitemid)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startintent);
                        return true;
                    }
                    break;
                }
                // Groups not listed here are left to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Listed groups that broke out without acting still land here, so the selection counts
            // as consumed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Group ids used both when building the menu and in the switch above; each must stay distinct.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_QUEUE = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SELECT = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

    // End of context menu stuff

    private void setRingtone(int index, int type) {
        // Hands a track to SetRingtoneService as ringtone, notification or alarm sound. Checks run
        // in order: external storage mounted, a playlist, a valid index with an item, a non-live
        // item, and a phone radio when the type is TYPE_RINGTONE; each failed check shows its own
        // toast instead.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio109411.this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio109411.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio109411.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio109411.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio109411.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio109411.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * Makes the row current, then, if the adapter has an item there and a service is bound, hands
     * the playlist to the service, starts the PLAY action with TRACK_INDEX and repaints. Without a
     * service only the index changes. Example: tapping row 3 sets current index 3 and sends
     * TRACK_INDEX 3.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so the adapter has to show the same list as playlist
        // for the row to match.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startintent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
            startService(startintent);
            // Clearing the cached title view makes refreshPlayerUi fetch the new track's title.
            trackTitleView = null;
            // The same start intent doubles as the bind intent when no connection exists; the UI
            // then refreshes from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startintent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Names the sound type for toasts. Only the three RingtoneManager types are valid, any other
     * value throws IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    // Moves the service's current track into a newly loaded playlist and hands the playlist to the service
    private void applyPlaylistToService(Playlist newplaylist) {
        // Called right after playlist was set to newplaylist, so the comparisons below are between
        // the service's old playlist and the new one. With no old playlist the service simply
        // receives the new one. When the old one is neither isEqualTo nor isSameAs the new one,
        // the method returns and the service keeps its own.
        if (audioService != null && newplaylist != null) {
            Playlist oldplaylist = audioService.getPlaylist();
            if (oldplaylist != null) {
                Playlist.ensureInitialized();
                // When the old playlist isEqualTo the new one, the index transfer is skipped and
                // only the player state is copied.
                if (!oldplaylist.isEqualTo(playlist)) {
                    if (!oldplaylist.isSameAs(newplaylist)) return;
                    int currenttrackindex = oldplaylist.getCurrentIndex();
                    // The old index is kept only if it is not -1 and AudioItem.areSame matches its
                    // item with the service's current item; a kept index is applied unchanged to
                    // the new list. Otherwise the current item is searched in the new list with
                    // indexOf and then by uri: if indexOf gives -1 and indexOfUri finds the uri at
                    // 5, the new current index becomes 5.
                    if (currenttrackindex == -1 || !AudioItem.areSame(oldplaylist.getItem(currenttrackindex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, by item first and then by url:
                        AudioItem currentitem = audioService.getCurrentItem();
                        if (currentitem != null) {
                            currenttrackindex = newplaylist.indexOf(currentitem);
                            if (currenttrackindex == -1) currenttrackindex = newplaylist.indexOfUri(currentitem.uri);
                        } else {
                            currenttrackindex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new playlist's
                    // current index as it was.
                    if (newplaylist.isValidIndex(currenttrackindex)) newplaylist.setCurrentIndex(currenttrackindex);
                }
                // The new playlist records the service's player state, which savePlaybackState
                // later stores.
                newplaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newplaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles AudioCacheService entries with the playlist rows and returns
     * whether any entry changed; onPostExecute then redraws the rows. activity must be assigned
     * before execute, since doInBackground reads it without a check. Ready flags and DOWNLOADED
     * states are checked against files, QUEUED entries are queued again when online, and playing
     * states are corrected against what the service is doing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio109411 activity;
        @Override
        protected Boolean doInBackground(Void... p1) {
            Playlist zplaylist = activity.playlist;
            boolean refresh = false;
            boolean onwifi = false;
            // online starts true and onwifi false; both are read from NetworkState only when a
            // playlist and a cache service exist.
            boolean online = true;
            if (zplaylist != null && activity.audioCacheService != null) {
                onwifi = NetworkState.isWifi();
                online = NetworkState.isConnected();
                AudioItem playingitem = null;
                if (activity.audioService != null) {
                    // When the service plays another playlist, playingitem is AudioItem.empty(), a
                    // placeholder compared with each row.
                    boolean isplayingactivityplaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isplayingactivityplaylist) playingitem = activity.audioService.getCurrentItem();
                    else playingitem = AudioItem.empty();
                    int itemcount = activity.playlist.size();
                    for (int i = 0; i < itemcount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isplayingtrack = item.isSameTrack(playingitem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem xitem = activity.audioCacheService.getItem(url);
                                if (xitem.ready) {
                                    // If the item has the ready flag set but it's not available in the cache, reset it:
                                    boolean available = false;
                                    // File existence is checked only on Wi-Fi; otherwise available
                                    // stays false, so a ready entry loses its flag here.
                                    if (onwifi && activity.audioCacheService != null && xitem.fileName != null && xitem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(xitem.fileName));
                                        available = (file != null && file.exists());
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setItemReady(url, false);
                                        refresh = true;
                                    }
                                } else if (xitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item has state DOWNLOADED but no ready flag, correct it:
                                    boolean available = false;
                                    // As above, without Wi-Fi the file is not checked, so the
                                    // DOWNLOADED entry is reset to NONE.
                                    if (onwifi && activity.audioCacheService != null && xitem.fileName != null && xitem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(xitem.fileName));
                                        available = (file != null && file.exists());
                                    }
                                    if (available) {
                                        activity.audioCacheService.setItemReady(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                // QUEUED entries are queued again only when online and
                                // downloadable; PLAYING or STREAMING entries are set to STOPPED
                                // unless they are the track the service plays from this playlist.
                                CacheItem.CacheState state = xitem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isplayingactivityplaylist || !isplayingtrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current track from this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused, whether or not it was
                            // found in the cache above.
                            if (isplayingactivityplaylist && isplayingtrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the file checks run; queued and playing states
                    // are left alone.
                    int itemcount = activity.playlist.size();
                    for (int i = 0; i < itemcount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem xitem = activity.audioCacheService.getItem(url);
                                if (xitem.ready) {
                                    // If the item has the ready flag set but it's not available in the cache, reset it:
                                    boolean available = false;
                                    if (onwifi && activity.audioCacheService != null && xitem.fileName != null && xitem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(xitem.fileName));
                                        available = (file != null && file.exists());
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setItemReady(url, false);
                                        refresh = true;
                                    }
                                } else if (xitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item has state DOWNLOADED but no ready flag, correct it:
                                    boolean available = false;
                                    if (onwifi && activity.audioCacheService != null && xitem.fileName != null && xitem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(xitem.fileName));
                                        available = (file != null && file.exists());
                                    }
                                    if (available) {
                                        activity.audioCacheService.setItemReady(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService xcacheService = activity.audioCacheService;
            }
            return new Boolean(refresh);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            boolean refresh = result.booleanValue();
            // A cancelled task does not redraw, even if it changed entries.
            if (!isCancelled() && refresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Storage step of setting a sound: parks the request and row, then asks for
     * WRITE_EXTERNAL_STORAGE if it is missing, with a confirmation dialog first when the system
     * says a rationale is due; onRequestPermissionsResult finishes that case. When the permission
     * is already held, the matching type is applied at once.
     */
    private void requestStoragePermissionAndSetRingtone(int request, int index) {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(Radio109411.this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(Radio109411.this, permission);
            if (rationale) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The parked field is used because the listener runs later, after
                                // the dialog is answered.
                                ActivityCompat.requestPermissions(Radio109411.this, new String[]{permission}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio109411.this, new String[]{permission}, pendingPermissionRequest);
            }
        } else {
            // Maps the parked code to a RingtoneManager type; an unknown code applies nothing but
            // still clears the parked values.
            switch (pendingPermissionRequest) {
                case FILE_SAVE_PERMISSION_REQUEST1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_SAVE_PERMISSION_REQUEST2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_SAVE_PERMISSION_REQUEST3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user, via a confirmation dialog, to open the system screen where this app can be
     * allowed to modify system settings. The result comes back to onActivityResult under
     * SYSTEM_SETTINGS_PERMISSION_REQUEST, which continues with the storage step if the grant was
     * given.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data uri names this app's package so the settings screen opens on
                        // its entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxage in milliseconds;
     * PlaylistManagerReceiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage) {
        Intent loadintent = new Intent("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.action.LOAD", null, this, Radio109411_PlaylistManager.class);
        loadintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        loadintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(loadintent);
    }

    /**
     * Rebuilds the playlist through the manager: seeds it with a fresh expander-built playlist
     * (automatic expand, saved shuffle, repeat OFF, class name as id), then sends EXPAND with the
     * resource array ids and SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING broadcast or onStop.
     */
    private void refreshPlaylist() {
        Intent refreshintent = new Intent("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109411_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio109411/radio_playlist_481490_504518_109411";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The manager's current playlist is set before the EXPAND intent is sent, so it is in
        // place when the manager handles the intent.
        Radio109411_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109411_track_files);
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109411_track_titles);
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109411_track_descriptions);
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109411_track_types);
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        refreshintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshintent);
        startRefreshSpinner();
    }

    /**
     * The activity's playlist is installed as the manager's current playlist before SAVE is sent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveintent = new Intent("com.fenvanix.mississippiusa.Radio109411.PlaylistManager.action.SAVE", null, this, Radio109411_PlaylistManager.class);
        saveintent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        Radio109411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveintent);
    }

    /**
     * Shows playlist in the list: the adapter is created on the first call and re-pointed
     * afterwards, and the saved scroll position is restored. If a service is bound, the pending
     * auto-play request is then evaluated exactly as in onServiceConnected and consumed.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109411));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedscrollposition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(savedscrollposition);
        }
        // Without a service the auto-play flags stay set so onServiceConnected can act on them.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isplayingactivityplaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isplayingactivityplaylist)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isplayingactivityplaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isplayingactivityplaylist)) playTrack(0);
            autoPlayPending = false;
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no refresh item, so startProgressWhenReady
     * records the request and the menu code starts the spinner when it creates the item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a start that was waiting for the menu is dropped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the caller asks for it
     * and the service plays this playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingThisPlaylist()) showPause = true;
        else showPause = false;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist (these may be the
     * same object), stores its name under PLAYLIST_MODE, which getPlaylistMode reads first, and
     * shows the message when it is non-empty; options-menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastmessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist xaudioplaylist = audioService != null ? audioService.getPlaylist() : null;
        if (xaudioplaylist != null) {
            xaudioplaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsedit.commit();
            }
        }
        if (toastmessage != null && toastmessage.length() > 0) {
            showToast(toastmessage);
        }
    }

    /**
     * Sets the mode through the service and on the activity's playlist, stores its name under
     * REPEAT_MODE, and shows the message when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastmessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("REPEAT_MODE", repeatMode.name());
                prefsedit.commit();
            }
        }
        if (toastmessage != null && toastmessage.length() > 0) {
            showToast(toastmessage);
        }
    }

    /**
     * Resolves the shuffle mode in order: the name saved under PLAYLIST_MODE, then the activity
     * playlist's mode, then the service's, then SEQUENTIAL. A saved name that is no ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String savedmode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedmode != null) result = Playlist.ShuffleMode.valueOf(savedmode);
        // The fallback to the playlist's own field returns null if that field is null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences store that
     * savePlaybackState and updatePlaylistAdapter use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated taps update a single toast.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio109411.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ids for the managed dialogs shown with showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The running track-info fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;

    /**
     * Values shown by the track-info dialog; they are saved and restored with the instance state
     * so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a pending fetch survives
     * recreation, and cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers reset
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog so the next showDialog builds
                // a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Radio109411.this.infoTask != null) {
                            Radio109411.this.infoTask.cancel(true);
                            Radio109411.this.infoTask = null;
                            Radio109411.this.trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
            case DIALOG_TRACK_INFO: {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Radio109411.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio109411.this.showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onclick)
                        .setOnCancelListener(oncancel)
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section from the fields; for the progress dialog, starts the
     * fetch whose callback later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Artist, album, year, status and description follow one pattern: with a non-empty
                // value the heading, divider and text are shown, otherwise all three are hidden.
                // An empty title shows the track_has_no_title string.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textview = null;
                    textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) textview.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
                    View xview = trackInfoView.findViewById(R.id.artist_heading);
                    View yview = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (xview != null) xview.setVisibility(View.VISIBLE);
                        if (yview != null) yview.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(this.trackArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (xview != null) xview.setVisibility(View.GONE);
                        if (yview != null) yview.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                    xview = trackInfoView.findViewById(R.id.album_heading);
                    yview = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (xview != null) xview.setVisibility(View.VISIBLE);
                        if (yview != null) yview.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(this.trackAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (xview != null) xview.setVisibility(View.GONE);
                        if (yview != null) yview.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                    xview = trackInfoView.findViewById(R.id.year_heading);
                    yview = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (xview != null) xview.setVisibility(View.VISIBLE);
                        if (yview != null) yview.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(this.trackYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (xview != null) xview.setVisibility(View.GONE);
                        if (yview != null) yview.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                    xview = trackInfoView.findViewById(R.id.shoutcast_heading);
                    yview = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (xview != null) xview.setVisibility(View.VISIBLE);
                        if (yview != null) yview.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(this.trackShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (xview != null) xview.setVisibility(View.GONE);
                        if (yview != null) yview.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                    xview = trackInfoView.findViewById(R.id.description_heading);
                    yview = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (xview != null) xview.setVisibility(View.VISIBLE);
                        if (yview != null) yview.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(this.trackDescription);
                            textview.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out with the new text.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, Radio109411.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (xview != null) xview.setVisibility(View.GONE);
                        if (yview != null) yview.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live streams get a status-page query unless their URL equals lastFailedUrl, in which
            // case title-only info is shown at once; other items are read as assets or fetched by
            // URL. With no item the dialog is removed through the handler.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask.DownloadCallback callback = new Radio109411StatusPageCallback(this, item);
                            infoTask = new ShoutcastInfoTask(callback);
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Radio109411TagsCallback(this, item);
                        // Asset paths are joined with the playlist folder when one is set, so
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; an IOException while
                        // opening falls back to a title-only dialog.
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callback);
                            try {
                                String filepath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) filepath = folder + "/" + filepath;
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                infoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) uiHandler.post(new Radio109411TitleOnlyTrackInfo(this, item));
                            }
                        } else {
                            infoTask = new ShoutcastTask(callback);
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (uiHandler != null) uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                break;
            }
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id; cancelling by
     * back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * volatile so a write from another thread is seen by the UI thread; saved across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * True for a non-null URL that differs from lastFailedUrl; null gives false.
     */
    private boolean isNewFailedUrl(final String url) {
        if (url != null && !url.equals(this.lastFailedUrl)) return true;
        return false;
    }

    /**
     * Called with a fetch result: clears the task state, then on the UI thread removes the
     * progress dialog, fills the info fields and shows the info dialog. A null or empty result
     * gives only the item title; otherwise the title is followed by two line separators and the
     * song title when there is one, and the stats list online status, current and unique, peak and
     * maximum listeners and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (uiHandler != null) uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String stats = "";
                // DownloadResult.empty() is compared by reference with ==.
                if (result == null || result == DownloadResult.empty()) {
                    Radio109411.this.trackTitle = item.title;
                } else {
                    String lineend = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) Radio109411.this.trackTitle = item.title + lineend + lineend + result.getSongTitle();
                    else Radio109411.this.trackTitle = item.title;
                    String onlinestatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String curlist = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    String peaklist = getString(R.string.metadata_peak_listeners, result.peakListeners);
                    String maxlist = getString(R.string.metadata_max_listeners, result.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                    stats = onlinestatus + lineend + curlist + lineend + peaklist + lineend + maxlist + lineend + bitrate;
                }
                // The stats fill the status section; artist, album and year are blanked so
                // sections from an earlier item are hidden.
                Radio109411.this.trackShoutcast = stats;
                Radio109411.this.trackArtist = "";
                Radio109411.this.trackAlbum = "";
                Radio109411.this.trackYear = "";
                Radio109411.this.trackDescription = item.description;
                Radio109411.this.trackInfoScrollY = 0;
                Radio109411.this.showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                Radio109411.this.isNewFailedUrl(item.uri);
            }
        });
    }

    // Toolbar/action bar stuff

    private void applyThemeColors(int preferredcolor) {
        // -1 means take the tint from the toolbar theme's text color; any other value is used
        // directly, and with no theme resource the previous tint stays. The selected tint comes
        // from the theme's accent with the tint as default. The tint is then applied with SRC_IN,
        // which keeps each icon's shape and replaces its color, to the play, pause and stop icons,
        // and to the title and time text.
        if (preferredcolor == -1) {
            int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                this.controlTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            this.controlTint = preferredcolor;
        }
        this.selectedControlTint = this.controlTint;
        int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            this.selectedControlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), this.controlTint);
        }
        ImageView controlview = (ImageView) this.findViewById(R.id.play);
        if (controlview != null) controlview.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        controlview = (ImageView) this.findViewById(R.id.pause);
        if (controlview != null) controlview.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        TextView timeview = (TextView) this.findViewById(R.id.track_title);
        if (timeview != null) timeview.setTextColor(this.controlTint);
        timeview = (TextView) this.findViewById(R.id.time_current);
        if (timeview != null) timeview.setTextColor(this.controlTint);
        controlview = (ImageView) this.findViewById(R.id.stop);
        if (controlview != null) controlview.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is answered by the shared ActivityHelper for the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is kept, pinned to the toolbar and given its icon when showShareAction
        // is set, otherwise removed.
        if (showShareAction) {
            MenuItem shareitem = menu.findItem(R.id.share);
            if (shareitem != null) {
                shareitem.setShowAsAction(2);
                if (shareitem != null) {
                    shareitem.setShowAsAction(2);
                    shareitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last toolbar color received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for control icons and texts, replaced by applyThemeColors.
     */
    private int controlTint = -536870913;
    private int selectedControlTint = -536870913;

    /**
     * Set when the spinner was requested before the menu existed; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null when the menu is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * A toolbarcolor of -1 leaves the controls' background alone; the preferred color is passed
     * on, where -1 again means theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarcolor, int preferredcolor) {
        if (toolbarcolor != -1) {
            this.toolbarColor = toolbarcolor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(preferredcolor);
    }

    // Toolbar/action bar stuff end

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed false passes the item on to the superclass. The shuffle entries set the mode
        // silently and still pass through; repeat entries act only when a playlist exists.
        boolean processed = true;
        switch (item.getItemId()) {
            // Shows the no_current_track message whatever the playlist state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else processed = false;
                break;
            // The scroll position and player state are saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String status = "";
                // With a track in the service, the text is the listening_to phrase around the
                // now-playing text, skipped when that text is empty or the no_track string, with
                // the URL appended for remote items. Without one, the playlist's current item is
                // described by buildNowPlayingText. An empty result falls back to the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (status.length() > 0) status += " ";
                        status += audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentitem = playlist.getCurrentItem();
                    status = buildNowPlayingText(currentitem);
                }
                if (status.length() == 0) status = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                Intent mediaintent = new Intent(android.content.Intent.ACTION_SEND);
                mediaintent.setType("text/plain");
                mediaintent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(mediaintent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startintent = new Intent(audioService.getStopAction(), null, Radio109411.this, audioService.getClass());
                    startService(startintent);
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Builds a listening_to phrase for an item. Present artist, album and year follow the title in
     * brackets, separated by commas: title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". Remote items append their uri; an item without a title uses its uri alone, and a
     * null item gives the phrase around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackname = item.title;
            if (trackname != null && trackname.length() > 0) {
                String songartist = item.artist;
                String songalbum = item.album;
                String songyear = item.year;
                boolean has1 = songartist != null && songartist.length() > 0;
                boolean has2 = songalbum != null && songalbum.length() > 0;
                boolean has3 = songyear != null && songyear.length() > 0;
                if (has1 || has2 || has3) {
                    String metadata = "";
                    metadata = trackname + " (";
                    if (has1) {
                        metadata += songartist;
                        if (has2) metadata += ", " + songalbum;
                        if (has3) metadata += ", " + songyear;
                    } else if (has2) {
                        metadata += songalbum;
                        if (has3) metadata += ", " + songyear;
                    } else if (has3) {
                        metadata += songyear;
                    }
                    metadata += ")";
                    trackname = metadata;
                }
                text = trackname;
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * String resource id of the station's name, -1 until onCreate fills it from AppInfo.
     */
    int stationId = -1;

    /**
     * These flags decide which context-menu entries appear and whether their selections act; the
     * declared values are the only ones this class assigns.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * True from bindService until onStop unbinds, preventing a second bind while a connection is
     * pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * The settings screen's result code is not used; the grant is re-read with canWriteSettings.
     * When granted and a request is parked, the storage-permission step continues; when denied,
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == SYSTEM_SETTINGS_PERMISSION_REQUEST) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad again into the same layout when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    // Permission checks

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android M; before that the permission is granted at
        // install, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; a device reporting PHONE_TYPE_NONE,
     * such as a Wi-Fi-only tablet, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Completes a storage-permission request: a grant for code 1, 2 or 3 sets the parked row as
     * ringtone, notification or alarm sound. An empty grants array, as after an interrupted
     * request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        switch (request) {
            case FILE_SAVE_PERMISSION_REQUEST1: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case FILE_SAVE_PERMISSION_REQUEST2: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case FILE_SAVE_PERMISSION_REQUEST3: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(request, permissions, grants);
        }
        // The parked values are cleared for every request code, including ones passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored; any other row starts
     * playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
}
