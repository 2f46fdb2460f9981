/*
 * Runs one radio playlist screen: it shows the playlist in a RecyclerView, drives AudioService
 * through start intents and a bound reference, and reacts to local broadcasts from the player and
 * from Radio109402_PlaylistManager. In onCreate the playlist is either built at once from resource
 * arrays or requested from the manager service, whose PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
 * PLAYLIST_EXPANDED broadcast later swaps in the result and passes it to AudioService. onStart
 * binds the player and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so those two calls must stay paired. Per-track context menu items set
 * ringtones through a permission round trip, share tracks, fetch track info into dialogs and queue
 * cache work.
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

public class Radio109402 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Name of the SharedPreferences file read by getPreferences2, which holds PLAYLIST_MODE and
     * REPEAT_MODE; list position and player state go to the activity's own getPreferences file
     * instead, so the two sets of settings stay in separate files.
     */
    private static final String optionsId = "com.fenvanix.mississippiusa.AudioActivity";

    //*** Fields used to save/restore state ***
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for pendingAudioItem; finding it on restore makes onCreate ask the manager for
     * the saved playlist with a maximum age of 0 rather than 24 hours.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle key for refreshInProgress, which is true when an expansion started before the refresh
     * menu item existed, so onCreateOptionsMenu must start the animation after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle keys for the text shown in the track info dialog, so a recreated activity can refill
     * the dialog in onPrepareDialog without fetching again.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for statusText; onCreate writes the restored value straight back into the title
     * view.
     */
    private static final String STATUS_TEXT  = "StatusText";

    //*** Dialogs ***
    private static final int  TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills or starts work for it every time it is shown.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    //*** Context menu groups ***
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu group ids; each menu item's item id carries the track index, so
     * onContextItemSelected learns the action from the group and the row from the id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_HEADER = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_BACKGROUND_CACHE = 12;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_QUEUE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_OVER = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    //*** Instance data ***
    private Playlist playlist;
    /**
     * Toolbar swatch background kept from onToolbarSwatchReady and painted onto the music
     * controls.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing; it is
     * saved in the bundle and compared with the no_track string in the Stopped and now-playing
     * handling.
     */
    private String statusText;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * ARGB color for the play, pause and stop icons and the two text views; applyThemeColor
     * replaces it with the toolbar text color or the swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Accent color worked out from the toolbar theme in applyThemeColor; the shown code applies
     * themeColor to the views, not this value.
     */
    private int derivedThemeColor = 0xDFFFFFFF;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    //*** Audio service ***
    private boolean serviceBound = false;
    /**
     * True from the bind request until onStop; together with serviceBound it stops onStart from
     * calling bindService a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Player service reference taken from the binder in onServiceConnected; it stays null until
     * then and is cleared in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Receiver for player broadcasts; non-null exactly while it is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver receiver;

    //*** Audio cache service ***
    private boolean cacheBound;
    /**
     * Cache service reference set by cacheConnection; code that can run without it falls back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheHolder;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    //*** Permissions and rights ***
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Permission request codes that also act as the ringtone kind passed through
     * setRingtoneWithPermission; onRequestPermissionsResult and the direct path turn them back
     * into RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Flags that decide which context menu items are added and whether their handlers act; with
     * ringtone, notification and alarm false, those three items are not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Share items are offered in the context menu, and the toolbar share action is pinned, while
     * these stay true.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone change.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ringtone request kept across the asynchronous permission and settings round trips; -1 in
     * either field means nothing is pending, and every exit path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    //*** Blinking timer ***
    private boolean blinkVisible = false;
    /**
     * Toggles the time view on each tick to flash the position while paused; handlers that start
     * playback or stop stop it and make the view visible again, so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily, so ticks before the first time update do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //*** Dialog control ***
    boolean showingTrackInfo;
    /**
     * Layout of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView, saved across recreation and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; the GROUP_HEADER handler sets it before showing the
     * progress dialog, onPrepareDialog starts the task for it, and showTrackInfo, a cancel or an
     * asset error clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, kept so a progress dialog cancel or onDestroy can cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared by isNewHtml with a stream uri and carried through the instance state bundle;
     * volatile because it may be read off the main thread.
     */
    volatile String lastBadHtml;


    //*** Handling playlist manager ***

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's result broadcasts; every action string it tests is registered in
         * onStart, so the receiver only runs between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //*** Save relevant settings for the current playlist ***
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded lists get repeat OFF and the shuffle order from getPlaylistOrder,
                // overriding whatever modes the saved file carried.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager returns the playlist through a static slot rather than in the
                // broadcast intent; a null result leaves the current playlist and view untouched.
                Playlist loadedPlaylist = Radio109402_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh, so the current index copied from the service
                    // is already set when the adapter draws the rows.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // refreshPlaybackUi does not restart the blinker, so a paused service on this
                    // playlist needs it started here.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh animation stops even when no playlist came back.
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //*** Save relevant settings for the current playlist ***
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio109402_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (refresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not one of its constants.
                String statusName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error ends the refresh animation; load and save errors
                        // change nothing on screen.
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
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;



    //*** Handling return of new ringtone ***

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered for the ringtone service's result broadcasts; both outcomes are ignored here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                //***Nothing to do ***
            }
            else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
            {
                //***Nothing to do ***
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Local broadcast manager set in onCreate and used to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    //*** Receives audio cache broadcasts; nothing is done with them ***

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives nothing useful; the class has no registration in this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //*** Handling service connection ***

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Keeps the reference to the player, refreshes the controls, reconciles which playlist
        // instance both sides use, then runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; a null result there is covered by
            // the audioService checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciliation: a non-empty service playlist that isSameAs ours replaces our
            // instance, so index and state come from what is playing; an empty or missing one
            // receives ours; a different non-empty one is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();

                if (otherPlaylist != null && otherPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(otherPlaylist))
                    {
                        //*** Switch to other playlist ***
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        // Auto-play is switched off on the service so that only the explicit play
                        // steps below start a track.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                else
                {
                    //*** Preserve current playlist ***
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launch intent takes precedence over
                // autoPlayOnStart. Playback starts only when the service is stopped, or paused on
                // another playlist, so a running track is not cut off; both flags are cleared so
                // it fires at most once.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else
                {
                    if (autoPlayOnStart)
                    {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared; onStart binds again on the next start.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // Keeps the cache service and selects the shared cache file before merging this screen's
        // own cache file into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109402_cache.dat");
        }

        // Clears the bound flag and drops the held loader.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheHolder = null;
        }
    };

    //*** Auto-play on URI ***

    private int autoPlayTrackIndex = -1;
    /**
     * Set in onCreate and used without null checks by playTrack and the receivers, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from a notification; it then plays track 0
     * once the playlist and service are both ready.
     */
    private boolean autoPlayOnStart;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    //*** Fields for playlist refresh ***
    private MenuItem refreshMenuItem;
    /**
     * True when an expansion is running but the refresh menu item did not exist yet, so the
     * animation must start in onCreateOptionsMenu; saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load/save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to touch dialogs and toasts safely from there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    //*** Utility methods ***

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds the share text for a track: the title with whichever of artist, album and year
        // exist in parentheses, then the uri for remote items; with no title just the uri; with a
        // null item an empty argument.
        String artistAlbumYear = "";
        if (audioItem != null)
        {
            String songTitle = audioItem.title;

            // A null or empty title skips all the details, so artist, album and year appear only
            // together with a title.
            if (songTitle != null && songTitle.length() > 0)
            {
                String songArtist = audioItem.artist;
                String songAlbum = audioItem.album;
                String songYear = audioItem.year;

                boolean showArtist = songArtist != null && songArtist.length() > 0;
                boolean showAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean showYear = songYear != null && songYear.length() > 0;

                // Example: title "Song", artist empty, album "Best", year "1999" gives "Song
                // (Best, 1999)"; only artist and year gives "Song (Artist, 1999)"; no details at
                // all leaves "Song" without parentheses.
                if (showArtist || showAlbum || showYear)
                {
                    String details = songTitle + " (";
                    if (showArtist)
                    {
                        details += songArtist;
                        if (showAlbum)
                        {
                            details += ", " + songAlbum;
                        }
                        if (showYear)
                        {
                            details += ", " + songYear;
                        }
                    }
                    else if (showAlbum)
                    {
                        details += songAlbum;
                        if (showYear)
                        {
                            details += ", " + songYear;
                        }
                    }
                    else if (showYear)
                    {
                        details += songYear;
                    }
                    songTitle = details + ")";
                }

                // Remote tracks add a space and the uri after the title, so the shared text points
                // at the stream; local ones share the title alone.
                if (audioItem.isRemote())
                {
                    artistAlbumYear = (songTitle.length() > 0 ? songTitle + " " : songTitle) + audioItem.uri;
                }
                else
                {
                    artistAlbumYear = songTitle;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    artistAlbumYear = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the argument
        // is empty.
        return getString(R.string.listening_to, artistAlbumYear);
    }

    /**
     * Remembers the request in the pending fields first, because the permission callbacks read
     * them later. Without storage write permission it shows a rationale or asks directly, and
     * onRequestPermissionsResult finishes the job; with permission it calls setRingtone at once
     * and clears the pending pair.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        int permissionCheck;

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked because setRingtone hands the file work to
        // SetRingtoneService and requires mounted external storage.
        permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            //*** Need to request permission ***

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //*** Show an explanation for user then request ***
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // showConfirmDialog passes the same listener to both buttons, so
                                // the button id tells OK from Cancel.
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the stored ringtone kind 1 to 3,
                                        // which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio109402.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }

                                    // Cancel, or any button other than OK, drops the pending
                                    // request.
                                    default:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            // Back or tapping outside the dialog also drops the pending request.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else
            {
                // No rationale is needed, so the system dialog is requested at once with the
                // ringtone kind as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // No default case: a kind outside 1 to 3 sets nothing but still clears the pending
            // pair below.
            switch (ringtoneType)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist; its answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.action.LOAD", null, this, Radio109402_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109402_playlist.json");
        // Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, so a saved file is accepted for
        // a day; onCreate passes 0 when a track info dialog is open or pending.
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Filled in onCreate from AppInfo.getAppNameResId while still -1, then passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Called when an info lookup finishes: it clears the pending fields, then on the handler's
     * thread removes the progress dialog, fills the trackInfo fields from the item and the stream
     * status, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult)
    {
        // Cleared first so a late cancel of the progress dialog finds no task to cancel.
        pendingInfoTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing rather than dismissing means the next showDialog builds a new
                    // progress dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The empty result is compared by reference with DownloadResult.empty(), so
                    // the instance onPrepareDialog passes skips the status section.
                    if (downloadResult != null && downloadResult != DownloadResult.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // Example: title "Station" and stream song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty stream title leaves just "Station".
                        if (downloadResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + eol + eol + downloadResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online value picks the online status string; the listener
                        // counts and bitrate follow on their own lines.
                        String statusString =
                                getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString +
                                eol +
                                getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                        downloadResult.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view and
                    // onSaveInstanceState records the scroll position.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reports whether a uri differs from lastBadHtml; null, or a uri equal to it, gives false, and
     * onPrepareDialog then shows the dialog without a fresh status fetch.
     */
    private boolean isNewHtml(String nextBadHtml)
    {
        boolean isNewHtml = true;

        if (nextBadHtml == null || nextBadHtml.equals(lastBadHtml))
        {
            isNewHtml = false;
        }

        return isNewHtml;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; CacheSyncTask uses this to confirm downloads.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Builds a two-button confirmation; one listener serves both buttons, so it must check the
     * button id, while back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the ringtone request pending and offers the system write-settings screen;
     * onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION then retries through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // app's write-settings toggle.
                                intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    //*** Keep the service's playlist in step with a newly loaded one ***

    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping its position. If the service
        // holds a list that is not equal to the current one and not the same as the loaded one,
        // nothing changes. Otherwise the service's current index, or the current item found by
        // item then by uri, is set on the loaded list, the player state is copied and the service
        // switches to it.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null)
            {
                // Runs before isEqualTo.
                Playlist.ensureInitialized();
                if (!existingPlaylist.isEqualTo((Object) playlist))
                {
                    if (!existingPlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service list's index is kept only if its item is the one the service is
                    // playing; otherwise the playing item is searched for in the loaded list.
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Example: service index -1 and playing uri U, which sits at position
                            // 5 of the loaded list; indexOf finds it, or indexOfUri when the item
                            // object differs, giving 5.
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // A -1 or out-of-range index is not applied, so the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's state is copied so rows drawn from the new list show playing or
                // paused correctly.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single Toast so the new text replaces
     * what is showing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the order to this screen's list and to the service's list, then persists it as
     * PLAYLIST_MODE, which getPlaylistOrder reads first for later loads; menu callers pass null to
     * skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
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
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences options = getPreferences2();
        if (options != null)
        {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the order is on disk before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode, sets it on the local list and
     * stores REPEAT_MODE; the load, expand and build paths in this class set repeat to OFF rather
     * than reading that value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences options = getPreferences2();
        if (options != null)
        {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Builds the analytics event name from the activity type, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    //*** Expand the playlist from an XML resource ***

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays. It first stores an
        // expander-built playlist in the manager's static slot, then sends EXPAND with the array
        // ids and a request to save, and starts the refresh animation until PLAYLIST_EXPANDED or
        // ERROR arrives.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109402_PlaylistManager.class);

        //*** Save relevant settings for the current playlist ***
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109402/radio_playlist_481490_504518_109402";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The activity's class name becomes the playlist id.
        expander.id = getClass().getName();

        //*** Hand the playlist to the manager ***
        Radio109402_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109402_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109402_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109402_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109402_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109402_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared; the view is looked up only once until onStop or playTrack clears the cache.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    //*** Set up recycle view playlist ***

    private void refreshPlaylistView()
    {
        // Returns when the list view does not exist yet. The adapter is created once with this
        // activity as context, click listener and context menu listener; later calls only swap its
        // playlist. It then scrolls to the row saved by savePlaybackState and runs any pending
        // auto-play.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio109402));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        //*** Restore list to show saved position ***
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
        if (options != null)
        {
            // Index saved by savePlaybackState; 0 when nothing has been saved.
            int visibleIndex = options.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Same auto-play rule as onServiceConnected, so it fires once the later of playlist
            // and service arrives.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else
            {
                if (autoPlayOnStart)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    //*** Play the specified track ***

    private void playTrack(int trackIndex)
    {
        // Marks the track on this screen's list, then gives the list to the service and sends a
        // play action carrying the index; without a service or an adapter item nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter draws from the same playlist, so this lookup fails for an index it cannot
        // resolve.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing the cached view makes refreshPlaybackUi write the service's now-playing
                // text again, since it sets the title only when this reference is null.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    //*** Perform play list expansion or refresh ***

    private void startRefreshAnimation()
    {
        // Shows the busy action view on the refresh item if the menu exists; otherwise sets
        // refreshInProgress so onCreateOptionsMenu can start it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the deferred flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    //*** Save the playlist to disk ***

    private void savePlaylist()
    {
        // Sends the current list to the manager's SAVE action, which writes the JSON file.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.action.SAVE", null, this, Radio109402_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109402_playlist.json");

        // Must happen before startService so the manager finds the list in its static slot.
        Radio109402_PlaylistManager.setLoadedPlaylist(playlist);

        //*** Now start service ***

        startService(intent);
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. It sets the title if the
     * view cache is empty, shows the position as m:ss or "0:00" for -1, starts the progress loop
     * while playing, and sets the play and pause buttons.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // progressUpdater posts itself again every 1000 ms while the service keeps
                        // playing, so one post here starts the loop.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only while playing this screen's playlist and play otherwise, so exactly one of
     * the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    //*** Receive broadcasts from the audio player service ***

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from player broadcasts; every broadcast is ignored while the
         * service is not playing this screen's playlist, so another list's events leave this
         * screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; Enum.valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the time frozen and flashes it through the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button straight away
                    // and resets the position, before any audio starts.
                    case Preparing:
                        //*** Update title and buttons ***
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                //*** Refresh the list to reflect the new state ***

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so the playing marker follows the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is also the seek bar progress; a missing extra reads as 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playingText = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and the title is not
                // no_track the title is blanked instead; for example text "Song A" while stopped
                // becomes "".
                if (playingText == null || playingText.length() == 0)
                {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    playingText = "";
                }

                setTrackTitle(playingText);
            }
            else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
            {
                // A player error replaces the title with its message; a null message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //*** Progress task ***

    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and shows it on the seek bar and the time view, then posts
        // itself again 1000 ms later while the service still plays; -1 shows "0:00" and, when a
        // seek bar exists, sets its progress to -1.
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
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
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up on first use, so callers can set text before the controls are found;
     * without the view nothing happens.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    //*** Adjust theme color ***

    private void applyThemeColor(int newThemeColor)
    {
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing,
        // themeColor keeps its last value. The accent derived from it is stored, then themeColor
        // tints the play, pause and stop icons and both texts.
        if (newThemeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                newThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = newThemeColor;
            }
        }
        else
        {
            themeColor = newThemeColor;
        }

        derivedThemeColor = themeColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            derivedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(themeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved dialog and refresh state, reads auto-play
        // extras, then starts or reuses playlist loading; the restore must happen before the
        // playlist choice because it uses showingTrackInfo and pendingAudioItem.
        Intent intent;
        boolean fromNotification;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //*** Call setToolbarTitle() to show the toolbar ***

        setToolbarTitle(R.string.Radio109402_activity_title);

        //*** Customize the toolbar in the content layout ***

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; NO_ID (-1) keeps the ids from the
        // radio_controls layout, which the findViewById calls below rely on.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE); //*** Controls not available ***
            }
        }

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

        //*** Assign list ***

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so changes to the adapter contents do not trigger re-measuring
        // the list.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, while still -1.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean savedInstanceStateWithTrackInfo = false;

        //*** Restore runtime state ***

        if (savedInstanceState != null)
        {
            // Restores the track info dialog state so onPrepareDialog can show the same contents
            // after recreation.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
            {
                // A pending info lookup was in progress, so the playlist load below passes a
                // maximum age of 0.
                savedInstanceStateWithTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the refresh flags, which onCreateOptionsMenu needs to decide whether to
            // keep and animate the refresh item.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();
        fromNotification = false;
        if (intent != null)
        {
            // -1 when the launcher gave no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launches not opened from a notification play track 0 when ready; recreations and
        // notification taps do not.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        //*** Initialize the playlist ***
        if (!Radio109402_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the manager's saved JSON, with a maximum age of 24
            // hours, or 0 while a track info dialog is involved, and arrive by broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109402_track_types, R.array.Radio109402_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !savedInstanceStateWithTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Otherwise the list is built synchronously from the resource arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109402/radio_playlist_481490_504518_109402";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio109402_track_files, R.array.Radio109402_track_titles,
                        R.array.Radio109402_track_descriptions, R.array.Radio109402_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load or expansion is already running, for example across a rotation, so no new
            // request is sent and the result arrives by broadcast; on a fresh launch the flags are
            // recomputed, since the bundle did not supply them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio109402_track_types, R.array.Radio109402_track_files);
            }
            // Only an expansion shows the refresh animation; a plain load does not.
            if (Radio109402_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        //*** Make the volume keys control the music stream ***

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // getRotation returns one of the Surface.ROTATION_ constants.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves what onCreate restores; the dialog's scroll position is read from the live view so
        // the dialog reopens at the same place.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Only an open info dialog with its view has a scroll position worth saving.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Nothing extra: onCreate already restores all saved fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //*** Respond to creation of options menu ***

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //*** Add items to the action bar if it is present. ***

        MenuInflater inflater = getMenuInflater();
        // After inflating, the share item is pinned to the bar when allowed and removed otherwise,
        // and the refresh item is kept only for expandable playlists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareContentItem = menu.findItem(R.id.share);
            if (shareContentItem != null)
            {
                shareContentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareContentItem != null)
                {
                    shareContentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareContentItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets the animation methods reach it; a deferred animation from
        // refreshInProgress starts now that the item exists.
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

        // The base class variant with the inflater and an extra flag finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * No per-show changes to the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    //*** Respond to creation of a dialog ***

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog it fills each section and hides empty ones
        // with their heading and divider; for the progress dialog it starts the matching fetch
        // task for pendingAudioItem.
        TextView title;
        View header;
        View line;
        TextView contents;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Without the inflated view or the showing flag the dialog keeps its previous
                // contents.
                if (showingTrackInfo && trackInfoView != null)
                {
                    title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A missing or empty title shows track_has_no_title instead.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contents != null)
                        {
                            contents.setText(trackInfoArtist);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (contents != null)
                        {
                            contents.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    contents = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contents != null)
                        {
                            contents.setText(trackInfoAlbum);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (contents != null)
                        {
                            contents.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    contents = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contents != null)
                        {
                            contents.setText(trackInfoYear);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (contents != null)
                        {
                            contents.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    contents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contents != null)
                        {
                            contents.setText(trackInfoShoutcast);
                            contents.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (contents != null)
                        {
                            contents.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    contents = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contents != null)
                        {
                            contents.setText(trackInfoDescription);
                            contents.setVisibility(View.VISIBLE);

                            //*** Restore scroll position ***

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout; before layout the
                                // ScrollView has no content height and scrollTo would have no room
                                // to move.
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
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (contents != null)
                        {
                            contents.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Live streams fetch the station status page unless isNewHtml says the uri matches
                // lastBadHtml, in which case the dialog opens at once without status. Other tracks
                // read tags, from an asset file descriptor or over the network.
                if (pendingAudioItem != null)
                {
                    if (pendingAudioItem.type.isLiveStream())
                    {
                        if (isNewHtml(pendingAudioItem.uri))
                        {
                            final AudioItem audioItem = pendingAudioItem;

                            pendingAudioItem = audioItem;
                            // The callback receives the fetched status and calls back into this
                            // activity, which leads on to showTrackInfo.
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Radio109402StatusPageCallback(this, audioItem));
                            pendingInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingAudioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        final AudioItem audioItem = pendingAudioItem;
                        pendingAudioItem = audioItem;
                        TrackInfoCallback callback = new Radio109402TagsCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingInfoTask = assetInfoTask;
                            try
                            {
                                AssetFileDescriptor imageFd;

                                String inputFilename = audioItem.uri;
                                // Assets of a playlist with a folder are opened under it; for
                                // example folder "music" and uri "song.mp3" open "music/song.mp3".
                                String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder))
                                {
                                    inputFilename = subfolder + "/" + inputFilename;
                                }

                                imageFd = getAssets().openFd(inputFilename);

                                //*** Start AsyncTask ***
                                assetInfoTask.execute(new AssetFileDescriptor[]{imageFd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // On an open failure the pending fields are cleared and an error
                                // toast is posted to the main thread.
                                pendingInfoTask = null;
                                pendingAudioItem = null;
                                //*** Show toast on main thread ***
                                if (handler != null)
                                {
                                    handler.post(new Radio109402TrackInfoErrorToast(this));
                                }
                            }
                        }
                        else
                        {
                            ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                            pendingInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, as can happen on restore; the progress dialog is removed in
                    // a posted runnable so it goes after this prepare call finishes.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds each dialog once per showDialog cycle: the info dialog inflates trackInfoView and
     * clears showingTrackInfo on OK or cancel; the progress dialog cancels the running task on
     * back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        LayoutInflater factory;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id)
        {
            case TRACK_INFO_DIALOG:

                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        ).
                        create();
                return dialog;

            case GETTING_TRACK_INFO_DIALOG:

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling with no running task leaves the dialog and pending fields as
                        // they are.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            // Removing the dialog makes the next request build a new one, whose
                            // onPrepareDialog starts a new task.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    //*** Handle clicks on controls ***

    @Override
    public void onClick(View view)
    {
        // Routes control taps: play, pause and stop need a bound service; previous and next use
        // the service while this playlist is playing, and otherwise move only the local selection
        // and redraw the list.
        Intent intent;

        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes from this list's current index, or 0 without a playlist.
                    intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            {
                //*** Advancing to new track does not require starting player ***

                if (viewId == R.id.prev)
                {
                    if (isPlaybackActive())
                    {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                else if (viewId == R.id.next)
                {
                    if (isPlaybackActive())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                else if (viewId == R.id.indicator_shuffle)
                {
                    // Toggles between sequential and shuffle based on the saved order, and shows a
                    // toast.
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (viewId == R.id.indicator_repeat)
                {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist counts as OFF.
                    Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (currentRepeatMode)
                    {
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
    }

    //*** Handle overall menu ***

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //*** Handle item selection ***

        boolean handled = false;

        // Items that set handled return true; the rest go to the base class.
        switch (item.getItemId())
        {
            case R.id.share:
            {
                Intent shareIntent;
                String text;

                text = "";
                // While a track is loaded the share text is the service's now-playing text, left
                // out when it equals no_track, followed by the uri for remote items; with no
                // service track the list's current item is used, and as a last resort the app
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The list position is saved first, so refreshPlaylistView can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh:
                //*** Expand default playlist ***

                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    //*** Respond to selection of track in list view ***

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //*** Handle service bind/unbind ***

    @Override
    protected void onStart()
    {
        // Reads the player type, binds the service once, registers the three receivers, then
        // refreshes the controls; onStop undoes each of these steps.
        Intent intent;

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        //*** Start audio service in the right mode and bind to it ***

        if (!serviceBound && !serviceBinding)
        {
            // Marked before the bind so a repeated onStart cannot bind again before the connection
            // completes.
            serviceBinding = true;

            intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the intent's action and extra reach
            // it only through onBind, not onStartCommand.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //*** Set up broadcast listener ***

        if (receiver == null)
        {
            // Each receiver is registered only when its field is null, so onStart followed by
            // onStart without onStop cannot register twice.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null)
            {
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter2 = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter3 = new IntentFilter("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.fenvanix.mississippiusa.Radio109402.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }

        refreshPlaybackUi();
    }

    //*** Reload or re-expand the playlist when coming back ***

    @Override
    protected void onRestart()
    {
        // For expandable lists the ad is refreshed and the playlist is requested again:
        // re-expanded if the manager's last status was EXPANDED, reloaded with a 24-hour age if
        // SAVED, and left alone for any other status.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio109402_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        // Nothing extra on resume.
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that this instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding it, cancels cache
        // syncing, unbinds, unregisters every receiver and drops cached views, so onStart rebuilds
        // it all.
        super.onStop();

        if (playlistExpandable && !Radio109402_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        //*** Kill cache sync task ***
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //*** Unbind from service ***

        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        //*** Make sure we are no longer listening for service broadcasts ***

        if (receiver != null)
        {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so later updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info task so its result cannot reach this destroyed activity, then
        // drops the pending item and the service reference.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again once the base class reports the delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks in order external storage, a playlist, a valid item, not a live stream, and phone
        // support for the ringtone kind; each failure shows its own toast, and success hands the
        // work to SetRingtoneService, which reports back by RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone kind needs phone support; notification and alarm sounds
                    // skip this check.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having phone service; only a device reporting
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Accepts only the three RingtoneManager kinds and throws IllegalArgumentException for any
        // other value, so callers must pass converted types, not request codes.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private SharedPreferences getPreferences2()
    {
        // Private preferences file named by optionsId, used for the shuffle and repeat settings.
        return getSharedPreferences(optionsId, Context.MODE_PRIVATE);
    }

    /**
     * Gives the shuffle order applied to newly built, loaded or expanded playlists and read by the
     * shuffle toggle. It starts from the saved PLAYLIST_MODE; the playlist and service fallbacks
     * below run only when none is saved.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        //*** Saved settings ***

        Playlist.ShuffleMode order = null;
        SharedPreferences options = getPreferences2();
        String savedMode = options != null ? options.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            // valueOf throws for a saved string that is not a ShuffleMode constant.
            order = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row, or 0 when none is fully visible and the call gives
        // -1, together with the playlist's player state name and current index.
        if (layoutManager != null)
        {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
            {
                visibleIndex = 0;
            }

            //*** Save position ***

            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null)
            {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);

                    if (playlist != null)
                    {
                        // playerState must be set on the playlist, since name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when this screen's playlist is the one the bound service holds; the receivers
        // and the controls use this test to ignore other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the grant, the pending request continues
        // through the storage permission check; without it, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone kinds set in setRingtoneWithPermission; each grant
        // maps to the RingtoneManager type and uses the pending track index.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        // Default back handling.
        super.onBackPressed();
    }



    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Builds the per-row menu: an info item when the item exists, then the ringtone,
        // notification, alarm and share items allowed by the flags, each with the track index as
        // its item id.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_HEADER, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs phone support, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index set when the menu was built; an id of -1 goes
        // straight to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                case GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // On API 23 and later, writing system settings needs the special grant
                        // first; otherwise the storage permission step runs directly.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;

                case GROUP_SHARE:
                    if (shareAllowed)
                    {
                        // Shares the row's buildNowPlayingText output, falling back to the app
                        // name when it is empty.
                        Intent shareIntent = null;
                        AudioItem audioItem;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case GROUP_HEADER:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // The progress dialog's onPrepareDialog picks up this item and starts
                            // the info task.
                            pendingAudioItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;

                // Play and queue both start the chosen row.
                case GROUP_PLAY:
                case GROUP_QUEUE:
                    {
                        playTrack(trackIndex);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return true;

                case GROUP_PAUSE:
                    {
                        if (audioService != null && playlist != null)
                        {
                            // Pause, stop and start-over act on the playing track only when this
                            // playlist is the service's and the row is its current index.
                            boolean enabled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (enabled)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_STOP:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean enabled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (enabled)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_START_OVER:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean enabled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if (enabled)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // Start-over rewinds the player when the row is playing and resets
                                // the cached progress to 0 either way when the cache service is
                                // bound.
                                audioService.resetPosition();
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                }
                                enabled = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                enabled = true;
                            }
                            if (enabled)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Downloads the track and plays it when done; live streams are not
                        // downloadable.
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                //*** Queue cache download and play at the same time ***

                                int filePendingIntentId = RequestCodes.next();
                                // Request codes from RequestCodes.next keep each PendingIntent
                                // separate; two PendingIntents with the same code and an equal
                                // intent would share one token.
                                PendingIntent filePendingIntent;
                                Playlist p = playlist;
                                String title = audioItem.title;

                                Intent serviceIntent;

                                //*** Construct service intent ***

                                serviceIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                                // The deferred play intent carries the index, player type,
                                // playlist id and manager prefix so it can start the right track
                                // later.
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                                if (p != null)
                                {
                                    serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", p.id);
                                }
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109402_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                                }

                                // A nested PendingIntent lets the service reload the saved JSON
                                // playlist when the deferred play fires.
                                Intent loadIntent = Radio109402_PlaylistManager.createLoadIntent(this,
                                        "Radio109402_playlist.json");
                                serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                filePendingIntent = PendingIntent.getService(this, filePendingIntentId, serviceIntent, 0);
                                if (filePendingIntent != null)
                                {
                                    //*** Queue cache download ***

                                    if (audioCacheService != null)
                                    {
                                        // With the cache service bound the download is queued
                                        // directly; otherwise an intent asks AudioCacheService to
                                        // download and then fire the play PendingIntent.
                                        audioCacheService.download(audioItem.uri, false, true, filePendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", filePendingIntent);
                                        startService(downloadIntent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_BACKGROUND_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Background caching queues the download without auto-play.
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_REMOVE_FROM_CACHE:
                    // Cancelling a download needs the bound cache service; otherwise the case
                    // breaks.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletes the cached file directly, or through a DELETE intent
                                // when the cache service is not bound.
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Any known group that breaks out of the switch still reports the item as handled.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means the swatch gave no background, so the controls keep their color; the text color
        // is applied either way.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Screen title used for analytics.
        return getString(R.string.Radio109402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Activity type for analytics, also the base of getAnalyticsEventName.
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen is reachable under "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Not a detail screen.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The base class does not apply a custom window color here.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The toolbar is shown.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The content layout must provide the recycler, track title, time and content ad ids used
        // above.
        setContentView(R.layout.audio_main);
    }

    //*** Brings cache states in line with the playlist and the player ***

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it must be assigned before execute,
         * because doInBackground uses it unchecked.
         */
        Radio109402 activity;

        /**
         * Walks the playlist and corrects each cached item: readiness follows whether the file
         * exists and the value named storageAvailable is true, queued items are queued again when
         * downloads are allowed, and play states follow the service. It returns true if anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // storageAvailable takes NetworkState.isWifi() and downloadAllowed takes
                // NetworkState.isConnected().
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service is not playing, the comparison is against
                    // AudioItem.empty().
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A ready item whose file is missing loses its ready flag; a
                                // downloaded but not ready item becomes ready when its file
                                // exists, or goes back to NONE.
                                if (cacheItem.ready)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemReady(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemReady(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it unchanged.
                            if (isActivePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only readiness is checked; a ready item with its file
                    // present, or a not-ready item that is not DOWNLOADED, is skipped without a
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.ready)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemReady(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemReady(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can decide whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        /**
         * No work on cancel; onPostExecute does not run for a cancelled task.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the list only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
