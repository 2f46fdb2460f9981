/*
 * Runs a playlist screen for audio items: it builds or loads the playlist, shows it in a
 * RecyclerView, and hands it to a bound AudioService that does the playback. Loading, expanding
 * and saving go through Radio109419_PlaylistManager as started-service intents, and their results
 * come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into button, title, time and blink updates, and most of those updates happen only
 * when isPlayingThisPlaylist holds. Where isSameAs allows, the activity's playlist field and the
 * service's playlist are made the same object. Auto-play is decided in refreshPlaylistView or in
 * onServiceConnected, whichever first sees both a playlist and a service, and that decision clears
 * both auto-play fields. Per-item context menus offer track info, share and set-as-sound; the
 * set-as-sound path first needs write-settings access and then storage permission, and its
 * permission request codes carry the sound type.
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

public class Radio109419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to name the
     * app when nothing is playing.
     */
    int appNameRes = -1;

    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; it stays null until that dialog has been built.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after the description is set; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. Each one is saved and restored under its own bundle
     * key, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog's fetch is
     * pending, and onCreate uses its presence in the bundle to detect a fetch interrupted by
     * recreation.
     */
    AudioItem trackInfoItem;

    /**
     * True unless the activity was recreated or opened from a notification; it is cleared once an
     * auto-play decision has been made.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Initial tint for the controls. applyToolbarColor replaces it whenever it gets a fallback
     * color or finds the toolbar theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Each flag enables one context-menu entry, and onContextItemSelected checks the same flag
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * In onCreateOptionsMenu, decides whether the share item becomes an always-shown toolbar icon
     * or is removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the resource lists need expansion; it selects
     * the load/expand/save path instead of building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; the value survives recreation through
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction ran before the menu existed, so that onCreateOptionsMenu can
     * expand the refresh action once it has found refreshItem.
     */
    private boolean refreshProgressPending;

    /**
     * The playlist shown in the list. Broadcasts from the playlist manager replace it, and
     * onServiceConnected swaps in the service's own instance when isSameAs matches.
     */
    private Playlist playlist;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of stacking a second toast.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;

    /**
     * Menu item whose action view is expanded while an expansion runs; it is null when the menu
     * has no refresh item or has not been created yet.
     */
    private MenuItem refreshItem;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader pendingRequest;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBinding marks a bind request in progress, so onStart does not bind twice.
     * serviceBound is set in onServiceConnected and cleared on disconnect or unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when there is none; the first auto-play
     * decision consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
     * result, both -1 when nothing is pending. The type also serves as the storage permission
     * request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isDifferentFromLastBad; a live stream whose URI equals it skips the
     * status-page fetch and shows an empty result.
     */
    volatile String lastBadHtml;

    /**
     * Flipped by the blink runnable to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper. It moves dialog removal and track-info display out of the current call.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, music_controls and contentAdLayout views that
        // onCreate looks up; recyclerView is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109419_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // result stays false for ids not handled here, and for the repeat items when there is no
        // playlist, so those items fall through to the superclass at the end.
        boolean result = false;
        int itemId = item.getItemId();

        switch (itemId) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shuffle choices are applied even without a playlist, because setPlaylistMode also
            // stores them in preferences, but they leave result false so the superclass sees the
            // item too.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Only shows a no_current_track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Refresh first stores the scroll and track position and then asks the playlist
                // manager to expand again; expandPlaylist also shows the refresh progress.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Stop is sent as an intent to the service's own class rather than as a direct call,
            // and result is true even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share: {

                // Share text priority: first the service's now-playing text, unless it is empty or
                // the no_track placeholder, followed by the URI for remote items; then the
                // playlist's current item; then a listening_to line with the app name.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !(trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                } else if (playlist != null) {
                    // -1 means there is no current track; msg stays empty and the app-name
                    // fallback below applies.
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        msg = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            }
        }

        // Unhandled items go to the superclass, and a true from it also makes this method return
        // true.
        if (!result && super.onOptionsItemSelected(item)) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are inflated first and then pruned, so refresh and share are removed when their
        // flags are off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem must be captured before showRefreshAction expands it; a request made
            // before the menu existed is replayed here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio109419_activity_title);


        // The controls layout is swapped into the stub at runtime. Inflated id -1 (View.NO_ID)
        // lets the inflated root keep its own id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // A button is null when the layout lacks it; each listener is attached only when its
        // button is found, and clicks are routed to onClick.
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

        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track-info fetch was pending at recreation; it forces a max age of
        // zero for the playlist load below.
        boolean gettingTrackInfo = false;

        // Restore UI state
        if (savedInstanceState != null) {
            // Every key read here must match the one written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the text also pushes it into the track_title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto-play track from intent
        autoPlayOnStart = true;
        // Auto-play starts enabled and is turned off for a recreated activity or one opened with
        // the fromNotification extra, so a rotation or a return from the notification does not
        // restart playback. Example: a fresh launch with AutoPlayTrack 4 leaves autoPlayOnStart
        // true and autoPlayTrack at 4.
        boolean playOnResume = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        if (startIntent != null) {
            playOnResume = startIntent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState != null || playOnResume) {
            autoPlayOnStart = false;
        }

        // When the manager is already loading or expanding, no new load is started; that result
        // arrives later through PlaylistManagerReceiver.
        if (!Radio109419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109419_track_types, R.array.Radio109419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; zero is passed instead when the track-info dialog or
                // its fetch is being restored.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // repeat OFF and the stored shuffle mode, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109419/radio_playlist_481490_504518_109419";
                expander = expander.withResources(this, R.array.Radio109419_track_files, R.array.Radio109419_track_titles, R.array.Radio109419_track_descriptions, R.array.Radio109419_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Uses the activity class name as the playlist id, the same id that expandPlaylist
                // gives.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();

            }
        } else {
            // After recreation these flags come from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio109419_track_types, R.array.Radio109419_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Reflects an expansion that is already running by expanding the refresh action, or by
            // marking it pending until the menu exists.
            if (Radio109419_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is shown, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, a SAVED status triggers a load that accepts data up to 24 hours old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; onServiceConnected completes the
        // setup and onStop undoes it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this class puts in its play intents and assigns to
            // audioService.playerType.
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);

        }

        // Connect the receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and clears the field, so registration stays balanced across
            // start/stop cycles.
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date when the service is already bound; before the connection
        // it does nothing because audioService is null.
        refreshPlaybackUi();

    }

    /**
     * Connection for the AudioService bind; it reaches the service through ServiceBinder's
     * serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, and the steps below check audioService for that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this playlist, the time display blinks.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Playlist hand-off: a missing or empty service playlist receives ours. One that
            // isSameAs ours replaces ours, so the activity, the adapter and the service share one
            // instance. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Plays only if the service is stopped, or paused on another playlist. Example:
                // with the service paused on this same playlist and autoPlayTrack 2, nothing
                // plays, but autoPlayTrack and autoPlayOnStart are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio109419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection and resets both flags, so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cleared so they are looked up again; refreshPlaybackUi takes a null trackTitleView as
        // its cue to reload the now-playing title.
        trackTitleView = null;
        progressBar = null;
        // Collapses the refresh action and drops any pending request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the superclass tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so refreshPlaylistView can
        // later restore the list position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; its presence in the bundle is how
        // onCreate detects that case.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 equal DIALOG_TRACK_INFO and DIALOG_ABORT_GET_TRACK_INFO. Case 2 leaves
        // handled false, so the built alert is returned; case 3 returns its progress dialog
        // directly; any other id sets handled and falls through to the superclass.
        android.support.v7.app.AlertDialog.Builder builder = null;
        boolean handled = false;
        switch (id) {

            // Track info dialog
            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                break;

            case 3:

                // Indeterminate progress shown while track info is fetched; the fetch itself
                // starts in onPrepareDialog.
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog builds it anew and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ABORT_GET_TRACK_INFO);
                        }
                    }
                });

                return trackInfoDialog;

            default:
                handled = true;
        }

        if (!handled && builder != null) {
            return builder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Track info
            case 2:
                // Fills the dialog only while showingTrackInfo is set. Each section (artist,
                // album, year, status, description) shows its heading, separator and text only
                // when its string is non-empty; otherwise all three are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // hiding the section.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set shoutcast info
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Set track description
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descSeparator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeader != null) descHeader.setVisibility(View.VISIBLE);
                        if (descSeparator != null) descSeparator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeader != null) descHeader.setVisibility(View.GONE);
                        if (descSeparator != null) descSeparator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Getting track info
            case 3:
                // Local copy of the field. The field is written back on the paths that start a
                // fetch and cleared on the asset error path.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {

                    // Live streams are queried with ShoutcastInfoTask and
                    // Radio109419StatusPageCallback; other items have their tags read through
                    // Radio109419TagsCallback.
                    if (trackInfoItem.type.isLiveStream()) {

                        // A null live URI, or one equal to lastBadHtml, skips the network fetch
                        // and shows the dialog with an empty result, which fills only the title
                        // and description.
                        if (!isDifferentFromLastBad(trackInfoItem.uri)) {
                            showTrackInfo(trackInfoItem, DownloadResult.empty());
                            break;
                        }

                        this.trackInfoItem = trackInfoItem;
                        ShoutcastInfoTask.DownloadCallback client = new Radio109419StatusPageCallback(this, trackInfoItem);

                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(client);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{trackInfoItem.uri});
                        break;
                    }

                    this.trackInfoItem = trackInfoItem;
                    TrackInfoCallback client = new Radio109419TagsCallback(this, trackInfoItem);

                    // Assets are read through an AssetFileDescriptor, with the playlist's folder
                    // prefixed when it is set; for example, folder "tracks" and uri "a.mp3" open
                    // "tracks/a.mp3".
                    if (trackInfoItem.isAsset()) {

                        // Load asset metadata into ui
                        AssetInfoTask infoTask = new AssetInfoTask(client);
                        trackInfoTask = infoTask;
                        try {
                            String path = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            infoTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // Update UI from main thread
                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio109419TitleOnlyTrackInfo(this, trackInfoItem));
                            }
                        }

                        break;
                    }

                    // Items that are neither live nor assets have their tags fetched by URI with
                    // ShoutcastTask.
                    ShoutcastTask trackInfoTask = new ShoutcastTask(client);
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(new String[]{trackInfoItem.uri});
                    break;
                }

                // With no item to fetch, the progress dialog is removed on a later pass of the
                // message loop rather than inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ABORT_GET_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 are the sound types that setRingtoneWithPermission passes to
        // requestPermissions; each maps to a RingtoneManager type and reuses the stored track
        // position. A denied or empty result does nothing.
        switch (requestCode) {
            case 1:
                // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after any result, including codes handed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when requestWriteSettingsPermission opens the write-settings
        // screen. If the permission is now granted, the stored request resumes at the
        // storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retries the content ad in the same container that onCreate uses.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }



    /**
     *******************************************************************************
     * OnClickListener methods
     ******************************************
     */

    @Override
    public void onClick(View view) {

        if (view == null) return;

        switch (view.getId()) {

            case R.id.play:
                // Play gives the service this playlist and starts the current track, or track 0
                // when there is no playlist; nothing happens until the service is bound.
                if (audioService != null) {
                    // Tell the service to start a new playlist

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prev and next go to the service only when it holds this playlist. Otherwise they
            // just move the playlist cursor and redraw the list, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // Refresh current view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    // Refresh current view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state; any mode other
                // than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
                // playlist's mode, or from getRepeatMode (OFF) when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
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
                break;
        }
    }


    /**
     *******************************************************************************
     * OnItemContextMenuListener methods
     ******************************************
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Menu item ids carry the list position and group ids carry the action, and
        // onContextItemSelected decodes them the same way. An invalid position gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                // Group 6 opens the track-info flow.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, the same radio check that
            // setTrackAsSound repeats.
            if (ringtoneMenuEnabled && hasCellularService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the list position; -1 means the item did not come from the per-track
        // menu, so it goes to the superclass. Every group listed below ends at return true,
        // including ones that break without acting; only unknown groups reach the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting trackInfoItem before showDialog lets the progress dialog's
                        // onPrepareDialog pick the item up and start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ABORT_GET_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (!ringtoneMenuEnabled) break;
                // Sound actions need write-settings access first. Without it the user is asked,
                // and the choice resumes in onActivityResult.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }

                // Handled
                return true;

            case 2:
                if (!notificationMenuEnabled) break;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                // Handled
                return true;

            case 3:
                if (!alarmMenuEnabled) break;

                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                // Handled
                return true;

            case 4: {
                if (!shareMenuEnabled) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Share text for the chosen item comes from formatNowPlaying, with the
                        // app-name line as a fallback when it is empty.
                        String msg = formatNowPlaying(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);

                    // Handled
                    return true;
                }
                break;
            }

            // Group 11 downloads a downloadable, non-live item and plays it when ready. The play
            // intent, wrapped in a PendingIntent, carries the index, the player type, the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the saved
            // playlist file.
            case 11: {
                // Download the item and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next(). With
                        // flags 0, a matching PendingIntent would otherwise be reused along with
                        // its older extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109419_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio109419_PlaylistManager.createLoadIntent(this, "Radio109419_playlist.json");
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise AudioCacheService is started with the DOWNLOAD action and
                            // the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Service not bound, just start it
                                Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when getService returned null; the selection still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:

                // Play item
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                // Handled
                return true;

            // Group 12 queues a download without playback, either through the bound cache service
            // or through a started DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Add file to download queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        // Service not bound, just start it
                        Intent intent1 = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                        intent1.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(intent1);
                        return true;
                    }
                }
                break;

            // Group 19 removes the item from the cache, through the bound service or a DELETE
            // intent.
            case 19:
                // Remove file from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        // Service not bound, just start it
                        Intent intent1 = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                        startService(intent1);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Pause (16) and stop (17) act only on the track the service is currently on in this
            // playlist; other positions are ignored.
            case 16:
                // Pause item
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean handled = false;
                    if ((isCurrentList && playlist.isCurrentIndex(position))) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                        handled = true;
                    }

                    if (handled) {

                        // Handled
                        return true;
                    }
                }
                break;

            case 17:
                // Stop item
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean handled = false;
                    if (isCurrentList && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                        handled = true;
                    }

                    if (handled) {

                        // Handled
                        return true;
                    }
                }
                break;

            // Group 18 rewinds. For the current track, the player position and the cached progress
            // are reset; for other tracks only the cached progress is reset, and only with the
            // cache service bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean updated = false;
                    if (isCurrentList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            // Handled
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }



    /**
     *******************************************************************************
     * Broadcast receivers
     ******************************************
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results are recognised, but neither triggers a UI update.
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist loaded successfully from cache
            if ("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: the service may take the new
                // playlist only if it has none, or holds one that isSameAs the old playlist.
                boolean allowMerge = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands over the result through a static slot rather than through the
                // intent.
                Playlist svcPlaylist = Radio109419_PlaylistManager.getLoadedPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    // The current repeat and shuffle settings override whatever the loaded
                    // playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The expanded branch below does not save here, because expandPlaylist already
                    // sent SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (allowMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so the code falls back to a full expansion from the
                // resources.
                expandPlaylist();
            } else if ("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean allowMerge = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist svcPlaylist = Radio109419_PlaylistManager.getLoadedPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (allowMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hides the refresh progress whether or not a playlist was delivered.
                hideRefreshAction();

            } else if ("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved -- nothing to do
            } else if ("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf rejects
                // anything else. Only an expansion error changes the UI, by hiding the refresh
                // progress.
                String status = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (status == null) return;
                PlaylistStatus code = PlaylistStatus.valueOf(status);
                switch (code) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(intentAction)) {
                // valueOf needs the exact constant name in the STATE extra. Paused shows play and
                // blinks the time; Playing and Preparing show pause and stop the blinking; Stopped
                // resets the time and progress.
                String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Preparing also resets the progress bar and the time to zero before the new
                    // track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped is the only state that looks the seek bar up again after onStop
                        // cleared it.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clears the title only when it shows real text; the no_track placeholder
                        // is kept.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Redraws the rows so each item's state reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(intentAction)) {

                // The seek position serves both as the progress value and as the time text;
                // without a seek bar only the time changes.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

                String status = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. A non-empty text arriving while the
                // service is Stopped, with the title showing something other than no_track,
                // becomes an empty title.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }

                setTrackTitle(status);
            } else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }



    /**
     *******************************************************************************
     * Utilities
     ******************************************
     */

    private void setCurrentTime(String currentTime) {
        // Looks the view up lazily and caches it; a missing view is tolerated.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Forces the time view back to VISIBLE so blinking cannot leave it hidden; nothing happens
        // while currentTimeView has not been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each time the timer fires, the time view's visibility is set from the flag and then the flag
     * is flipped; nothing changes while the view is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * On connect, selects audio_cache.dat as the cache and then merges in Radio109419_cache.dat,
     * in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the bound flag and any pending loader request; cacheService keeps
            // its last reference.
            cacheBound = false;
            pendingRequest = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Select the cache that will use
            cacheService.selectCache("audio_cache.dat");

            // Merge temporary offline cache
            cacheService.loadAndMerge("Radio109419_cache.dat");
        }

    };

    /**
     * Updates the position once and reposts itself after 1000 ms while the service is playing, so
     * the chain ends by itself after a pause or stop. A position of -1 shows 0:00, and the seek
     * bar still receives -1 in that case.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-item records with the files on disk
     * and with the service's playback state, then redraws the list if anything changed. owner must
     * be set before execute, because every step reaches the activity through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio109419 owner;

        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean dataChanged = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // hasInternet comes from NetworkState.isWifi and gates the file check below: when
                // it is false, a ready item counts as missing. hasCellData, from isConnected,
                // gates requeuing.
                boolean hasInternet = NetworkState.isWifi();
                boolean hasCellData = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the current track is
                    // AudioItem.empty(), so isSameTrack compares each item against an empty item.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int maxItems = owner.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < maxItems && !isCancelled(); i += 1) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (owner.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // Ready items whose file is gone are marked not ready. DOWNLOADED
                                // items become ready when their file exists and are reset to NONE
                                // when it does not.
                                if (cacheItem.ready) {

                                    // Test if downloaded item has been deleted
                                    boolean hasCachedData2 = (hasInternet && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!hasCachedData2) {
                                        // Set item as no longer ready
                                        owner.cacheService.setItemReady(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Test if downloaded item has been deleted
                                    boolean hasCachedData2 = (hasInternet && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (hasCachedData2) {
                                        owner.cacheService.setItemReady(itemUri, true);
                                        dataChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are queued again while data is connected. PLAYING
                                // or STREAMING marks on tracks the service is not currently on
                                // become STOPPED.
                                if (hasCellData && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {

                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service's live state, and each such write counts as a change.
                            if (isCurrentPlaylist && isCurrentTrack) {

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service: only check the downloaded files
                    int maxItems = owner.playlist.size();
                    // Without the audio service only file presence is checked; queue and playback
                    // marks are left as they are.
                    for (int i = 0; i < maxItems && !isCancelled(); i += 1) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            if (owner.cacheService.containsItem(itemUri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if (cacheItem.ready) {

                                    // Test if downloaded item has been deleted
                                    boolean hasCachedData2 = (hasInternet && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!hasCachedData2) {
                                        // Set item as no longer ready
                                        owner.cacheService.setItemReady(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Test if downloaded item has been deleted
                                    boolean hasCachedData2 = (hasInternet && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (hasCachedData2) {
                                        owner.cacheService.setItemReady(itemUri, true);
                                        dataChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService2 = owner.cacheService;
            }

            // onPostExecute reads this result and redraws only if the task was not cancelled.
            return new Boolean(dataChanged);
        }

    }



    /**
     *******************************************************************************
     * Utilities
     ******************************************
     */

    private void hideRefreshAction() {
        // Collapsing the action view ends the refresh indicator; clearing the pending flag stops
        // onCreateOptionsMenu from expanding it again.
        MenuItem refreshItem2 = refreshItem;
        if (refreshItem2 != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem2);
        }

        refreshProgressPending = false;
    }

    private void showRefreshAction() {
        // Expands at once when the menu item exists; otherwise it records the request for
        // onCreateOptionsMenu.
        MenuItem refreshItem2 = refreshItem;
        if (refreshItem2 != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem2);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored PLAYLIST_MODE name wins, and valueOf throws if it is not a ShuffleMode
        // constant. Without a stored value, the playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        String savedMode = getPreferences3().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF; newly built and loaded playlists start from this value.
        return Playlist.RepeatMode.OFF;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the activity playlist and to the service's playlist (possibly the
        // same object), then persists it as PLAYLIST_MODE so getShuffleMode returns it later.
        // commit writes synchronously, and a toast is shown only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Updates the service and the activity playlist and stores the name under REPEAT_MODE; a
        // null message, as passed from the options menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String status) {
        // statusText is updated even when the view is missing, so the text still survives
        // recreation.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private boolean hasExternalStorage() {
        // Only the MEDIA_MOUNTED state counts; read-only media returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasCellularService() {

        // A missing TelephonyManager counts as having service; otherwise any phone type other than
        // NONE does.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        // Used only to fill error toasts; any type other than the three RingtoneManager constants
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType;
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only while the service is playing this activity's playlist; in every
        // other case the play button shows instead. Example: playing is true but the service holds
        // another playlist, so play is shown.
        final boolean visible = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // any other way goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();

    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible) as listIndex, plus the
        // playlist's player state and current index. These go to this activity's private
        // preferences, separate from the shared AudioActivity preferences used for the modes.
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor sp = preferences.edit();
                if (sp != null) {
                    sp.putInt("listIndex", scrollIndex);

                    if (playlist != null) {
                        sp.putString("playerState", playlist.playerState.name());
                        sp.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sp.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 (M) there is no runtime write-settings grant, so access is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private void requestWriteSettingsPermission(final int ringtoneType, int position) {
        // Stores the request before asking, so onActivityResult can resume it; any outcome other
        // than the positive button clears it.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission to change system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system screen opens for this app's package, and its result returns
                        // with request code 50.
                        intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    private void setRingtoneWithPermission(final int ringtoneType, final int position) {
        // Storage permission is the second step, after write-settings. The pending fields are set
        // first so onRequestPermissionsResult can find the track, and the sound type doubles as
        // the request code. Example: alarm on row 5 without permission requests with code 3, and
        // the grant calls setTrackAsSound(5, TYPE_ALARM).
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale is due, the user sees an explanation first,
            // and the request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Radio109419.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });

            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

            return;
        }

        // With permission granted, type 1, 2 or 3 maps to the RingtoneManager ringtone,
        // notification or alarm type, and other values do nothing; the pending request is then
        // cleared.
        switch (ringtoneType) {

            case 1:
                // Set ringtone
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // Set notification sound
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // Set alarm sound
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    private void setTrackAsSound(final int position, final int ringtoneType) {

        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and,
        // for ringtones, a phone radio. Each failure shows a toast and stops.
        if (!hasExternalStorage()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {
                // Set ringtone on device
                if (audioItem.type.isLiveStream()) {

                    String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Signal the service to do it for us
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                svcIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svcIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String formatNowPlaying(AudioItem audioItem) {

        // Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI
        // for remote items, and wraps the result in the listening_to string. Example: title
        // "Song", empty album, artist "Band" gives "Song (Band)". Without a title, only the URI is
        // used.
        String msg = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else if (hasDate) {
                        title += date;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    msg = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    msg = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                msg = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private void expandPlaylist() {
        // Builds the unexpanded playlist from the asset path and stores it in the manager's static
        // slot before starting EXPAND. The intent carries the resource array ids, the JSON file
        // name and SAVE_AFTER_EXPANDING; PlaylistManagerReceiver handles the reply.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109419_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109419/radio_playlist_481490_504518_109419";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio109419_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109419_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109419_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109419_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109419_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109419_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void loadPlaylist(long maxAge) {
        // Passes maxAge as MAX_AGE_MILLISECS for the same JSON file; PlaylistManagerReceiver
        // handles PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.action.LOAD", null, this, Radio109419_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109419_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Puts the current playlist in the manager's static slot and starts SAVE with the same
        // file name that load and expand use.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109419.PlaylistManager.action.SAVE", null, this, Radio109419_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109419_playlist.json");
        Radio109419_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the playlist field, which both callers have just set to
                // newPlaylist. If the service's playlist differs but isSameAs the new one, its
                // current track carries over; if it is a different playlist, the method returns
                // without handing anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by URI. Example: index 2 names another item and the playing
                    // one sits at 5, so 5 is set.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Only an index that isValidIndex accepts is applied; otherwise the new
                    // playlist's cursor is left unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaybackUi() {

        // Acts only when the service holds this playlist. The title is reloaded only when
        // trackTitleView is null, which onStop and playTrack arrange by clearing it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String duration = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(duration);

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress chain, which continues only while
                    // playing.
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }



    /**
     *******************************************************************************
     * Static utilities
     ******************************************
     */

    private static String getEventName() {
        // Yields "radio_event".
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }



    /**
     *******************************************************************************
     * Utilities
     *******************************************
     */

    private void playTrack(int trackIndex) {

        // Update item in playlist
        if (playlist != null) {
            // The cursor moves even when no service is bound, so the list shows the choice;
            // playback needs both a service and an adapter item at that index.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;


        if (audioItem != null && audioService != null) {

            // Tell the service to play the track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes refreshPlaybackUi load the new now-playing title.
            trackTitleView = null;

            // If the bind has dropped, the play intent also rebinds, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaylistView() {

        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the listIndex saved by savePlaybackState (0 if none).
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109419));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Determine starting location in list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start first track if list hasn't been played
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: an explicit track wins over autoPlayOnStart, and
            // playback starts only if the service is stopped or paused on another playlist. Both
            // auto-play fields are cleared afterwards; with nothing pending, the method returns
            // early.
            if (autoPlayTrack >= 0) {

                boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {

                boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {

                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }



    /**
     *******************************************************************************
     * Alert dialog IDs
     ******************************************
     */

    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * These values must stay equal to the case labels 2 and 3 in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_ABORT_GET_TRACK_INFO = 3;



    /**
     *******************************************************************************
     * Handle toolbar color
     ******************************************
     */

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int fallbackColor) {

        // -1 means there is no swatch color; the controls bar keeps its background and only the
        // fallback tint is applied.
        if (darkVibrantColor != -1) {
            toolbarSwatchColor = darkVibrantColor;

            // Apply selected swatch
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(fallbackColor);
    }

    private void applyToolbarColor(final int fallbackColor) {

        // -1 means: take the color from the toolbar theme
        if (fallbackColor == -1) {

            // Theme may contain a primary color
            int theme2Attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With -1, the primary tint becomes the toolbar theme's text color; if the theme
            // attribute is missing, the previous primaryColor stays.
            if (theme2Attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme2Attr));
            }
        } else {
            primaryColor = fallbackColor;
        }

        // Secondary starts equal to primary and becomes the theme's accent color when the
        // attribute exists.
        secondaryColor = primaryColor;

        // Theme may contain a secondary color
        int theme2Attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme2Attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme2Attr), primaryColor);
        }

        // Update controls
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time text take the same color.
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        ImageView stopButtonImage = (ImageView)findViewById(R.id.stop);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the task and item at once, then builds the dialog text on the handler's thread.
        // With a status result, the title gets the current song after a blank line, and the status
        // section lists online state, listeners, peak, maximum and bitrate. Otherwise only the
        // title and description are set; artist, album and year are always blanked.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_ABORT_GET_TRACK_INFO);
                    // DownloadResult.empty() is compared by reference.
                    if (result != null && result != DownloadResult.empty()) {
                        String newTitle = "";
                        String newDesc = "";

                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            newTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }

                        newDesc = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        newDesc += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
                        newDesc += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
                        newDesc += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
                        newDesc += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoTitle = newTitle;
                        trackInfoShoutcast = newDesc;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String path) {
        // False for a null path or one equal to lastBadHtml.
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     *******************************************************************************
     * Defaults and preferences
     ******************************************
     */

    private SharedPreferences getPreferences3() {
        // Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences,
        // its name is not tied to this activity's class.
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
