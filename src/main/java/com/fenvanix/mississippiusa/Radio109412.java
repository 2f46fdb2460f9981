/*
 * Shows one radio playlist in a RecyclerView with play, pause, stop, previous and next controls,
 * and keeps it in step with a bound AudioService and AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded and expanded by Radio109412_PlaylistManager. The
 * manager replies through local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist, an adapter update and a hand-off to the service. onStart binds the service and
 * registers three receivers; onStop unbinds, unregisters and saves. AudioServiceReceiver mirrors
 * player state, position and now-playing text into the controls, while long-press actions set
 * sounds through a permission chain, share, download, reset or show track info in managed dialogs.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio109412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and it is compared with the no_track string to decide whether a stop or a new now-playing
     * text blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels and drops it, and its Boolean result
     * tells onPostExecute whether the list must be redrawn.
     */
    private CacheSyncTask infoTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * reads them, and they go through the saved-instance Bundle so the dialog can be rebuilt after
     * recreation. trackInfoScrollY is the description scroll offset captured in
     * onSaveInstanceState and restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item and background task of a track info lookup running behind the progress dialog (id 3). A
     * non-null pendingItem is saved as "GettingTrackInfo", and finding it again in onCreate marks
     * the restart as a rotation, which changes the playlist load age.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri that isNewHtml compares against: a live stream whose uri equals it skips the network
     * lookup and opens the dialog with an empty result. It is volatile and is saved and restored
     * under the key "LastBad7Html", so both keys must stay identical.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it gates the refresh
     * menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification. Whichever of
     * updateAdapter or onServiceConnected first has both a playlist and a service consumes it and
     * may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is known; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content; both dialog buttons and cancel reset
     * it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader pendingProgressTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate; the share actions use it for their
     * fallback text.
     */
    int appId = -1;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and list position of a sound request that waits
     * on a dialog, the write-settings screen or a permission result; -1 means none. Every dismiss,
     * cancel and result path resets both fields together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int currentTextColor = -536870913;
    private int defaultTextColor = -536870913;
    /**
     * serviceBinding marks a bind that has already been requested, so onStart does not bind a
     * second time before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which sound and share entries the context menu offers; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on every blinkTimer tick so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is cleared once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService through the ServiceBinder's serviceRef. On connect it refreshes
     * the controls and reconciles the activity's playlist with the service's; on disconnect it
     * only clears serviceBound, so audioService keeps its last reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio109412.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio109412.this.serviceBound = true;
            Radio109412.this.updatePlaybackUi();
            // A paused service that holds this playlist restarts the blinking time display here,
            // because the Paused broadcast that normally starts it may have arrived while no
            // receiver was registered.
            if (Radio109412.this.audioService != null && Radio109412.this.isPlaybackActive()) {
                AudioService.PlayerState state = Radio109412.this.audioService.getState();
                if (state == AudioService.PlayerState.Paused && Radio109412.this.blinkTimer != null) {
                    Radio109412.this.blinkTimer.start();
                }
            }
            // If the service has no playlist, it adopts this one without auto-play. If it already
            // holds the same playlist, the activity adopts the service's instance instead, so the
            // adapter shows the service's current index and state. A different playlist in the
            // service is left untouched.
            if (Radio109412.this.playlist != null && Radio109412.this.audioService != null) {
                Playlist playlist = Radio109412.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio109412.this.audioService.setPlaylist(Radio109412.this.playlist);
                    Radio109412.this.audioService.playerType = 3;
                    Radio109412.this.audioService.setAutoPlay(false);
                } else if (Radio109412.this.playlist.isSameAs(playlist)) {
                    Radio109412.this.playlist = playlist;
                    Radio109412.this.audioService.playerType = 3;
                    Radio109412.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio109412.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A requested track index takes precedence over the default start from track 0.
                // Both flags are cleared once used, so a later reconnect does not start playback
                // again.
                // As in updateAdapter, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean isCurrentPlaylist = Radio109412.this.playlist.isSameAs(Radio109412.this.audioService.getPlaylist());
                boolean canAutoPlay = Radio109412.this.audioService.isStopped() || Radio109412.this.audioService.isPaused() && !isCurrentPlaylist;
                if (Radio109412.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio109412.this.playTrack(Radio109412.this.autoPlayTrack);
                    }
                    Radio109412.this.autoPlayTrack = -1;
                    Radio109412.this.autoPlayPending = false;
                } else if (Radio109412.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio109412.this.playTrack(0);
                    }
                    Radio109412.this.autoPlayPending = false;
                }
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            Radio109412.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService. On connect it first selects the shared "audio_cache.dat"
     * cache and then merges this activity's own cache file into it; the order matters because the
     * merge targets the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio109412.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio109412.this.audioCacheBound = true;
            Radio109412.this.audioCacheService.selectCache("audio_cache.dat");
            Radio109412.this.audioCacheService.loadAndMerge("Radio109412_cache.dat");
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            Radio109412.this.audioCacheBound = false;
            Radio109412.this.pendingProgressTask = null;
        }
    };
    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless
     * isPlaybackActive, so a different playlist playing in the service never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio109412.this.isPlaybackActive()) {
                if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                    intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlayerState name; a missing or unknown value
                    // makes valueOf throw.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // A new track is starting: show its now-playing text, switch to the pause
                        // button, stop blinking with the time forced visible, and reset the seek
                        // bar and time to 0:00.
                        case Preparing:
                            if (Radio109412.this.audioService != null) {
                                Radio109412.this.setTrackTitle(Radio109412.this.audioService.getNowPlayingText());
                            }
                            Radio109412.this.updatePlayPauseButtons(true);
                            if (Radio109412.this.blinkTimer != null && Radio109412.this.currentTimeView != null) {
                                Radio109412.this.blinkTimer.stop();
                                Radio109412.this.currentTimeView.setVisibility(0);
                            }
                            if (Radio109412.this.seekBar != null) {
                                Radio109412.this.seekBar.setProgress(0);
                            }
                            Radio109412.this.setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again because onStop clears the field. The
                        // title is blanked unless it already reads no_track, so after a stop the
                        // screen shows either no_track or an empty line.
                        case Stopped:
                            if (Radio109412.this.seekBar == null) {
                                Radio109412.this.seekBar = (SeekBar) Radio109412.this.findViewById(R.id.seekbar);
                            }
                            if (Radio109412.this.seekBar != null) {
                                Radio109412.this.seekBar.setProgress(0);
                            }
                            Radio109412.this.setCurrentTimeText("0:00");
                            Radio109412.this.updatePlayPauseButtons(false);
                            if (Radio109412.this.blinkTimer != null && Radio109412.this.currentTimeView != null) {
                                Radio109412.this.blinkTimer.stop();
                                Radio109412.this.currentTimeView.setVisibility(0);
                            }
                            if (Radio109412.this.statusText != null && !Radio109412.this.statusText.equals(Radio109412.this.getString(R.string.no_track))) {
                                Radio109412.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi starts the one-second progress polling. Blinking stops
                        // and the time view is forced visible, because a blink tick may have left
                        // it hidden.
                        case Playing:
                            Radio109412.this.updatePlaybackUi();
                            Radio109412.this.updatePlayPauseButtons(true);
                            if (Radio109412.this.blinkTimer != null && Radio109412.this.currentTimeView != null) {
                                Radio109412.this.blinkTimer.stop();
                                Radio109412.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        // Only the paused state starts blinkTimer; the other states stop it, so
                        // the time blinks exactly while paused.
                        case Paused:
                            Radio109412.this.updatePlayPauseButtons(false);
                            if (Radio109412.this.blinkTimer != null) {
                                Radio109412.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row so the adapter can show the new state of the playing item.
                    RecyclerView.Adapter adapter = Radio109412.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio109412.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                        Radio109412.this.seekBar.setProgress(pos);
                        Radio109412.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                        Radio109412.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio109412.this.getString(R.string.no_track);
                    } else if (Radio109412.this.audioService != null && Radio109412.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio109412.this.statusText != null && !Radio109412.this.statusText.equals(Radio109412.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio109412.this.setTrackTitle(text);
                } else if (!"com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Radio109412.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles replies from Radio109412_PlaylistManager. LOADED and EXPANDED take the manager's
     * current playlist, apply repeat OFF and the saved shuffle mode, and hand it to the service.
     * NOT_LOADED starts an expansion instead, so a failed load falls back to rebuilding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the service's playlist is compared
                // with the old one. The service gets the new list only if it had none or was on
                // this activity's list.
                boolean setPlaylist = Radio109412.this.audioService != null && (Radio109412.this.audioService.getPlaylist() == null || Radio109412.this.audioService.getPlaylist().isSameAs(Radio109412.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio109412.this.getPlaylistMode();
                Playlist newPlaylist = Radio109412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio109412.this.playlist = newPlaylist;
                    Radio109412.this.playlist.repeatMode = repeatMode;
                    Radio109412.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService carries over the service's current track,
                    // updateAdapter redraws and may auto-play, and the new list is written back to
                    // the playlist file.
                    Radio109412.this.syncPlaylistWithService(Radio109412.this.playlist);
                    Radio109412.this.updateAdapter();
                    Radio109412.this.savePlaylistToFile();
                    if (setPlaylist) {
                        Radio109412.this.audioService.setPlaylist(Radio109412.this.playlist);
                        Radio109412.this.audioService.playerType = 3;
                    }
                    Radio109412.this.updatePlaybackUi();
                    if (Radio109412.this.audioService != null && Radio109412.this.isPlaybackActive()) {
                        AudioService.PlayerState state = Radio109412.this.audioService.getState();
                        if (state == AudioService.PlayerState.Paused && Radio109412.this.blinkTimer != null) {
                            Radio109412.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio109412.this.expandPlaylist();
            } else if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED case but does not save, because expandPlaylist already asks
                // the manager to save after expanding. It always hides the refresh progress, even
                // when no playlist came back.
                boolean setExpandedPlaylist = Radio109412.this.audioService != null && (Radio109412.this.audioService.getPlaylist() == null || Radio109412.this.audioService.getPlaylist().isSameAs(Radio109412.this.playlist));
                Playlist.RepeatMode expandedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode expandedShuffleMode = Radio109412.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio109412_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio109412.this.playlist = expandedPlaylist;
                    Radio109412.this.playlist.repeatMode = expandedRepeatMode;
                    Radio109412.this.playlist.shuffleMode = expandedShuffleMode;
                    Radio109412.this.syncPlaylistWithService(Radio109412.this.playlist);
                    Radio109412.this.updateAdapter();
                    if (setExpandedPlaylist) {
                        Radio109412.this.audioService.setPlaylist(Radio109412.this.playlist);
                        Radio109412.this.audioService.playerType = 3;
                    }
                }
                Radio109412.this.hideRefreshProgress();
            } else if (!"com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio109412.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    /**
     * Walks the playlist off the main thread and reconciles each item's cache record with the
     * files on disk, the network and the player, returning whether anything changed. It reads the
     * activity's playlist and services directly and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio109412 activity;
        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Cached files count as usable only on Wi-Fi, and queued downloads are resumed
                // only while a network connection exists.
                boolean allowCacheContents = NetworkState.isWifi();
                boolean allowQueueContents = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no item of this list counts as current.
                    boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                // A ready entry loses readiness when not on Wi-Fi or when its file
                                // is gone. A downloaded entry that is not yet ready becomes ready
                                // if its file is usable; otherwise it is reset to NONE.
                                if (cacheItem.ready) {
                                    if (!(allowCacheContents && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemReady(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheContents && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemReady(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items that are downloadable and not live streams are
                                // queued again while connected. An entry still marked PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (allowQueueContents && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!activePlaylist || !itemIsCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player. If the player is neither playing nor paused, the item is
                            // left as it is and the loop moves on.
                            if (activePlaylist && itemIsCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(key, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the readiness rules run; player-driven states
                    // such as PLAYING or QUEUED are not touched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if (cacheItem.ready) {
                                    if (allowCacheContents && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemReady(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheContents && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemReady(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the walk changed something and the task was not cancelled in
         * the meantime.
         */
        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Polls the service once a second while it is playing. Position -1 shows 0:00 and is still
     * handed to the seek bar. The runnable reposts itself only while isPlaying, so polling ends at
     * pause or stop until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Radio109412.this.audioService != null) {
                if (Radio109412.this.seekBar != null) {
                    int pos = Radio109412.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio109412.this.seekBar.setProgress(pos);
                        Radio109412.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio109412.this.seekBar.setProgress(pos);
                        Radio109412.this.setCurrentTimeText("0:00");
                    }
                    if (Radio109412.this.audioService.isPlaying()) {
                        Radio109412.this.seekBar.postDelayed(this, 1000L);
                        return;
                    }
                    return;
                }
                int position = Radio109412.this.audioService.getPosition();
                if (position != -1) {
                    Radio109412.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio109412.this.setCurrentTimeText("0:00");
                }
                if (Radio109412.this.audioService.isPlaying()) {
                    Radio109412.this.currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Each tick flips the time view between visible and invisible; the Paused broadcast starts it,
     * and the other states stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (Radio109412.this.currentTimeView != null) {
                Radio109412.this.currentTimeView.setVisibility(Radio109412.this.timeBlinkVisible ? 0 : 4);
                Radio109412.this.timeBlinkVisible = !Radio109412.this.timeBlinkVisible;
            }
        }
    });

    /**
     * True unless a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE); a missing
     * manager counts as having phone service. It decides whether the ringtone entry is offered and
     * whether setting a ringtone is allowed.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Stores the request, then asks the user to grant write-settings access. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult resumes.
     * Cancel, any other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio109412.this.pendingPermissionRequest = -1;
                        Radio109412.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        Radio109412.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio109412.this.pendingPermissionRequest = -1;
                        Radio109412.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public final void onCancel(DialogInterface dialog) {
                Radio109412.this.pendingPermissionRequest = -1;
                Radio109412.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of the sound chain, which needs WRITE_EXTERNAL_STORAGE. If that is missing, it
     * shows a rationale dialog when Android suggests one, or else requests the permission
     * directly. The action number is the request code, so onRequestPermissionsResult can resume.
     * With permission granted, it maps actions 1, 2 and 3 to sound types 1, 2 and 4 and clears the
     * pending request.
     */
    private void checkPermissionAndSetSound(int action, int trackIndex) {
        this.pendingPermissionRequest = action;
        this.pendingTrackIndex = trackIndex;
        int writeExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writeExternalStorage != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio109412.this.pendingPermissionRequest = -1;
                                Radio109412.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The request code is the pending action read at tap time; it is
                                // not captured when the dialog opens.
                                ActivityCompat.requestPermissions(Radio109412.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio109412.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio109412.this.pendingPermissionRequest = -1;
                                Radio109412.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        Radio109412.this.pendingPermissionRequest = -1;
                        Radio109412.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
                return;
            }
        }
        // Example: the alarm entry on row 5 arrives as action 3 and becomes setItemAsRingtone(5,
        // 4), the type that getRingtoneTypeName names alarm_sound.
        switch (action) {
            case 1:
                setItemAsRingtone(trackIndex, 1);
                break;
            case 2:
                setItemAsRingtone(trackIndex, 2);
                break;
            case 3:
                setItemAsRingtone(trackIndex, 4);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file and passes ageMillis as its
     * MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFromFile(long ageMillis) {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.LOAD", null, this, Radio109412_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109412_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.SAVE", null, this, Radio109412_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109412_playlist.json");
        Radio109412_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander settings, publishes it to the manager, and asks the
     * manager to expand it from the four track resource arrays and save the result. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress stays shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109412_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109412/radio_playlist_481490_504518_109412";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Radio109412_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109412_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109412_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109412_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109412_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109412_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row that savePlaylistPosition stored. Auto-play needs both a playlist and a service;
     * without the service the flags stay set for onServiceConnected.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio109412);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter existingAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (existingAdapter != null) {
                existingAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPos);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist, so a
                // paused session of this list is not restarted from a different track.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named shared file for the shuffle and repeat modes. It is separate from the activity's own
     * getPreferences store, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as "listIndex" for updateAdapter, using 0 when no row is
     * fully visible, together with the player state and current track, and writes them with a
     * synchronous commit.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        int index = this.playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", index);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view if the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Formats an item for sharing: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the uri for remote items. Example: title Song, artist
     * Ann, year 1999 and remote uri u give "Song (Ann, 1999) u". Without a title only the uri is
     * used, and the result is always wrapped in listening_to.
     */
    private String buildListeningToText(AudioItem item) {
        boolean hasAlbum;
        boolean hasExtra;
        String text = "";
        if (item != null) {
            String term = item.title;
            if (term != null && term.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (genre != null && genre.length() > 0) {
                    hasExtra = true;
                } else {
                    hasExtra = false;
                }
                if (hasArtist || hasAlbum || hasExtra) {
                    term = term + " (";
                    if (hasArtist) {
                        term = term + artist;
                        if (hasAlbum) {
                            term = term + ", " + album;
                        }
                        if (hasExtra) {
                            term = term + ", " + genre;
                        }
                    } else if (hasAlbum) {
                        term = term + album;
                        if (hasExtra) {
                            term = term + ", " + genre;
                        }
                    } else if (hasExtra) {
                        term = term + genre;
                    }
                    term = term + ")";
                }
                if (item.isRemote()) {
                    if (term.length() > 0) {
                        term = term + " ";
                    }
                    term = term + item.uri;
                }
                text = term;
            } else {
                String sourceUrl = item.uri;
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Ends a lookup. It clears the pending item and task, then on the main thread removes the
     * progress dialog (3), fills the info fields and shows dialog 2. A non-empty result places the
     * song title under the item title after a blank line and builds a status block from the online
     * flag, listener counts and bitrate. Artist, album and year are always blanked, so
     * onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    String properties;
                    Radio109412.this.removeDialog(3);
                    // DownloadResult.empty() is compared by reference, so only that exact instance
                    // counts as having no result.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Radio109412.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Radio109412.this.trackInfoTitle = item.title;
                        }
                        properties = Radio109412.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Radio109412.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator
                                + Radio109412.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator
                                + Radio109412.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator
                                + Radio109412.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Radio109412.this.trackInfoTitle = item.title;
                        properties = "";
                    }
                    Radio109412.this.trackInfoArtist = "";
                    Radio109412.this.trackInfoAlbum = "";
                    Radio109412.this.trackInfoYear = "";
                    Radio109412.this.trackInfoShoutcast = properties;
                    Radio109412.this.trackInfoDescription = item.description;
                    Radio109412.this.trackInfoScrollY = 0;
                    Radio109412.this.showingTrackInfo = true;
                    Radio109412.this.showDialog(2);
                    Radio109412.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null or for the uri stored in lastBadHtml; onPrepareDialog uses it to decide
     * whether to start a stream lookup.
     */
    private boolean isNewHtml(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * Needs the bound cache service to resolve the path. A missing service, an empty name or an
     * absent file all count as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Keeps the service's current track when a reloaded playlist replaces the one it is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist equals this.playlist, only the player state is copied.
        // Otherwise it must be the same list as newPlaylist, or nothing changes. Example: the
        // service plays X at index 4 of an older copy, and the reloaded list holds X at index 6.
        // indexOf, or indexOfUri as a fallback, finds 6, so the new list takes index 6 and the
        // service's state before the service switches to it. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * A textColor of -1 means the color is taken from the toolbar theme's text color; any other
     * value is used as given. defaultTextColor then becomes the theme's accent color when a
     * toolbar theme exists. The chosen color tints the play, pause and stop icons and colors the
     * title and time text.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context titleColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(titleColor);
                this.currentTextColor = textColor;
            }
        } else {
            this.currentTextColor = textColor;
        }
        this.defaultTextColor = this.currentTextColor;
        int toolbarTheme2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            Context titleColor2 = ThemeUtils.getThemedContext(this, toolbarTheme2);
            this.defaultTextColor = ThemeUtils.getAccentColor(titleColor2, this.currentTextColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.currentTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.currentTextColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which: -1 is OK (BUTTON_POSITIVE) and
     * -2 is Cancel (BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order, and each failure shows its own long toast: external storage must be
     * mounted, a playlist must exist, the index must yield an item, the item must not be a live
     * stream, and type 1 (ringtone) needs phone service. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (!"mounted".equals(sdState)) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasPhoneService() || ringtoneType != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                        return;
                    }
                    Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    wifiToast.show();
                    return;
                }
                Toast liveStreamToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG);
                liveStreamToast.show();
                return;
            }
            Toast noItemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            noItemToast.show();
            return;
        }
        Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        noPlaylistToast.show();
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification_sound and 4 to alarm_sound; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * True when a service is bound and its playlist is the same as this activity's by isSameAs;
     * broadcasts, the pause button and previous and next all depend on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A saved PLAYLIST_MODE preference wins. Without one, the mode comes from the activity's
     * playlist, then from the service, and finally defaults to SEQUENTIAL. An unknown saved name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist and persists it as REPEAT_MODE; a
     * null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String trackChangeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (trackChangeText != null && trackChangeText.length() > 0) {
            showToast(trackChangeText);
        }
    }

    /**
     * Unlike repeat, shuffle is set directly on the service's playlist object rather than through
     * a service call. It is persisted as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String trackChangeText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (trackChangeText != null && trackChangeText.length() > 0) {
            showToast(trackChangeText);
        }
    }

    /**
     * Pause is shown, and play hidden, only when the service is playing from this activity's
     * playlist; otherwise play is shown. The buttons are looked up again if they were not found
     * earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? 0 : 8);
        }
    }

    /**
     * Records the text in statusText before the view exists, so a title set early is still saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is reloaded only when
     * trackTitleView is null, which playTrack and onStop arrange, and position polling starts when
     * the service is playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter has an item at that
     * index and a service is bound. The play intent carries TRACK_INDEX, and if the service is not
     * bound yet it is bound with the same intent so the UI connects when it arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi reload the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the long-press menu with the row position as item id and the action as group id.
     * Group 6 is track info (only when the item exists), 1 ringtone (also needs phone service), 2
     * notification, 3 alarm and 4 share, each behind its enabled flag. Invalid positions leave the
     * menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returning from the write-settings screen (request 50) resumes the storage-permission step if
     * access is now granted and a request is pending; otherwise the pending request is dropped.
     */
    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons and the shuffle and repeat indicators.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Resumes from the playlist's current index, or from 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            // While the service plays this list, previous is delegated to it. Otherwise only the
            // local cursor moves and the list redraws, so the next play starts there.
            if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Works like previous: delegated to the service when it plays this list, otherwise a
            // manual advance of the local cursor.
            if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter nextAdapter = this.recyclerView.getAdapter();
                    if (nextAdapter != null) {
                        nextAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
            // SEQUENTIAL.
            if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, shuffleOnText);
                } else {
                    Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(sequentialMode, shuffleOffText);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Recognised groups return true
     * even when their guard fails, while unknown groups and id -1 go to the superclass.
     */
    @Override // android.app.Activity
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Below API 23, or with write-settings access granted, this goes straight
                        // to the storage-permission step; otherwise the settings prompt comes
                        // first and onActivityResult resumes.
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            checkPermissionAndSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            checkPermissionAndSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            checkPermissionAndSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                // Shares the row's text from buildListeningToText through an ACTION_SEND chooser;
                // a missing playlist or item only shows a toast.
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(position);
                            if (currentItem != null) {
                                String listeningToText = buildListeningToText(currentItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // lookup for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live item and plays it afterwards. It builds a PendingIntent for
                // the AudioService play action with the track index, playlist id, manager prefix
                // and title, and nests a second PendingIntent that reloads the playlist file. It
                // uses the bound cache service if there is one, otherwise it starts
                // AudioCacheService with a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist itemPlaylist = this.playlist;
                            String songTitle = downloadItem.title;
                            Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109412_PlaylistManager.getNamePrefix());
                            if (songTitle != null && !songTitle.isEmpty()) {
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", songTitle);
                            }
                            Intent managerIntent = Radio109412_PlaylistManager.createLoadIntent(this, "Radio109412_playlist.json");
                            // Separate request codes keep the two PendingIntents distinct, since
                            // PendingIntent matching ignores extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playAfterDownloadIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri, false, true, playAfterDownloadIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem queueItem = this.playlist.getItem(position);
                        if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(queueItem.uri);
                            } else {
                                Intent queueIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", queueItem.uri);
                                queueIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem dequeueItem = this.playlist.getItem(position);
                        if (dequeueItem != null) {
                            this.audioCacheService.cancelDownload(dequeueItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause, and stop below, act only on the row that the service is currently playing
                // from this list.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets progress to 0. For the current row of the playing list it also rewinds
                // the player; any other row only has its cached progress cleared, which needs the
                // cache service. The list redraws only if a reset happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or else through a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deletedItem = this.playlist.getItem(position);
                        if (deletedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(deletedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", deletedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio109412_activity_title);
        // With the inflated id set to -1 (View.NO_ID), the inflated controls keep the id from
        // their own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(8);
            }
        }
        this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        // A saved pending lookup marks this restart as a rotation, which changes the load age
        // below.
        boolean isRotating = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isRotating = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean inPlayMode = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            inPlayMode = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets autoPlayPending, while a launch from the
        // notification or a recreation does not.
        this.autoPlayPending = savedInstanceState == null && !inPlayMode;
        // When the manager is idle, expandable resources load the saved playlist with a 24-hour
        // limit (86400000 ms) on a normal start, and 0 while the info dialog is up or a lookup was
        // pending. Plain resources build the playlist directly. When the manager is busy, its
        // broadcast will deliver the playlist, so only the refresh state is set up here.
        if (!Radio109412_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio109412_track_types, R.array.Radio109412_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = (!this.showingTrackInfo && !isRotating) ? 86400000L : 0L;
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109412/radio_playlist_481490_504518_109412";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio109412_track_files, R.array.Radio109412_track_titles, R.array.Radio109412_track_descriptions, R.array.Radio109412_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                this.playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio109412_track_types, R.array.Radio109412_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            boolean expanding = Radio109412_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust stream 3, AudioManager.STREAM_MUSIC, while this screen is shown.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Keeps the share item as an always-shown action or removes it, and keeps refresh only when
     * needRefreshAction is set. It shows the deferred refresh progress once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 is the track info view, whose buttons and cancel clear showingTrackInfo; dialog 3
     * is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio109412.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog) {
                        Radio109412.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialog2) {
                        // Only when a lookup is running does cancelling stop it, clear the pending
                        // state and remove the dialog, so it is rebuilt on the next showDialog.
                        if (Radio109412.this.pendingTask != null) {
                            Radio109412.this.pendingTask.cancel(true);
                            Radio109412.this.pendingTask = null;
                            Radio109412.this.pendingItem = null;
                            Radio109412.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false, so after changing the mode they still reach the
     * superclass; the repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(offMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode singleMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(singleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequentialMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // Prefers the service's now-playing text, skipping no_track, plus the remote uri.
            // Without a playing track it uses the local current item, and if everything is empty
            // it falls back to the app name, always wrapped in listening_to.
            case R.id.share:
                String listeningItem = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String term = this.audioService.getNowPlayingText();
                    if (term != null && term.length() > 0 && !term.equals(getString(R.string.no_track))) {
                        listeningItem = getString(R.string.listening_to, new Object[]{term});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningItem.length() > 0) {
                            listeningItem = listeningItem + " ";
                        }
                        listeningItem = listeningItem + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningItem = buildListeningToText(this.playlist.getCurrentItem());
                }
                if (listeningItem.length() == 0) {
                    listeningItem = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningItem);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the actions from checkPermissionAndSetSound. A grant (result 0,
     * PERMISSION_GRANTED) sets the sound for pendingTrackIndex as type 1, 2 or 4. The pending
     * state is cleared on every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override // android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set. Each section below shows
                // its heading, divider and text when its text is non-empty and hides all three
                // (GONE) otherwise.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(0);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    scrollView.scrollTo(0, Radio109412.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(8);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(8);
                    return;
                }
                return;
            // Chooses the lookup for pendingItem. Live streams use ShoutcastInfoTask unless their
            // uri matches lastBadHtml. Assets are read through an AssetFileDescriptor, and any
            // other item uses ShoutcastTask.
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask.DownloadCallback infoTaskListener = new TrackDownloadCallback(this, item);
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoTaskListener);
                            this.pendingTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoCallback fileInfoListener = new Radio109412TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        this.pendingTask = assetInfoTask;
                        try {
                            String src = item.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                src = playlistFolder + "/" + src;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(src);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned and the
                            // dialog runnable is posted for the item.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoDialogRunnable(this, item));
                                return;
                            }
                            return;
                        }
                    }
                    ShoutcastTask shoutcastTask = new ShoutcastTask(fileInfoListener);
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, the posted runnable cancels any task and removes the
                // progress dialog, so it does not stay on screen.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            if (Radio109412.this.pendingTask != null) {
                                Radio109412.this.pendingTask.cancel(true);
                            }
                            Radio109412.this.removeDialog(3);
                            Radio109412.this.pendingTask = null;
                        }
                    });
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.retainedForConfigChange = false;
    }

    @Override // android.app.Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is taken from the live dialog only
     * while it is shown; otherwise the last stored value is kept.
     */
    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless a bind is bound or pending, registers each receiver that onStop
     * cleared, then refreshes the controls from whatever service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.playbackConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and unregisters, and clears cached views that the
     * lazy lookups will find again. It also hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio109412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, it expands again if the manager last expanded, or
     * reloads with the 24-hour limit if it last saved.
     */
    @Override // android.app.Activity
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109412_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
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
     * A swatch color of -1 leaves the control bar background unchanged; the body color is handed
     * to applyToolbarColors, where -1 means the toolbar theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
