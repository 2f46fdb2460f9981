/*
 * Runs a radio playlist screen that shows a track list and hands playback to AudioService, which
 * it binds in onStart and unbinds in onStop. Playlist data comes from Radio109427_PlaylistManager:
 * the activity starts it with LOAD, EXPAND or SAVE intents, and the results come back as local
 * broadcasts that replace the shared playlist field. The playlist reaches the manager through its
 * static setLastPlaylist and getLastPlaylist, not through the intent. Most UI updates check
 * isPlayingPlaylist first, so a service busy with another playlist leaves this screen alone.
 * Auto-play is held in autoPlayTrack and autoPlayPending until both a playlist and a bound service
 * exist. Context menu actions and the track info dialogs share state through pending fields that
 * survive permission prompts and recreation.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio109427 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of the screen shares it; its only use here is isParentReachable,
     * which asks it about reachability with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * The value -1 means not yet resolved: onCreate replaces it with AppInfo.getAppNameResId, and
     * the share actions later pass it to AppInfo.getAppName. applyThemeColor has a parameter of
     * the same name, which hides this field inside that method.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * This is the starting tint for the controls and titles until applyThemeColor runs;
     * secondaryColor starts at the same value and is recomputed from textColor.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * under "StatusText", and the state broadcasts compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * serviceBinding is set before bindService is called, so a second onStart or playTrack does
     * not bind twice while a connection is still pending. onStop clears both flags only if a
     * connection had actually been made.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set in onServiceConnected and set to null in onDestroy, but left in place by
     * onServiceDisconnected, so callers test it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both values are -1 when nothing is pending. They keep a requested sound type (1 to 3) and a
     * track index alive across the permission dialog, the runtime permission prompt and the write
     * settings screen, and each of those paths resets them to -1 when it finishes or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog. setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog can be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose details the "getting track info" dialog is fetching. It is saved
     * under "GettingTrackInfo", and a non-null value on restore makes onCreate load the playlist
     * with a max age of zero.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on any thread is seen by the next read. isNewBadHtml compares URLs
     * against it, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager
     * service. In that case the playlist is loaded or expanded asynchronously and saved on stop,
     * instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It is consumed once, by
     * the service connection or by refreshTrackList, whichever first sees both the playlist and
     * the service.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a request to show refresh progress that came before the menu item
     * existed; onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These flags decide which context menu entries are added and whether onContextItemSelected
     * acts on them. The three sound flags start false and canShare starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped by each blinker tick, so currentTimeView alternates between visible and invisible
     * while the blinker runs.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The handler is created with the activity, so it posts to the thread the activity was built
     * on. Work from the track info fetch is posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current time view between visible and invisible. The helper names are
     * inverted relative to the timer: stopTimeBlink starts this timer and startTimeBlink stops it
     * and shows the time.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    boolean showingTrackInfo;
    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. When set, it
     * wins over autoPlayPending, and it is cleared to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the screen to AudioService. On connect it adopts or installs the playlist and then
     * carries out any pending auto-play. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // update activity with playback state
            updatePlaybackUi();

            // If the service is already paused on this playlist, the blinker is started so the
            // frozen time blinks, matching what the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlayerState playerState = audioService
                        .getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    stopTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // When the service already holds the same tracks, its Playlist object replaces the
                // local one and is handed to the adapter, so both sides share one current index
                // and one player state.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // We have a playlist from AudioService so use that.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // audioServicePlaylist contains same tracks.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // AudioService doesn't have a playlist when we started so
                    // set it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist. For example, with autoPlayTrack 2 and the service paused on this same
                // playlist, nothing plays, but both auto-play flags are still cleared so a later
                // reconnect does not try again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Links the screen to AudioCacheService. selectCache is called before loadAndMerge, and that
     * order is kept, so the shared cache file is chosen before the screen's own cache file is
     * merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio109427_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Updates the time text, and the seek bar when one is present, from the service position. It
     * posts itself again every 1000 ms while the service reports playing, and stops as soon as it
     * does not. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 is still passed to setProgress below, but the text shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to AudioService broadcasts about state, position, now-playing text and errors. It
     * returns at once unless the service is playing this screen's playlist, so broadcasts about
     * another playlist leave this UI untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when the name matches no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, shows the time steadily and resets
                    // progress to 0 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On Stopped the title is blanked unless it is null or already shows the
                    // no_track text, so "no track" stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startTimeBlink();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change refreshes all rows, so per-row playing or paused indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                String newText;
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title is not already no_track, so stale
                // now-playing text is not shown after a stop.
                if (text != null && text.length() != 0) {
                    newText = text;
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                // When an ERROR broadcast has no message, the current title stays as it is.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of the playlist manager service. LOADED and EXPANDED replace the
     * playlist and sync it with the service, NOT_LOADED falls back to expanding, and ERROR hides
     * the refresh progress only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is worked out before the playlist field is replaced, because isSameAs must
                // compare the service's playlist with the old local one. A service with no
                // playlist counts as playing the same one, so it receives the new playlist.
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null || tempPlaylist.isSameAs(playlist)) {
                        playingSamePlaylist = true;
                    }
                }
                // A loaded playlist always has repeat reset to OFF, while shuffle comes from the
                // saved preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static last-playlist
                // slot, not through the broadcast intent.
                Playlist loadedPlaylist = Radio109427_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    // The freshly loaded playlist is written back straight away through
                    // savePlaylist.
                    savePlaylist();
                    // playingSamePlaylist can only be true when audioService was non-null above,
                    // so this dereference is covered.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState playerState = audioService
                                .getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            stopTimeBlink();
                        }
                    }
                }
            } else if ("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If no saved playlist could be loaded, the playlist is rebuilt from resources;
                // expandPlaylist also shows refresh progress until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null || tempPlaylist.isSameAs(playlist)) {
                        playingSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio109427_PlaylistManager.getLastPlaylist();
                // Unlike the LOADED branch, nothing is saved here, because expandPlaylist asks the
                // manager to save after expanding. Refresh progress is hidden even when no
                // playlist came back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // After the write settings screen, a request is resumed only if permission is now
            // granted and both pending values are set. Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
        }
    }


    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the live player state. It returns a Boolean that says whether any entry changed, and
     * onPostExecute then refreshes the list. The pass stops early if the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio109427 activity;

        @Override
        protected void onCancelled() {
        }


        @Override
        protected Object doInBackground(final Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cached files count as usable only on Wi-Fi, while queued downloads may start on
                // any connection.
                boolean shouldCache = NetworkState.isWifi();
                boolean shouldDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    // When the service is on another playlist, the comparison is made against
                    // AudioItem.empty(), so no item is treated as the current track.
                    AudioItem currentItem = playingSamePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean currentPlaylistItem = playlistItem.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                // A ready entry is marked not ready when off Wi-Fi or when its
                                // file is gone. A DOWNLOADED entry that is not yet ready is either
                                // reset to NONE or promoted to ready, following the same test.
                                if (cachedItem.ready) {
                                    if (!shouldCache || !activity.isItemCached(cachedItem.fileName)) {
                                        activity.cacheService.setItemReady(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!shouldCache || !activity.isItemCached(cachedItem.fileName)) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemReady(itemUri, true);
                                    }
                                    modified = true;
                                }
                                // The state is read from the CacheItem fetched earlier in this
                                // pass. A QUEUED item is handed to queueDownload only when
                                // connected and when it is downloadable and not a live stream.
                                CacheItem.CacheState itemState = cachedItem.state;
                                if (shouldDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingSamePlaylist || !currentPlaylistItem) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's status is set from the player even when the
                            // cache had no entry for it: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change otherwise.
                            if (playingSamePlaylist && currentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                if (cachedItem.ready) {
                                    if (!shouldCache || !activity.isItemCached(cachedItem.fileName)) {
                                        activity.cacheService.setItemReady(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!shouldCache || !activity.isItemCached(cachedItem.fileName)) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemReady(itemUri, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(modified);
        }


        @Override
        protected void onPostExecute(final Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled pass, or one with nothing modified, does not touch the list.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Asks for storage permission before setting a track as a sound. The request type (1, 2 or 3)
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * was asked for. For example, type 3 goes out as code 3 and, once granted, becomes
     * setAsSound(index, 4).
     */
    private void requestSetAsSound(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRingtoneType, which
                                        // holds the ringtoneType stored at the top of this method.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio109427.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Both permission paths return with the pending values still set, because
                // onRequestPermissionsResult reads pendingTrackIndex and then clears them.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }
        // request types 1, 2, 3 map to sound types 1 (ringtone), 2 (notification), 4 (alarm)
        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Once the sound request has been sent, the pending values are cleared so onActivityResult
        // cannot repeat it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the manager service to load the saved playlist file. maxPlaylistAge limits how old the
     * saved copy may be, and onCreate passes 0 when restoring a track info fetch. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxPlaylistAge) {
        Intent playlistIntent = new Intent(
                "com.fenvanix.mississippiusa.Radio109427.PlaylistManager.action.LOAD", null,
                this,
                Radio109427_PlaylistManager
                        .class);
        playlistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109427_playlist.json");
        playlistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(playlistIntent);
    }


    /**
     * Clears the fetch state first, then posts the dialog work to the handler. The posted work
     * closes the progress dialog 3, fills the info fields, resets the scroll to the top and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text from a track. The title is followed by the non-empty album, artist and
     * year in brackets, joined by commas, and then by the URI for remote items. For example, title
     * "Song", artist "Band", year "1999", remote URI U gives "Song (Band, 1999) U". Without a
     * title the URI alone is used, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                boolean shareUri = item.isRemote();
                if (shareUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. A
     * cancel through back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask passes the entry's fileName as the key.
     */
    private boolean isItemCached(final String audioUri) {
        return cacheService != null
                && (audioUri != null && audioUri.length() > 0)
                && (new File(cacheService.getItemPath(audioUri)).exists());
    }

    /**
     * False for a null URL. Otherwise true whenever the URL differs from lastBadHtml, so with
     * lastBadHtml null every URL counts as new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Takes sound types 1, 2 and 4, not the request types 1 to 3. Any other value throws
     * IllegalArgumentException, so callers must map a request first, as requestSetAsSound does for
     * 3 to 4.
     */
    private String getSoundTypeName(final int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * "REPEAT_MODE" with a synchronous commit. A toast appears only when a non-empty message is
     * given; the menu paths pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessageOn) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessageOn != null && toastMessageOn.length() > 0) {
            showToast(toastMessageOn);
        }
    }

    /**
     * A single Toast is reused and its text replaced, so quick repeated toggles update one toast
     * instead of queueing several.
     */
    private void showToast(final String message) {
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
     * With -1, the text color is taken from the toolbar theme attribute; if that attribute is
     * missing, textColor keeps its current value. secondaryColor becomes the theme accent, falling
     * back to textColor. The play, pause and stop icons, the title and the time are then tinted
     * with textColor.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = accentColor;
            }
        } else {
            textColor = accentColor;
        }

        secondaryColor = textColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }

        trackText = (TextView) findViewById(R.id.time_current);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        playImage = (ImageView) findViewById(R.id.stop);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and for type 1 the device has phone service. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the sound type. Each
     * failed check shows its own toast.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService()
                            || ringtoneType != 1) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,
                                com.fenvanix.mississippiusa.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.fenvanix.mississippiusa.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.fenvanix.mississippiusa.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be different
     * objects, and stores it under "PLAYLIST_MODE", where getShuffleMode reads it first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastMessageOn) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null) {
                tempPlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessageOn != null && toastMessageOn.length() > 0) {
            showToast(toastMessageOn);
        }
    }


    private void setTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        // The empty result is compared by reference, so only that exact instance counts as empty.
        // With a result, the song title is added after two line separators, and a block of
        // listener and bitrate lines is built. Artist, album and year are always cleared, so those
        // sections stay hidden.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            String title = item.title;
            if (downloadResult.getSongTitle().length() > 0) {
                title += newline + newline + downloadResult.getSongTitle();
            }
            trackInfoTitle = title;
            String onlineStatus = getString(downloadResult.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String shoutcastInfo = onlineStatus
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    downloadResult.currentListeners, downloadResult.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, downloadResult.bitrate);
            trackInfoShoutcast = shoutcastInfo;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * The view is looked up lazily and cached in the field; onStop does not reset this one.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    /**
     * statusText is updated even when no title view is found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the track index. Nothing is sent when the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it only sets the title when this view is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Stores a skeleton playlist built from the asset path as the manager's last playlist, then
     * sends the resource array ids so the manager can fill it and save it afterwards. The
     * PLAYLIST_EXPANDED broadcast picks up the result, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio109427_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio109427/radio_playlist_481490_504518_109427";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist tempPlaylist = playlistExpander.build();
        Radio109427_PlaylistManager.setLastPlaylist(tempPlaylist);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio109427_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio109427_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio109427_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio109427_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109427_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
     * the saved "listIndex". If a service is bound, it carries out pending auto-play with the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio109427));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playingSamePlaylist;

            if (autoPlayTrack >= 0) {
                playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns before autoPlayPending is cleared; that
                // flag is already false on this path anyway.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file name, so the shuffle and repeat choices are shared by every screen
     * that uses it.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the local playlist, then the service, and finally
     * SEQUENTIAL. A stored name that matches no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlaylistPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist holds the same tracks as the
     * local one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blinker and forces the time visible, so the time shows steadily while preparing,
     * playing or stopped.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts the blinker; it is called on pause, so the time blinks while paused.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Before API 23 (M) no runtime check exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Keeps the request pending and asks for confirmation. OK opens the system write settings page
     * for this package with request code 50, which onActivityResult handles; Cancel or dismiss
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise it is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }


    /**
     * Makes the incoming playlist take over from the service's playlist without losing the playing
     * track. If the service's playlist equals the local one, only the player state is copied. If
     * it holds different tracks, the method returns without touching the service. Otherwise the
     * active track's index is found again in the new playlist before the service is switched over.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int activeTrackIndex = activePlaylist.getCurrentIndex();
                    // The active index is trusted only if it still points at the service's current
                    // item. If not, the item is looked up in the new playlist first by item, then
                    // by URI. For example, a track at 3 that moved to 5 is found by indexOf and
                    // gives 5.
                    if (activeTrackIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(activeTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem newActiveTrack = audioService.getCurrentItem();
                        if (newActiveTrack != null) {
                            activeTrackIndex = newPlaylist.indexOf(newActiveTrack);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist
                                        .indexOfUri(newActiveTrack.uri);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }

                    // An index that was not found (-1), or that is out of range, leaves the new
                    // playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }
                AudioService.PlayerState activePlayerState = audioService.getState();
                newPlaylist.playerState = activePlayerState;
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is kept in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressPending = true;
            return;
        }
        progressPending = false;
    }


    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * the cached title view is null, and the position updater is scheduled 1000 ms ahead while
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // The pause button shows only while playing this screen's playlist. Play shows in every
        // other case, including while another playlist is playing.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, so setLastPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.action.SAVE",
                null, this, Radio109427_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109427_playlist.json");
        Radio109427_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }


    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back.
     * Nothing is added for an invalid position, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the screen's localized title string.
        return getString(R.string.Radio109427_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed "material" argument.
        return helper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and resumes at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent mediaPlayIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                mediaPlayIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                mediaPlayIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                startService(mediaPlayIntent);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move the local cursor and redraw the rows, so a later play starts from the
            // chosen track.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.fenvanix.mississippiusa.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.fenvanix.mississippiusa.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a
            // toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.fenvanix.mississippiusa.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.fenvanix.mississippiusa.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
            // playlist or mode counts as OFF, so the first tap turns on one-track repeat.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.fenvanix.mississippiusa.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.fenvanix.mississippiusa.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.fenvanix.mississippiusa.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The menu item id is the track index set by onCreateItemContextMenu, and the group id picks
     * the action. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem item1;
        switch (groupId) {
            // Track info stores the item and opens the progress dialog 3; onPrepareDialog then
            // starts the fetch.
            case 6: // track info
                if (playlist != null) {
                    item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                return true;

            // Each sound entry checks its flag. With write settings allowed it goes on to the
            // storage permission step; otherwise it first asks for write settings, keeping the
            // request pending.
            case 1: // ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2: // notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3: // alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // Shares the track's now-playing text as plain text. The app-name message is used only
            // if that text is empty, and a missing item or playlist shows an error instead.
            case 4: // share
                if (canShare) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String message = buildNowPlayingText(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                                accentColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;

            // Downloads the track and starts it when done. A PendingIntent carries the play
            // request, and it holds a nested PendingIntent that reloads the playlist file. Each
            // gets its own code from RequestCodes.next(), so the two PendingIntents are kept
            // apart. The cache service is called directly if bound; otherwise the same request
            // goes by intent.
            case 11: // download and play
                if (playlist != null) {
                    item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio109427_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio109427_PlaylistManager.createLoadIntent(this,
                                "Radio109427_playlist.json");
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheAddIntent = new Intent(
                                    "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheAddIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI",
                                    item1.uri);
                            cacheAddIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                            cacheAddIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(cacheAddIntent);
                        }
                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues the download without auto-play, directly through the cache service or by
            // intent; live streams and non-downloadable items are skipped.
            case 12: // queue download
                if (playlist != null) {
                    item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item1.uri);
                        } else {
                            Intent cacheAddIntent = new Intent(
                                    "com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheAddIntent.putExtra(
                                    "com.fenvanix.mississippiusa.extra.FROM_URI",
                                    item1.uri);
                            cacheAddIntent
                                    .putExtra(
                                            "com.fenvanix.mississippiusa.extra.AUTOPLAY",
                                            false);
                            startService(cacheAddIntent);
                        }
                    }
                }
                return true;

            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15: // play track
                playTrack(trackIndex);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the track that is current in the service's copy of this
            // playlist; any other row is ignored.
            case 16: // pause track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // stop track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the current track of a playing playlist, the player position is reset as well as
            // the cached progress. For any other track only the cached progress is zeroed, and
            // only while the cache service is bound.
            case 18: // reset track position
                if (audioService != null && playlist != null) {
                    boolean updateView = false;
                    boolean playingSamePlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly when the cache service is bound and otherwise
            // through a DELETE intent.
            case 19: // delete cached file
                if (playlist != null) {
                    item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            Intent cacheDeleteIntent = new Intent(
                                    "com.fenvanix.mississippiusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra(
                                    "com.fenvanix.mississippiusa.extra.FROM_URI", item1.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Builds the screen in this order: inflate the controls and wire the buttons, set up the list,
     * restore saved state, read the auto-play extras, and then either ask the manager for the
     * playlist or build it straight from resources. Volume keys, ads, rotation and theme colors
     * come last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio109427_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean processedAutoPlay = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            Parcelable state = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-progress track info fetch marks this as a restore, which makes the
            // playlist load below use a max age of 0.
            processedAutoPlay = state != null;
            pendingTrackInfoItem = (AudioItem) state;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch, not after recreation and not when opened
        // from the notification.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the manager is idle, an expandable playlist is loaded asynchronously and the
        // refresh action is enabled. Otherwise the playlist is built synchronously from the
        // resource arrays and shown at once.
        if (!Radio109427_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean playlistExists = Playlist.isExpandable(this,
                    R.array.Radio109427_track_types,
                    R.array.Radio109427_track_files);
            playlistExpandable = playlistExists;
            if (playlistExpandable) {
                refreshNeeded = true;
                // one day, unless restoring track info
                long maxAge = !showingTrackInfo && !processedAutoPlay ? 86400000L
                        : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio109427/radio_playlist_481490_504518_109427";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Radio109427_track_files, R.array.Radio109427_track_titles,
                        R.array.Radio109427_track_descriptions, R.array.Radio109427_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is still busy, only the expandability flags are set, and only on a
            // fresh launch; a restore keeps the saved ones. Progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                boolean playlistExists = Playlist.isExpandable(this,
                        R.array.Radio109427_track_types,
                        R.array.Radio109427_track_files);
                refreshNeeded = playlistExists;
                playlistExpandable = playlistExists;
            }
            if (Radio109427_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch task and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling does nothing when no fetch task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * The share item is shown as an action with its icon, or removed when sharing is off. The
     * refresh item is kept and remembered only when refreshNeeded, and a pending progress request
     * is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(2);
                shareAction.setShowAsAction(2);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }


    /**
     * Cancels any running fetch, interrupting it, and drops the pending item and the service
     * reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds share text from the service's now-playing text, skipping the no_track text,
            // and adds the URI for remote items. Without a service track it falls back to the
            // playlist's current item, and then to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item1);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            // Refresh saves the scroll position first and then rebuilds the playlist from
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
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
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }


    /**
     * Dialog 2: each section (artist, album, year, stream info, description) is shown with its
     * text when non-empty and hidden otherwise. Dialog 3: the fetch that matches the item type is
     * started. A live stream uses ShoutcastInfoTask when its URL is new, an asset uses
     * AssetInfoTask, and anything else uses ShoutcastTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; an immediate scrollTo could be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // getting track info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNewBadHtml = isNewBadHtml(item.uri);

                        // A live stream whose URL equals lastBadHtml skips the download and shows
                        // the dialog with an empty result.
                        if (isNewBadHtml) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.DownloadCallback listener = new Radio109427StatusPageCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new Radio109427TagsCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String albumName = item.uri;
                                // A non-empty playlist folder is put before the asset name; for
                                // example folder "f" and URI "a.mp3" open "f/a.mp3".
                                String modifier = playlist != null ? playlist.folder : null;
                                if (modifier != null && !"".equals(modifier)) {
                                    albumName = modifier + "/" + albumName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(albumName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio109427TitleOnlyTrackInfo(this, item));
                                }
                            }
                        } else {
                            ShoutcastTask task = new ShoutcastTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after it was cleared, the progress dialog
                    // is removed on the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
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
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and sets the pending track if
     * permission was granted. Pending values are cleared whatever the outcome, so a denial drops
     * the request.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded status triggers a new expansion and a saved status
        // reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Keys mirror those read in onCreate. The track info scroll position is read from the live
     * view only while the dialog is showing, so otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Refreshes the player type, starts binding with a START intent unless bound or binding, and
     * registers the three receivers. Each null check registers a receiver only once until onStop
     * clears it, and the UI is updated last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds, and unregisters every receiver. The cached title and seek bar views are
     * dropped, so the next start looks them up again and refreshes the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio109427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the accent is always
        // passed to applyThemeColor, where -1 means derive it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
