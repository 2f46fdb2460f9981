/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * which receives commands as intents and reports back through local broadcasts. On creation the
 * playlist is either built directly from string-array resources or requested from
 * Radio109413_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast hands the
 * result back through a static "current playlist". The result is then synced with the service and
 * bound to the list. onStart binds the service and registers three receivers, and onStop unbinds
 * and unregisters them, so service-driven UI updates only arrive between those two calls. Row
 * taps, transport buttons, menus and the per-row context menu become service intents, preference
 * writes or a permission chain ending in SetRingtoneService. Track details are fetched by
 * background tasks whose callbacks end in showTrackInfo, which fills the fields shown by managed
 * dialog 2.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. updatePlaylistView passes this instance three times
 * to the adapter's constructor.
 */
public class Radio109413 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The trackInfo* fields hold what dialog 2 displays. showTrackInfo fills them and
     * onPrepareDialog copies them into the views. They also round-trip through onSaveInstanceState
     * and onCreate, so a recreated activity can rebuild the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a track-info request starts (context group 6) until showTrackInfo
     * or a cancel clears it. onCreate reads it to force a fresh playlist load when a request
     * survived recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The background task currently fetching track info. It is cancelled when the progress dialog
     * is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewHtml to decide whether a live stream's status page is
     * fetched again. It is saved and restored under the key "LastBad7Html", so both places must
     * keep that exact key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built in place from resources. It decides whether onRestart reloads the playlist and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available. It
     * is set only for a fresh launch that did not come from a notification, and cleared by
     * whichever of onServiceConnected or updatePlaylistView acts on it first.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh entry of the options menu, or null before the menu exists or when refresh is
     * removed. The spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBound becomes true only once the connection callback fires. serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a bind is
     * still pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * progressPending remembers a spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it. refreshPending decides whether the refresh item stays in
     * the menu at all. Both are kept across recreation.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the list shows. onServiceConnected may swap it for the service's own instance,
     * after which the UI and the service edit the same object.
     */
    private Playlist playlist;

    private PlaylistLoader cacheStatusLoader;
    private boolean cacheBound;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves it through AppInfo. The share paths use it to name the app when
     * there is no track text.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request. The type is 1 (ringtone), 2 (notification) or 3 (alarm), and the
     * position is a playlist row. -1 in both means nothing is pending. The type also serves as the
     * runtime-permission request code, which is how onRequestPermissionsResult recovers it.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences. The intents and assignments sent to
     * AudioService in this class use the literal 3 instead of this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the one already showing
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Initial tint values; applyToolbarTheme overwrites both during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Feature switches for the context menu. onCreateItemContextMenu only adds an entry when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is being constructed on the main thread, so work posted to it
     * runs on the UI thread. showTrackInfo relies on this when it is called from a background
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved with
     * the instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;


    /**
     * Connection to AudioService. It marks the service bound, adopts or hands over the playlist,
     * and performs any pending auto-play. The binder carries a reference to the service object
     * itself, so calls below go straight to the service rather than through intents.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // the result is null-checked before any use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are synced immediately, because the service may already be playing this
            // playlist from an earlier visit.
            refreshPlaybackControls();
            // A paused session on this playlist is shown by blinking the elapsed time, the same
            // cue the Paused broadcast starts.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        // The service has no playlist, copy from UI
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this class also sets
                        // playerType to 3 on the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(p)) {
                        // Replace with the service's own playlist (which may
                        // have changes the UI playlist doesn't know about).
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance too, otherwise row highlights
                        // would follow the stale UI copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // Auto-play only starts when the service is stopped, or is paused on a
                    // different playlist. If the service is playing anything, or paused on this
                    // list, it is left alone. Example: launched with AutoPlayTrack=4 while the
                    // service is paused on another list, so track 4 starts. Launched the same way
                    // while the service is playing, so nothing starts. In both cases the request
                    // is cleared so it never fires twice.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;

                    }
                    else if (autoPlayPending) {
                        // Same rule as above, but the fallback request always starts the first
                        // row.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset here; onStop checks serviceBound before calling
            // unbindService.
            serviceBound = false;
        }
    };


    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file and then merges
     * this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name; this screen's own cache is merged into it on the next
            // line.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109413_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusLoader = null;
        }
    };

    /**
     * Ticks a runnable that toggles the elapsed-time view. It is started on Paused and stopped on
     * Preparing, Playing and Stopped. Each stop forces the view visible again so it cannot stay
     * hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {

            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // The view is shown when blinkState is true and hidden when it is false, then
                    // the flag flips, so consecutive ticks alternate.
                    timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );


    /**
     * Updates the seek bar and elapsed time from the service, then reschedules itself one second
     * later only while the service reports playing. The loop therefore ends on its own after pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // The service reports -1 when it has no position. That value goes to
                    // setProgress as is (ProgressBar clamps it into its range) and the text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling goes through whichever view exists; without a seek bar,
                    // timeCurrentView has just been looked up by setCurrentTimeText.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {
                    // TimeFormatter receives milliseconds; for example 75000 is 75 seconds.
                    position = audioService.getPosition(); // in milliseconds
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Registered in onStart and unregistered in onStop together with the other receivers, for the
     * ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results of setting a ringtone are not reported to the user.
            if (!"com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt
     * Radio109413_PlaylistManager.getCurrentPlaylist() as the screen's playlist. NOT_LOADED falls
     * back to expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old UI list. It is true when the service has no list or already
                // holds this screen's list, and then the new list is handed to the service below.
                // It can only be true when audioService is non-null, which makes the dereference
                // at 314 and 352 possible.
                boolean samePlaylist = (audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                // Repeat is reset to OFF on every load, while shuffle comes from
                // getPlaylistShuffleMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio109413_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the list is rebuilt, so the restored current index and
                    // player state are already in place when updatePlaylistView draws rows and
                    // checks auto-play.
                    syncWithServicePlaylist(playlist);

                    // This can also trigger pending auto-play, since by now both the playlist and
                    // possibly the service are present.
                    updatePlaylistView();

                    // Only a load saves here. Expansion asks the manager to save on its own
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();


                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are resynced because the playlist identity may have changed,
                    // which changes what isPlayingThisPlaylist returns.
                    refreshPlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, the screen expands it from
                // resources instead. The EXPANDED broadcast then finishes the job.
                expandPlaylist();
            }
            else if ("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without saving, since expansion was
                // started with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = (audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio109413_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops even when no playlist came back, so the spinner cannot keep spinning after
                // an expansion that produced nothing.
                stopRefreshSpinner();
            }
            else if ("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant. The extra is therefore expected to carry one of its
                    // names.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        // Only an expansion error changes the UI. Loading and saving errors are
                        // absorbed.
                        case ERROR_EXPANDING :
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_SAVING :
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }


    /**
     * True for a non-null path that differs from lastBadHtml. Example: with lastBadHtml null, any
     * stream URI is new. onPrepareDialog uses this to choose between fetching the status page and
     * showing an empty result.
     */
    private boolean isNewHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }


    /**
     * Carries the service's playback state over to a freshly loaded playlist, then makes the
     * service use it. The index is taken from the service's playlist. When that index is -1 or
     * does not match the track the service is actually on, it is found again in the new list by
     * item and then by URI. If the service holds a different list (not isSameAs), the method
     * returns without touching the service at all.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. When the service has no list yet, the
        // code skips straight to the hand-over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // Restore playlist's current state from the service.
                Playlist.ensureInitialized();

                // The comparison is against the playlist field while the next one uses the
                // argument; every caller passes the playlist field, so both refer to the same
                // list.
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Get from playlist's current selection
                    int index = p.getCurrentIndex();
                    // Example: the service's list says index 2, but its current item is the track
                    // found at row 5 of the new list. The selection is corrected to 5, by item or
                    // else by URI.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        // No selection or selection doesn't match current
                        // track, synchronize the selection.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so that rows and controls drawn from this list show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Restore AudioService's playlist.
            audioService.setPlaylist(newPlaylist);
            // The hand-over happens even when the service had no previous list, which is how a
            // first load reaches the service.
            audioService.playerType = 3;
        }
    }


    /**
     * Binds the playlist to the list, restores the saved scroll position and then performs any
     * pending auto-play. The auto-play block mirrors onServiceConnected. Whichever of playlist
     * arrival and service connection happens second is the one that finds both present and starts
     * the track.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click, item-click and
        // context-menu listener. Later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio109413));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position (if available)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // "listIndex" is written by savePlaybackState into the same per-activity preferences; it
        // defaults to the top row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // A track is started only if the service is stopped, or paused on another
                    // list, exactly as in onServiceConnected.
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }


    /**
     * Selects the row in the UI list, then asks the service to play that index of this list.
     * Nothing happens unless the adapter returns an item for the position and the service is
     * connected. recyclerView must already be set, which onCreate guarantees.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the item is read, so the adapter highlights the new row even
            // if playback does not start.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem i = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (i != null) {
            // Commands go through startService with the service's own action name, even when it is
            // bound, so playback outlives this activity's binding.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                     audioService.getPlayAction(),
                     null,
                     this,
                     audioService.getClass()
                );
                // The service plays this index of the list it was just given; the two must stay in
                // step.
                playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clearing the cached view makes the next refreshPlaybackControls fetch
                // now-playing text, because that method only sets the title when trackTitleView is
                // null.
                trackTitleView = null;

                // If the connection is not up yet, binding with the same intent lets
                // onServiceConnected refresh the controls once it arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackControls();
                }
            }
        }
    }


    /**
     * Preferences shared by audio screens for shuffle and repeat modes. These are separate from
     * getPreferences, which is private to this activity and holds scroll state.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The shuffle mode is resolved in order: saved preference, then this list's mode, then the
     * service's mode, then SEQUENTIAL. A saved value that is not a constant name makes valueOf
     * throw. valueOf never returns null, so the fallbacks only apply when nothing was saved.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Applies the mode to both the UI list and the service's list, which may be the same object,
     * and then persists it. commit writes synchronously, so a following read from
     * getPlaylistShuffleMode sees the new value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null for the message, so only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Like setPlaylistMode, but the service gets the mode through its own setter instead of a
     * field write on its list. The value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * True when the service's list is this screen's list (isSameAs), whatever the player state.
     * Paused and stopped count too, so receivers and controls stay active for this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds share text of the form "title (album, artist, year)" with missing parts left out,
     * followed by the URI for remote items. The result is always wrapped in the listening_to
     * string. Example: title "Song", no album, artist "Band", year "1999", remote URI u gives
     * "Song (Band, 1999) u". An item without a title contributes only its URI, and a null item
     * gives an empty description inside the wrapper.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;

                    // A part counts as present only when it is non-null and non-empty; the three
                    // flags drive the punctuation below.
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;

                    // The brackets are added only when at least one part exists, so a bare title
                    // gets no "()" suffix.
                    if (hasAlbum || hasArtist || hasYear) {
                        String data = title;
                        data += " (";
                        if (hasAlbum) {
                            data += album;
                            if (hasArtist) {
                                data += ", ";
                                data += artist;
                            }
                            if (hasYear) {
                                data += ", ";
                                data += year;
                            }
                        }
                        else if (hasArtist) {
                            // Without an album, the artist leads the bracket and the year follows
                            // after a comma.
                            data += (artist);
                            if (hasYear) {
                                data += ", ";
                                data += year;
                            }

                        }
                        else if (hasYear) {
                            data += year;
                        }

                        data += ")";

                        title = data;
                    }

                    // Only remote items get their URI appended; local or asset paths stay out of
                    // the text.
                    boolean hasPath = item.isRemote();
                    description = title;
                    if (hasPath) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item.uri;
                    }
                }
                else {
                    // No metadata, just use the file path or URI, if there is one
                    String path = item.uri;
                    // This branch adds the path whether or not the item is remote.
                    if (path != null && path.length() > 0) {
                        description = item.uri;
                    }
                }
        }

        return getString(R.string.listening_to, description);

    }


    /**
     * Looks the view up only once and afterwards reuses the cached reference. If the layout has no
     * such view, the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView= (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    /**
     * statusText is recorded before the view check, so the text survives into saved state even
     * when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Before API level M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * When no TelephonyManager is available the device is assumed to have telephony.
     * PHONE_TYPE_NONE marks devices with no cellular radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then
     * re-texted for every message.
     */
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


    /**
     * If the menu item does not exist yet, the request is parked in progressPending for
     * onCreateOptionsMenu to replay. Otherwise the item's action view is expanded and the parked
     * request is cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }


    /**
     * The parked request is cleared even without a menu item, so a spinner asked for earlier
     * cannot appear after the work is done.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }


    /**
     * First step of the ringtone chain when settings cannot be written. It stores the pending type
     * and row, then asks for confirmation. OK opens the system page for granting this package
     * write-settings access, with request code 50. onActivityResult picks up that code and
     * continues with requestStorageThenSetRingtone. Cancel, back or dismiss clear the pending
     * values.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                            // settings page for this app rather than the general list.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                            Radio109413.this.startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio109413.this.pendingPermissionType = -1;
                            Radio109413.this.pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio109413.this.pendingPermissionType = -1;
                    Radio109413.this.pendingTrackPosition = -1;
                }
            });
    }


    /**
     * Second step of the ringtone chain. It needs external-storage write permission and asks for
     * it, showing a rationale dialog first when the platform says one is due. When the permission
     * is already held, the ringtone is set at once and the pending values are cleared. Otherwise
     * onRequestPermissionsResult finishes the work, using the type as the request code.
     */
    private void requestStorageThenSetRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when OK is pressed;
                                    // it matches the type stored at the start of this method.
                                    ActivityCompat.requestPermissions(
                                        Radio109413.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Radio109413.this.pendingPermissionType = -1;
                                    Radio109413.this.pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio109413.this.pendingPermissionType = -1;
                            Radio109413.this.pendingTrackPosition = -1;
                        }
                    });
            }
            else {
                // No rationale is needed, so the system prompt is shown directly and the type
                // becomes the request code for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission granted
            switch (type) {
                // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types; any other value does nothing.
                case 1 :
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, the item is not a live
     * stream, and telephony when the type is a phone ringtone. It stops with a toast at the first
     * failure. On success SetRingtoneService gets the item, the playlist folder and the type. Its
     * result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state passes; read-only or missing storage ends in the
        // no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams can't be set as ringtones
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed without telephony; only the
                    // phone ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without cellular can't have ringtones
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder lets the service resolve an item URI that is relative to the
                    // playlist's folder.
                    setRingtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other value throws, and
     * every call in this class passes one of the three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }


    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, which fire no click.
     */
    private void showConfirmDialog(
                 String message,
                 DialogInterface.OnClickListener clickListener,
                 DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Shows exactly one of play or pause. Playing state only counts when the service is on this
     * screen's list. Example: the service plays another list and isPlaying is true, yet the play
     * button is still shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // GONE rather than INVISIBLE, so the visible button takes the freed space.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the string-array resources and then
     * save it as JSON. The expander's output is published as the manager's current playlist before
     * the service is started, so the manager works on it. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
           "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.EXPAND",
           null,
           getApplicationContext(),
           Radio109413_PlaylistManager.class);

        // Repeat starts OFF and shuffle follows the saved preference, the same choices the
        // receiver applies after loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109413/radio_playlist_481490_504518_109413";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, which isSameAs comparisons with the service's list
        // and the PLAYLIST_ID extra depend on.
        expander.id = getClass().getName();

        Radio109413_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids rather than contents are passed; the manager reads the arrays itself.
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109413_track_files);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109413_track_titles);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109413_track_descriptions);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109413_track_types);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109413_playlist.json");
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }


    /**
     * Publishes the current playlist through the manager's static slot and then starts a SAVE to
     * the same JSON file that loads read from.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
           "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.SAVE",
           null,
           this,
           Radio109413_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109413_playlist.json");
        Radio109413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Records the first fully visible row, or 0 when no row is fully visible (-1), into this
     * activity's preferences. When a playlist exists it also records the player state name and
     * current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the current scroll position
                    editor.putInt("listIndex", listIndex);

                    // And the playlist/track's current state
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
     * Syncs the title, elapsed time and play/pause buttons with the service, but only when the
     * service is on this screen's list. The title is fetched only when trackTitleView is null,
     * which happens after onStop or playTrack cleared it. At other times the title is left to
     * broadcasts.
     */
    private void refreshPlaybackControls() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Same -1 convention as progressUpdater: no position shows "0:00".
                    int position = audioService.getPosition();
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    // The one-second progress loop is (re)started from here only while the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed through to the shared helper unchanged.
        return parentChecker.isReachable(this, "material");
    }
    
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109413_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Routes the transport and indicator buttons. Play, pause and stop become service intents.
     * Previous and next go to the service when it is on this list, otherwise they only move the UI
     * selection without starting playback. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the UI list to the service and plays its current index, or 0 when there
            // is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                         audioService.getPlayAction(),
                         null,
                         this,
                         audioService.getClass()
                    );
                    playIntent.putExtra(
                        "com.fenvanix.mississippiusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                        "com.fenvanix.mississippiusa.extra.PLAYER_TYPE",
                        3);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another list or none, the selection moves locally and the
                // whole adapter redraws to move the highlight.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }

    }


    /**
     * Sets up the controls and list, restores saved state and then gets a playlist by one of three
     * routes. If the manager is already busy, its broadcast is awaited. An expandable playlist is
     * loaded from the saved JSON when stale. A fixed playlist is built in place from resources and
     * shown immediately. Theme colours are applied last, after every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after super.onCreate, which makes the layout available to
        // findViewById.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109413_activity_title);

        // The controls strip is a ViewStub replaced by radio_controls. NO_ID makes the inflated
        // root keep the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The transport buttons route to onClick; the prev, next and indicator ids handled there
        // are not wired here.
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

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a retained value other than -1 is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // The default staleness limit for a saved playlist is one day (DateUtils.DAY_IN_MILLIS).
        long maxAgeInMillis = DateUtils.DAY_IN_MILLIS;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back into the title view right away, before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Two launch extras matter: AutoPlayTrack picks a row to start, and fromNotification marks
        // a launch from the playback notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh launch that did not come from a notification.
        // Example: launched from the app icon means true; after a rotation savedInstanceState is
        // non-null, so false; opened from the notification, false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Build or load the playlist unless the playlist manager is already busy with it.
        if (Radio109413_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, expandability is only computed on a fresh start; after
            // recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio109413_track_types,
                    R.array.Radio109413_track_files);

            }

            // An expansion already in progress shows the spinner, and its EXPANDED broadcast will
            // stop it.
            if (Radio109413_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            // A playlist counts as expandable based on its track types and files. Expandable lists
            // go through the manager; fixed lists are built right here.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio109413_track_types,
                R.array.Radio109413_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // When track info is showing or pending, the maximum age drops to 0 instead of one
                // day.
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeInMillis = 0L;
                }
                
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver.
                loadPlaylistIfStale(maxAgeInMillis);

            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, using the
                // same path, modes and id as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109413/radio_playlist_481490_504518_109413";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio109413_track_files,
                        R.array.Radio109413_track_titles,
                        R.array.Radio109413_track_descriptions,
                        R.array.Radio109413_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // Shows the list straight away and may trigger auto-play once the service is
                // connected.
                updatePlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the call.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the text colour is taken from the toolbar theme, since no swatch has arrived
        // yet.
        applyToolbarTheme(-1);

    }


    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsThenSetRingtone. If
     * access is now granted and a request is still pending, the chain continues to the storage
     * step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Do we have a pending write operation?
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestStorageThenSetRingtone(pendingPermissionType, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds managed dialogs. Dialog 2 shows track info and dialog 3 is the indeterminate "getting
     * track info" wait dialog. The platform caches each dialog after its first creation, so
     * per-show content goes in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2 : // Track info dialog
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                   .setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(
                       android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // Clearing the flag on OK or cancel stops onSaveInstanceState and
                               // onCreate from bringing the dialog back.
                               showingTrackInfo = false;
                           }
                       }
                   )
                   .setOnCancelListener(
                       new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       }
                   )
                  .create();
                break;


            case 3 : // Retrieving info message
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the wait dialog also abandons the fetch. removeDialog
                            // discards the cached dialog, so the next show builds it again.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                dialog = progressDialog;
                break;

            default :
                // Ids other than 2 and 3 go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Inflates the menu, then keeps or drops the share and refresh entries. Refresh is kept only
     * when refreshPending is set, which happens for expandable playlists. A spinner parked by
     * startRefreshSpinner is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // refreshMenuItem is set or cleared here, so the spinner methods never act on an item that
        // was removed.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to finish building it.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position.
     * onContextItemSelected decodes both. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // Track Info on top
                contextMenu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtoneFor.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                contextMenu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                contextMenu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * A negative position from the adapter (such as RecyclerView's NO_POSITION, -1) is ignored;
     * any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Decodes a context-menu choice. The item id is the row position and the group id is the
     * action. Entries whose feature switch is off break out of the switch, and control then falls
     * through to the final return true, so they still count as handled without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // Items without a position were not built by onCreateItemContextMenu and go to the base
        // class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Share sends plain text through ACTION_SEND, built from the row's metadata by
            // describeItem.
            case 4 : // Share
                if (!shareEnabled) {
                    break;
                }
            
                String description = "";
                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        description = describeItem(audioItem);
                        if (description.length() == 0) {
                            description = getString(
                                R.string.listening_to,
                                AppInfo.getAppName(this, appNameResId));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                // With no intent built (no list or no item), a toast has already explained why,
                // and the choice still returns true at the end.
                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }
                break;

            // Ringtone, notification and alarm follow the same chain: write-settings access first
            // if needed, then storage permission, then setRingtoneFor. The group id doubles as the
            // pending type.
            case 1 : // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                
                // Writing ringtones needs the WRITE_SETTINGS permission on Marshmallow+.
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(1, position);
                }
                else {
                    requestStorageThenSetRingtone(1, position);
                }
                return true;

            case 2 : // Notification sound
                if (!notificationSoundEnabled) {
                    break;
                }
                
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(2, position);
                }
                else {
                    requestStorageThenSetRingtone(2, position);
                }
                return true;

            case 3 : // Alarm sound
                if (!alarmSoundEnabled) {
                    break;
                }
                
                if (!canWriteSettings()) {
                    requestWriteSettingsThenSetRingtone(3, position);
                }
                else {
                    requestStorageThenSetRingtone(3, position);
                }
                return true;

            // Track info only records the item and shows wait dialog 3. onPrepareDialog then
            // starts the fetch for it.
            case 6 : // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14 :
            case 15 : // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only act when the row is the current track of the service's list;
            // otherwise nothing is sent.
            case 16 : // Pause
                if (audioService != null && playlist != null &&
                     playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17 : // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
                break;

            // Resetting progress on the service's current row also rewinds the live player. For
            // any other row only the cached progress is zeroed, and that needs the cache service
            // to be bound. The list is redrawn only when something was reset.
            case 18 : // Reset progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                           playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // With the cache service bound, the delete goes through a direct call. Otherwise a
            // DELETE intent starts the cache service to do it.
            case 19 : // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);

                            startService(downloadIntent);

                            return true;
                        }
                    }
                }
                break;

            // Only downloadable items that are not live streams are queued; the intent form sets
            // AUTOPLAY false, so the file is only cached.
            case 12 : // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                            downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                            return true;
                        }
                    }
                }
                break;

            // Downloads the file and then plays it. The play command is wrapped in a PendingIntent
            // that the cache side fires once the file is cached. It names the track, this list's
            // id and the manager prefix. It also carries a second PendingIntent that loads the
            // saved JSON playlist, in case the service no longer holds the list in memory.
            case 11 : // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. PendingIntents with the
                        // same target intent and request code resolve to the same object, whose
                        // extras would not be replaced when flags are 0.
                        int requestCode = RequestCodes.next();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        // When the service has completed caching the file, it needs to broadcast an intent to play the now-available file.
                        Intent playIntent = new Intent(
                            "com.fenvanix.mississippiusa.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        // TRACK_INDEX and PLAYLIST_ID together let the service find this exact row
                        // later, even if the activity is gone.
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109413_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }

                        // Tell the service how to load the playlist if it can't find it in memory.
                        Intent loadIntent = Radio109413_PlaylistManager.createLoadIntent(this, "Radio109413_playlist.json");

                        // The load intent is wrapped for the service so it can start the playlist
                        // manager itself.
                        playIntent.putExtra(
                            "com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0));

                        PendingIntent intent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0);
                        // A bound cache service gets the PendingIntent directly; otherwise it
                        // travels as the AUTOPLAY_INTENT extra on a DOWNLOAD intent with AUTOPLAY
                        // true.
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            // The true return keeps the choice handled even on failure, so the
                            // base class does not act on it.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Cancelling a download requires a bound cache service; there is no intent fallback
            // here.
            case 13 : // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Unknown groups go to the base class; every recognised group returns true.
            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Handles the options menu. Each case that sets eventHandled stops the item there. Every other
     * item, including the two shuffle options, also reaches the base class through the final
     * return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            case R.id.refresh :
                // The scroll position is saved first so that updatePlaylistView can restore it
                // after the expanded list is bound.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;

            // The repeat options only apply when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;

            // Share prefers what the service is actually playing, even if it is on another list,
            // and falls back to describing this list's selected row. The last resort is the app
            // name.
            case R.id.share :
                String status = "";

                // Want to send currently playing track
                if (audioService != null && audioService.hasTrack()) {
                    // The placeholder no_track text is not shared as a title, though a remote URI
                    // can still be appended after an empty status.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }

                            status += item2.uri;
                        }
                    }
                }
                else {
                    // An index of -1 means no selection and leaves the status empty for the
                    // app-name fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = describeItem(playlist.getCurrentItem());
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);

                eventHandled = true;
                break;

            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop from the menu is sent whenever a service is connected, without checking which
            // list it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;

            default:
                break;
        }

        return eventHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any running track-info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // With the reference gone, callbacks that still run skip their service work through the
        // existing null checks.
        audioService = null;

        super.onDestroy();
    }


    /**
     * Fills dialogs each time they are shown. Dialog 2 copies the trackInfo fields into the views.
     * Dialog 3 starts the fetch suited to trackInfoItem: the status page for live streams, asset
     * tags for packaged files, or a network tag read for other items. Every path ends in
     * showTrackInfo, which closes 3 and opens 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 : // track info dialog
                // Filling the views only happens while the dialog is flagged as showing; a stale
                // prepare leaves them as they are.
                if (showingTrackInfo) {
                    final View view = trackInfoView;

                    if (view != null) {
                        TextView titleText = (TextView) view.findViewById(R.id.title_text);
                        TextView artistText;
                        TextView shoutcastText;
                        TextView descriptionText;
                        View artistHeading;
                        View artistLine;
                        View shoutcastHeading;
                        View shoutcastLine;
                        View descriptionHeading;
                        View descriptionLine;

                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (titleText != null) {
                            String text = trackInfoTitle;
                            titleText.setText(text != null && text.length() > 0 ? text : getString(R.string.track_has_no_title));
                        }

                        artistHeading = view.findViewById(R.id.artist_heading);
                        artistLine = view.findViewById(R.id.artist_line);
                        artistText = (TextView) view.findViewById(R.id.artist_text);
                        // Each section (artist, album, year, status, description) shows its
                        // heading, divider and text only when its value is non-empty. An empty
                        // value sets all three to GONE so the layout closes the gap.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = view.findViewById(R.id.album_heading);
                        View albumLine = view.findViewById(R.id.album_line);
                        TextView albumText = (TextView) view.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = view.findViewById(R.id.year_heading);
                        View yearLine = view.findViewById(R.id.year_line);
                        TextView yearText = (TextView) view.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = view.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        descriptionHeading = view.findViewById(R.id.description_heading);
                        descriptionLine = view.findViewById(R.id.description_line);
                        descriptionText = (TextView) view.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a post, so it runs after
                                // the new text has been laid out and the height is known.
                                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable(){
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case 3 : // Progress dialog
                // Read into a local so the posted work and callbacks below see this item even if
                // the field changes.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI differs from lastBadHtml gets a fresh
                        // status-page fetch; otherwise an empty result is shown at once.
                        if (isNewHtml(item.uri)) {
                            // Load the stream info for this URL
                            trackInfoItem = item;

                            ShoutcastInfoTask.DownloadCallback callback = new Radio109413StatusPageCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        // Load the id3 tag for this path, if it has one
                        trackInfoItem = item;

                        // Tag results for packaged and remote files go through the same callback
                        // type.
                        TrackInfoCallback callback = new Radio109413TagsCallback(this, item);

                        // Asset files are opened through AssetManager.openFd, with the path
                        // prefixed by the playlist folder when one is set. Example: folder "f" and
                        // URI "a.mp3" gives "f/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                String pathname = playlist != null ? playlist.folder : null;
                                if (pathname != null && !"".equals(pathname)) {
                                    path = pathname + "/" + path;
                                }
                                assetInfoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a title-only dialog is posted instead.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio109413TitleOnlyTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither assets nor live streams get their tags read
                            // from the URI by this task.
                            ShoutcastTask task = new ShoutcastTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the wait dialog is removed through a posted runnable,
                    // which runs after the current prepare call has finished.
                    if (handler != null) {
                        handler.post(
                             new Runnable() {
                                @Override
                                public void run() {
                                    // Close the "Please wait..." progress dialog
                                    removeDialog(3);
                                }
                            });
                    }
                }
                break;

            default :
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The request code is the ringtone type from requestStorageThenSetRingtone: 1 ringtone, 2
     * notification, 3 alarm. Pending values are cleared afterwards in every case, so a denied
     * request cannot resurface later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes go to the base class.
        switch (requestCode) {

            case 1: // Set ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Set notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Set alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }


    /**
     * Scroll and player state are saved here on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist. The age limit (one day, or 0 when track
     * info is pending) goes in the MAX_AGE_MILLISECS extra. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeInMillis) {
        // Only load the playlist if data has expired.
        Intent intent = new Intent(
            "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.LOAD",
            null,
            this,
            Radio109413_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109413_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        startService(intent);
    }


    /**
     * For expandable playlists, refreshes the ad and then picks up work that may have finished
     * while the activity was stopped. EXPANDED triggers a new expansion, SAVED reloads with the
     * one-day limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Check if something else has already loaded/(re)expanded the playlist
            // since the activity is just being restarted after having been stopped.
            PlaylistStatus status = Radio109413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Only reload the playlist if data has expired.
                long maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeInMillis);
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


    /**
     * Records that a configuration-change instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves exactly the keys that onCreate reads back, so any key renamed here must also be
     * renamed there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending request is saved; after recreation it also drops the playlist age limit
        // to 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing track info, save the scroll position to restore
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog only while it is showing. Otherwise
            // the last stored trackInfoScrollY is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }


    /**
     * Called by fetch callbacks, possibly off the main thread, so all UI work is posted to
     * handler. The fetch state is cleared immediately. The posted runnable closes wait dialog 3,
     * fills the trackInfo fields and opens dialog 2. Artist, album and year are blanked, so only
     * title, status and description appear.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Close the "Please wait..." progress dialog
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        String trackTitle = item.title;

                        String shoutcastInfo;

                        // The empty marker is compared by reference with DownloadResult.empty();
                        // any other non-null result is treated as stream status.
                        if (result != null && result != DownloadResult.empty()) {
                            String lineBreak = System.getProperty("line.separator");

                            // The live song goes under the station title, separated by a blank
                            // line. Example: "Station", blank line, "Song".
                            if (result.getSongTitle().length() > 0) trackTitle = item.title + lineBreak + lineBreak + result.getSongTitle();

                            // The status block has five lines: online or offline, current and
                            // unique listeners, peak, maximum and bitrate. They are joined by the
                            // platform line separator.
                            shoutcastInfo =
                                getString(result.online != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) +
                                lineBreak +
                                getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                                lineBreak +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                                lineBreak +
                                getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners) +
                                lineBreak +
                                getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                        }
                        else {
                            shoutcastInfo = "";
                        }

                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // The scroll offset is reset to 0 so the new dialog starts at the top
                        // rather than where the previous one stopped.
                        trackInfoScrollY = 0;

                        // The flag is set before showDialog so that onPrepareDialog fills the
                        // views for this show.
                        showingTrackInfo = true;
                        showDialog(2); // Track info dialog

                        isNewHtml(item.uri);
                    }
                }
            );
        }

    }


    /**
     * The running cache sync task, if any; onStop cancels it.
     */
    private Radio109413.CacheSyncTask cacheTask;


    /**
     * Off the main thread, reconciles the cache service's per-item state with the files on disk
     * and the player's state. Changes are reported through its result, and onPostExecute redraws
     * the list. The activity field must be set before execute, since every step reads the
     * activity's playlist and services.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio109413 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            // Nothing is checked until both a playlist and a bound cache service exist; the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // itemCached is false whenever onWifi is false. Off Wi-Fi, every ready item gets
                // marked not ready and every DOWNLOADED item drops to NONE.
                final boolean onWifi = NetworkState.isWifi();
                final boolean isConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service is on another list, the samePlaylist checks below keep any
                    // row from being treated as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A ready item stays ready only while its file still exists, with
                                // the Wi-Fi condition above.
                                if (cacheItem.ready) {
                                    boolean itemCached = onWifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!itemCached) {
                                        activity.audioCacheService.setItemReady(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes ready when its file is found,
                                    // and otherwise returns to NONE so it can be fetched again.
                                    boolean itemCached = onWifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (itemCached) {
                                        activity.audioCacheService.setItemReady(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are re-queued only while connected, and only if
                                // they are downloadable and not live streams.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING state left on a row the player is no
                                    // longer on is turned into STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The service's current row gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Stopped leaves the cached state
                            // unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; player states are left
                    // unchanged.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.ready) {
                                    boolean itemCached = onWifi
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!itemCached) {
                                        activity.audioCacheService.setItemReady(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState state = cacheItem.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemCached = onWifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (itemCached) {
                                            activity.audioCacheService.setItemReady(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether a redraw is needed.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dataChanged = ((Boolean)result).booleanValue();

            // A cancelled task never touches the list, even if it changed cache state before being
            // cancelled.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Binds the player service once and registers the three local receivers, then syncs controls.
     * Receivers are created only when null, and onStop nulls them, so each start registers one of
     * each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference value is stored here, while the intents below keep passing 3.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding so a repeat onStart, or playTrack, does not bind
            // again while the connection is pending.
            serviceBindRequested = true;
            Intent startIntent = new Intent(
             "com.fenvanix.mississippiusa.audio.action.START",
             null,
             this,
             AudioService.class);

            startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed. The binding is what makes
            // onServiceConnected deliver the service object.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The player's state, text, position, track and error broadcasts drive the transport area
        // through AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's five outcomes go to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService keeps its value across onStop, so this can refresh from the previously
        // connected instance before the new connection arrives.
        refreshPlaybackControls();
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies player broadcasts to the transport area, but ignores them all unless the service is
     * on this screen's list. STATE_CHANGED switches buttons, blinking and title, and then redraws
     * the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                // The player-type extra is read here but not used.
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState name; valueOf throws on anything else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing resets the display to zero and shows pause, so the user can stop a
                    // track that is still buffering.
                    case Preparing :

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused blinks the elapsed time until another state stops the blinker.
                    case Paused :
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing resyncs title and position and restarts the progress loop through
                    // refreshPlaybackControls.
                    case Playing :
                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The seek bar is looked up again on Stopped, since onStop may have cleared
                    // it.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it currently shows real text, so a
                        // no_track placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default :
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds and are shown both on the seek bar (when
                // present) and as text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0); // in milliseconds

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows the no_track string. While stopped, real text is
                // replaced with an empty title, unless the title already shows no_track.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);
            }
            else {
                if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                    // This local variable shadows the statusText field, but setTrackTitle still
                    // updates the field.
                    String statusText = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    /**
     * After the base class's delayed ad hook, the content ad is loaded again into the same
     * container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds the service and unregisters all three receivers. The cached
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids overwriting a save or expansion that
        // is in flight.
        if (playlistExpandable && !Radio109413_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Dropping the cached title view also makes refreshPlaybackControls refetch now-playing
        // text after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses a spinner that is still showing and clears any parked request.
        stopRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * The base class calls this hook to set the screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The last toolbar swatch colour, also used as the background of the music controls strip.
     */
    private int toolbarColor;

    /**
     * A color of -1 means no swatch colour, and the controls background is left as it is. The text
     * colour always goes to applyToolbarTheme, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }


    // A color of -1 means: derive the color from the toolbar theme.
    private void applyToolbarTheme(int color) {
        // When the theme attribute is missing (0), themeColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            themeColor = color;
        }

        // The accent falls back to the text colour, and the toolbar theme can override it next.
        themeAccentColor = themeColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarTheme),
                themeColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colours with themeColor. Play,
        // pause and stop are tinted alike, and the title and elapsed time use the same colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

}
