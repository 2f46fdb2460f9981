/*
 * Runs the radio player screen: it shows a station playlist in a RecyclerView and drives playback
 * by sending action intents to a bound AudioService. onCreate either builds the playlist directly
 * from resource arrays or asks Radio109396_PlaylistManager to load or expand it; the manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a sync
 * with the service and a list refresh. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so live playback updates
 * arrive only between those two calls. Context-menu actions share a track, set it as a ringtone,
 * notification or alarm sound through a chain of permission steps tracked in pendingRequestCode
 * and pendingRequestAux, show track info through a progress dialog and background tasks, or manage
 * the audio cache. Shuffle and repeat choices are written to shared preferences, and shuffle is
 * read back from there when playlists are built.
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
 * Radio player activity. Shows the station playlist, controls playback through
 * the AudioService and shows information about the selected track.
 */
public class Radio109396 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // Fields

    private static boolean enabled = true;

    /**
     * Static helper shared by every instance of this activity; in this class it is used only by
     * isParentReachable to check whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls. Showing
     * DIALOG_PROGRESS is what starts a track info lookup, in onPrepareDialog; DIALOG_TRACK_INFO
     * then shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Background color for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when the swatch color is not -1.
     */
    private int tintColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state, and the
     * Stopped and now-playing-text handlers compare it with the no-track string to decide whether
     * to blank the title.
     */
    private String statusText;

    // ====================================
    // Services, receivers
    // ====================================
    private AudioService audioService;
    /**
     * Receivers are non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice, and onStop sets each back to null after unregistering
     * it.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceBound and audioCacheService are set by cacheServiceConnection. Most cache
     * actions in onContextItemSelected call the service directly when audioCacheService is set and
     * otherwise fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the outcome of SetRingtoneService, which setTrackAsSound starts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, save, expand and error broadcasts from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate; it must exist before onStart registers the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    // ====================================
    // Track info dialog
    // ====================================
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState records it while the dialog
     * shows, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0
     * for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track info dialog displays. fillTrackInfo sets them and
     * onSaveInstanceState/onCreate carry them across recreation, so a dialog reopened after
     * rotation shows the same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable so that
     * after recreation onCreate treats a lookup as pending and onPrepareDialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * HTML string restored from the saved state and compared in isNewHtml().
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist has items that have to be expanded through the
     * playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList, whichever first sees both a playlist and a service, consumes it so autoplay
     * happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list.
     */
    protected RecyclerView recycler;
    /**
     * Layout manager of the list; savePlaybackPosition reads the first fully visible row from it
     * and refreshList scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The pending menu item for "Refresh."
     */
    private MenuItem refreshMenuItem;
    /**
     * When this component's action bar is ready, the progress should be
     * started. This flag lets us know to make that happen.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, it survives recreation, and onPrepareDialog fills the dialog only while it is
     * true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when isSameAs
     * matches, after which both share one object, so index and state changes made by the service
     * show in the list.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader serviceState;

    // ====================================
    // Player state fields
    // ====================================
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm, the same numbers as
     * the context-menu groups) and the playlist position. Both are kept across the permission
     * dialogs, the write-settings screen and the permission result; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAux = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toastMessage = null;

    /**
     * Start values for the icon and text color and its tint; applyThemeColor overwrites
     * currentColor when a color is given or the toolbar theme attribute resolves, and always
     * overwrites currentTint.
     */
    private int currentColor = -536870913;
    private int currentTint = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Settings
    private boolean ringtoneMenuEnabled = false;
    /**
     * Each of these flags both adds the matching context-menu entry in onCreateItemContextMenu and
     * gates the handler for that group in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blink tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks use it to move dialog changes
     * onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * If this is not -1, have the audio service auto-play that track when
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * The connection object for the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes. It refreshes the now-playing
        // views, resumes blinking for a paused track of this playlist, reconciles the activity's
        // playlist with the service's, and then carries out any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Broadcasts sent before the bind finished were not seen by this activity, so the
            // title, time and buttons are brought up to date from the service directly.
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            /*
             * Hand our playlist to the service when it has none, or take over the
             * service's copy when it is the same playlist. After that, start
             * playback if requested.
             */
            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no playlist, so it takes ours; the service holds
                // the same playlist, so we take its instance and point the adapter at it; or it
                // plays a different playlist, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // service has no playlist, move ours to it
                    audioService.setPlaylist(playlist);
                    // The activity sets playerType to 3 on every hand-over of its playlist, and
                    // switches the service's own autoplay off so playback starts only on an
                    // explicit play request.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Sharing the service's object keeps the current index and player state that
                    // the service updates visible to the list rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // start playing track automatically if flag set; clear flag
                if (autoPlayTrack >= 0)
                {
                    // Start only when the service is idle, or paused on some other playlist; for
                    // example, if it is paused on this same playlist nothing restarts and the user
                    // resumes by hand. The flags are cleared either way so the request is not
                    // repeated on a later bind.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * The connection object for the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Selects the shared cache file first and then merges this activity's own cache file
            // into it; the merge depends on a cache already being selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109396_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            // Only the binding flag and serviceState are cleared; audioCacheService keeps its last
            // reference.
            serviceState = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused.
     */
    private BlinkTimer playbackTimer = new BlinkTimer(new Runnable() {
        // Blink tick run by BlinkTimer while playback is paused; it toggles the elapsed time view
        // and does nothing before that view has been found.
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressTicker = new Runnable() {
        // Progress tick. updateNowPlayingUi posts it once; it then re-posts itself every 1000 ms
        // only while the service reports playing, so it stops by itself after a pause or stop. A
        // position of -1 means no position and shows "0:00".
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated; timeCurrentView is the
                    // view that carries the next tick.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    // Methods

    /**
     * Builds the "listening to" text for the given item.
     *
     * @param item The audio item to build the text for.
     *
     * @return The formatted String.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        // Builds the share text from the title with album, artist and year in parentheses. For
        // example title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
        // remote item gets its uri appended after a space; an item without a title falls back to
        // its uri alone.
        String nowPlayingText = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                String itemArtist = item.artist;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                // The item's year field is what fills the last slot in the parentheses.
                String itemShoutcast = item.year;
                boolean hasShoutcast = itemShoutcast != null && itemShoutcast.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so "Song" alone stays "Song".
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum)
                    {
                        itemTitle += itemAlbum;
                        if (hasArtist)
                        {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasShoutcast)
                        {
                            itemTitle += ", " + itemShoutcast;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += itemArtist;
                        if (hasShoutcast)
                        {
                            itemTitle += ", " + itemShoutcast;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        itemTitle += itemShoutcast;
                    }
                    itemTitle += ")";
                }
                // For remote items the uri follows the text, so a shared message points to the
                // stream.
                if (item.isRemote())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                nowPlayingText = itemTitle;
            }
            else
            {
                String itemFileName = item.uri;
                if (itemFileName != null && itemFileName.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, including when
        // nowPlayingText stayed empty.
        String nowPlayingString = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingString;
    }

    /**
     * Sets the track as a sound once the storage permission is granted,
     * asking for the permission first when needed.
     *
     * @param requestCode The code to request
     * @param menuItemId The id of the menu item containing the track
     */
    private void setRingtoneWithPermission(final int requestCode, final int menuItemId)
    {
        // The request is recorded before any dialog so that the positive button,
        // onRequestPermissionsResult and onActivityResult can all find the code and playlist
        // position later.
        pendingRequestCode = requestCode;
        pendingRequestAux = menuItemId;

        // Storage permission is needed before the track can be set as a sound; if it is already
        // granted the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request reuses pendingRequestCode as its
                                        // request code, so onRequestPermissionsResult routes the
                                        // answer to case 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio109396.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining in the explanation dialog drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRequestAux = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestAux = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already granted
            switch (requestCode)
            {
                // Codes map to sound types: 1 to ringtone, 2 to notification, 3 to alarm; any
                // other code does nothing.
                case 1:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingRequestAux = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillisecs is passed
     * on as the allowed age; onCreate passes 86400000 (24 hours) normally and 0 while track info
     * is shown or pending. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeMillisecs)
    {
        Intent servicePlaylistIntent = new Intent(
                "com.fenvanix.mississippiusa.Radio109396.PlaylistManager.action.LOAD",
                null,
                this,
                Radio109396_PlaylistManager.class);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109396_playlist.json");
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(servicePlaylistIntent);
    }

    /**
     * Show information about the given track.
     *
     * @param item The item to show.
     * @param result The result of the metadata query.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The lookup is finished, so the pending state is dropped before anything else and
        // onSaveInstanceState will not save a lookup that has already completed.
        pendingTask = null;
        pendingItem = null;

        // Callers may be on a background thread, so all dialog work is posted to the handler. The
        // posted step closes the progress dialog, fills the fields, resets the scroll offset and
        // opens the info dialog.
        if (handler != null)
        {
            final Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed dialog, so the next
                    // showDialog(DIALOG_PROGRESS) builds a fresh one and runs onPrepareDialog
                    // again.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result)
    {
        String itemShoutcast;

        // Metadata is used only when result is non-null and is not the DownloadResult.empty()
        // value, compared by reference.
        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                // With a song title the dialog title becomes the item title, a blank line and the
                // song title, for example "Station", empty line, "Artist - Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder infoText = new StringBuilder();
            // A non-zero online value selects the online status string; 0 selects offline.
            int statusId = result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            infoText.append(getString(statusId));
            infoText.append(lineSeparator);
            infoText.append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners));
            infoText.append(lineSeparator);
            infoText.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            infoText.append(lineSeparator);
            infoText.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            infoText.append(lineSeparator);
            infoText.append(getString(R.string.metadata_bitrate, result.bitrate));

            // The status, listener counts, peak, maximum and bitrate lines, one per line, become
            // the metadata section.
            itemShoutcast = infoText.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            itemShoutcast = "";
        }

        // Artist, album and year are always set empty here, so onPrepareDialog hides those rows
        // unless earlier non-empty values were restored from saved state.
        trackInfoShoutcast = itemShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores it under PLAYLIST_MODE. currentShuffleMode reads that key
     * first, so the choice also shapes playlists built later. commit writes synchronously before
     * the toast is shown.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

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

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist and stores it under
     * REPEAT_MODE. A null or empty message skips the toast, as the options-menu callers do.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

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

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(final String msg,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button while playing and the play button otherwise. "Playing" also requires
     * that the service plays this playlist, so another screen's playback leaves the play button
     * visible here. Buttons are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(final boolean playingState)
    {
        boolean playing = playingState && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given file exists at its path in the audio cache.
     */
    private boolean localFileExists(final String path)
    {
        // False without a bound cache service or for a null or empty path; otherwise the cache
        // service maps the path to a file location that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns true if the given HTML differs from the last stored HTML.
     *
     * @param html The HTML string to check
     *
     * @return true if the HTML is new, false otherwise.
     */
    private boolean isNewHtml(final String html)
    {
        // A null value is never new. In onPrepareDialog a live stream whose uri equals lastBadHtml
        // skips the status query and shows its info without metadata.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks up there and continues with
     * setRingtoneWithPermission if writing is now allowed; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
    {
        pendingRequestCode = requestCode;
        pendingRequestAux = menuItemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestAux = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestAux = -1;
                    }
                });
    }

    /**
     * Passes the given playlist to the audio service, keeping the service's
     * current track selected when it is playing the same playlist.
     */
    private void syncPlaylistWithService(final Playlist playlistArg)
    {
        // Hands a playlist to the service while keeping the service's current track selected. If
        // the service holds a playlist that is not the same as playlistArg, nothing is handed
        // over. Otherwise the index is taken from the service's own playlist when its item matches
        // the service's current item, else searched in playlistArg by item and then by uri, and
        // the service's player state is copied before setPlaylist.
        if (audioService != null && playlistArg != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's playlist, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(playlistArg))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's current index is 4 but the service is now
                    // playing another item; that item's position in playlistArg is looked up
                    // instead, first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlistArg.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlistArg.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves playlistArg's current index as it was.
                    if (playlistArg.isValidIndex(index))
                    {
                        playlistArg.setCurrentIndex(index);
                    }
                }
                playlistArg.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; in that case playlistArg is
            // handed over without any index or state change.
            audioService.setPlaylist(playlistArg);
            audioService.playerType = 3;
        }
    }

    /**
     * Utility function to show a Toast message on the screen.
     */
    private void showToast(final String message)
    {
        // Null and empty messages are ignored. The first call creates the Toast with empty text
        // and later calls only change its text.
        if (message != null && message.length() > 0)
        {
            if (toastMessage == null)
            {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null)
            {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }

    /**
     * Sets the icon and text color of the controls. -1 means derive it from the toolbar theme's
     * text color. The tint is the theme's accent color with currentColor as fallback. Play, pause
     * and stop icons get an SRC_IN filter, which keeps each icon's shape and replaces its color;
     * the title and time texts get the color directly.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = themeColor;
            }
        }
        else
        {
            currentColor = themeColor;
        }

        currentTint = currentColor;
        int tintThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tintThemeResId != 0)
        {
            currentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintThemeResId), currentColor);
        }

        ImageView vPlay = (ImageView) findViewById(R.id.play);
        if (vPlay != null)
        {
            vPlay.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView vPause = (ImageView) findViewById(R.id.pause);
        if (vPause != null)
        {
            vPause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView vTitle = (TextView) findViewById(R.id.track_title);
        if (vTitle != null)
        {
            vTitle.setTextColor(currentColor);
        }
        TextView vTime = (TextView) findViewById(R.id.time_current);
        if (vTime != null)
        {
            vTime.setTextColor(currentColor);
        }
        ImageView vStop = (ImageView) findViewById(R.id.stop);
        if (vStop != null)
        {
            vStop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and the device has telephony when a ringtone is asked for;
     * each failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the sound type, and reports back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(final int menuItemId, final int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range position leaves item null and falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(menuItemId))
                {
                    item = playlist.getItem(menuItemId);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {   // A live stream can't be set as a sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {   // No ringtones on devices without telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and ignores the text while the view does not exist.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Play the track at the given position.
     *
     * @param index The zero-based position of the track to play.
     */
    private void playTrackAt(final int index)
    {
        // Selects the track, then sends the play action with its index to the service. The item
        // comes from the adapter, so nothing is sent before refreshList has installed an adapter
        // or while the service is not bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi fetch it again and set the
            // new now-playing text, since it sets the title only when that view is null.
            trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind;
            // onServiceConnected then updates the views.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved with instance state even if
     * the view is not found.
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

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String soundTypeName(final int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. The expander
     * configuration is stored as the manager's current playlist before the EXPAND intent is sent,
     * and the expanded list is saved to the JSON file afterwards. The result arrives as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING; both stop the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent servicePlaylistIntent = new Intent(
                "com.fenvanix.mississippiusa.Radio109396.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio109396_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio109396/radio_playlist_481490_504518_109396";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        // Repeat is reset to OFF on every expansion; shuffle keeps the stored choice.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio109396_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio109396_track_files);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio109396_track_titles);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio109396_track_descriptions);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio109396_track_types);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109396_playlist.json");
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(servicePlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position and then runs the same
     * autoplay rule as onServiceConnected. Both places need a playlist and a bound service, so
     * whichever runs first with both available starts playback and clears the flags.
     */
    private void refreshList()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            // The activity serves as item click listener, context menu listener and context for
            // the new adapter.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109396));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaybackPosition; 0 when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Returns the shared preferences of the audio activities.
     */
    private SharedPreferences getPrefs()
    {
        // Named preferences file for the audio settings, separate from the activity-private
        // preferences used for the list position.
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE value, the playlist's
     * mode, the service's mode, and finally SEQUENTIAL. The stored string must be a ShuffleMode
     * name, as setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
        {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (result == null)
        {
            // The playlist's and the service's modes are returned as they are, so a null mode
            // there is passed on instead of falling back to SEQUENTIAL.
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the list position, the player state and the current track to the
     * preferences.
     */
    private void savePlaybackPosition()
    {
        // Saves the first fully visible row, the playlist's player state and its current track to
        // the activity's private preferences. Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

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
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is active and is playing this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False before the service is bound or the playlist exists. The comparison uses isSameAs,
        // so a separate instance of the same playlist still counts.
        boolean playing = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Stops the blink timer and leaves the time visible, since it may have stopped at an invisible
     * phase.
     */
    private void stopBlinking()
    {
        if (playbackTimer != null && timeCurrentView != null)
        {
            playbackTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the right to change system settings is granted per app and must be checked at
     * runtime; older versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Devices with phone type NONE count as without telephony; if no telephony manager is returned
     * the device is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item to animate, so the request is
     * recorded in progressPending and onCreateOptionsMenu starts the animation once the item is
     * available.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", looking the bar up if needed.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * progressPending is cleared even without a refresh item, so a stale request is not started by
     * the next menu creation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while it plays this
     * playlist. The title is set only when the cached title view is null, as it is after onStop or
     * playTrackAt. While playing, one progress tick is posted and keeps itself running.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; otherwise it is formatted by TimeFormatter.
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent servicePlaylistIntent = new Intent(
                "com.fenvanix.mississippiusa.Radio109396.PlaylistManager.action.SAVE",
                null,
                this,
                Radio109396_PlaylistManager.class);
        servicePlaylistIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME",
                "Radio109396_playlist.json");
        Radio109396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(servicePlaylistIntent);
    }

    private void startBlinking()
    {
        if (playbackTimer != null)
        {
            playbackTimer.start();
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each entry uses the row position as its item id and the
     * action as its group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Invalid positions get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // group 6: track info
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Title used in analytics calls, taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio109396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
     * continues with the storage permission step; otherwise the pending request is dropped. super
     * always gets the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                        pendingRequestAux != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode,
                            pendingRequestAux);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestAux = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // ====================================
    // View.OnClickListener implementation
    // ====================================

    @Override
    public void onClick(View v)
    {
        // Handles the play, pause, stop, previous, next, shuffle and repeat controls. Play, pause
        // and stop go to the service as action intents; previous and next move only the local
        // selection when the service is not playing this playlist.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play first hands the activity's playlist to the service, even if the
                        // service was on another playlist, and then asks it to play the playlist's
                        // current index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // With the service on this playlist the service moves to the previous track;
                    // otherwise only the local selection moves and the list redraws, without
                    // starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // MANUAL tells the playlist that the user asked for the next track.
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                    // including null, switches to SEQUENTIAL.
                    if (currentShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF, so the first tap turns on single-track repeat.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handler for any context menu click. The item id holds the position of
     * the track in the playlist, the group id the chosen action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an entry
        // not built there and goes to super.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
        // Opening the progress dialog is what starts the lookup: onPrepareDialog reads pendingItem
        // and picks the task.
        case 6: // track info
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        }
        // Ringtone, notification and alarm follow the same path: with write-settings access it
        // goes on to the storage permission step, otherwise the user is first sent to the
        // write-settings screen with the request remembered.
        case 1: // ringtone
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, position);
                }
                else
                {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2: // notification sound
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, position);
                }
                else
                {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3: // alarm sound
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, position);
                }
                else
                {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4: // share
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Same text as the toolbar share but built from the chosen row; the
                        // app-name text is used when the built text is empty.
                        String nowPlayingString = buildNowPlayingText(item);
                        if (nowPlayingString.length() == 0)
                        {   // fall back to app name if all else fails.
                            nowPlayingString = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Download and then play: builds a PendingIntent that starts AudioService with this track,
        // playlist id, manager prefix and title, and lets the cache service fire it when the
        // download finishes. Live streams and non-downloadable items are ignored.
        case 11: // download through the cache, then play
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // Android does not treat the load intent and the play intent as one.
                    int requestCode = RequestCodes.next();

                    Playlist trackPlaylist = playlist;
                    String title = item.title;

                    Intent startIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    startIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                    if (trackPlaylist != null)
                    {
                        startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID",
                                trackPlaylist.id);
                    }
                    startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio109396_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        startIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                    }

                    // The nested load intent lets the audio service reload this playlist from its
                    // JSON file when it starts from the cache service.
                    Intent loadIntent = Radio109396_PlaylistManager.createLoadIntent(this,
                            "Radio109396_playlist.json");

                    // The audio service loads the playlist through this intent
                    startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Started by the cache service once the download is done
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            startIntent, 0);

                    if (pendingIntent != null)
                    {
                        // With a bound cache service the download is requested directly; otherwise
                        // the cache service is started with a DOWNLOAD intent that carries the
                        // same autoplay PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Only queues the download, without autoplay; unbound, the DOWNLOAD intent has AUTOPLAY
        // set to false.
        case 12: // download into the cache
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Needs a bound cache service; without one nothing happens.
        case 13: // remove from the cache
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the chosen track, like a tap on the row.
        case 14:
        case 15: // play
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the service plays this playlist and the row is its current
        // track; other rows are ignored.
        case 16: // pause, when it is the current track of this playlist
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // stop, when it is the current track of this playlist
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        // For the current track of this playlist the service position is reset and the cached
        // progress set to 0; for other rows only the cached progress is reset, which needs a bound
        // cache service. The list redraws when something was reset.
        case 18: // reset progress
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    reset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    reset = true;
                }
                if (reset)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file, directly through the bound cache service or with a DELETE
        // intent when it is not bound.
        case 19: // delete the downloaded file
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the selection as consumed; only unknown groups reach super.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides on autoplay, and chooses how
     * the playlist is obtained. Expandable playlists are loaded asynchronously through the manager
     * service; others are built here from resources and shown at once. If the manager is already
     * busy, this instance waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109396_activity_title);

        // The controls come from a stub inflated with the radio layout; setInflatedId(NO_ID)
        // leaves the inflated root without a new id.
        ViewStub containerStub = (ViewStub) findViewById(R.id.music_controls);
        if (containerStub != null)
        {
            containerStub.setLayoutResource(R.layout.radio_controls);
            containerStub.setInflatedId(View.NO_ID);
            View vStubRoot = containerStub.inflate();
            if (vStubRoot == null)
            {
                containerStub.setVisibility(View.GONE);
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
        // The recycler must exist before refreshList installs the adapter later in this method.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }

        Bundle bundle = savedInstanceState;
        boolean trackInfoPending;
        // Restores the track info fields and menu flags saved by onSaveInstanceState. A saved
        // pendingItem marks the info lookup as pending even if the dialog was not yet showing.
        if (bundle != null)
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent extrasIntent = getIntent();
        boolean fromNotification;
        if (extrasIntent != null)
        {
            // "AutoPlayTrack" names a track to play once the service is bound; -1 means none.
            autoPlayTrack = extrasIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = extrasIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Autoplay of the first track happens only on a fresh launch: a recreated activity (bundle
        // present) or one opened from a notification leaves playback as it is.
        autoPlayOnStart = bundle == null && !fromNotification;

        // When the manager is not already loading, the resource arrays decide: an expandable
        // playlist is loaded from its saved JSON, anything else is built directly from the
        // resources and displayed at once.
        if (!Radio109396_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio109396_track_types,
                    R.array.Radio109396_track_files);

            if (playlistExpandable)
            {
                // The refresh menu item is kept only for expandable playlists.
                needRefresh = true;
                // 86400000 ms is 24 hours. With track info showing or pending the age limit is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio109396/radio_playlist_481490_504518_109396";
                playlistExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio109396_track_files,
                        R.array.Radio109396_track_titles,
                        R.array.Radio109396_track_descriptions,
                        R.array.Radio109396_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a recreated activity keeps its restored flags; a fresh
            // one recomputes whether the playlist is expandable. The playlist itself arrives later
            // through PlaylistManagerReceiver.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio109396_track_types,
                        R.array.Radio109396_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress keeps the refresh animation running on the new instance.
            if (Radio109396_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembers the rotation of the default display at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may override
        // them later with the swatch color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog's content view is kept in trackInfoView so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll offset.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // reopened after recreation.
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
            }
            case DIALOG_PROGRESS:
            {
                // Indeterminate progress dialog shown while a lookup runs; cancelling it cancels
                // the task.
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a task runs stops it, clears the lookup and removes the
                        // dialog so the next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Create options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflates the options menu, pins or removes the share action, and keeps the refresh item
        // only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                // Share is shown as an always-visible action with the share icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed is started now that the refresh item
            // is known.
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's three-argument variant finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info task and drops the service reference before the base teardown.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handler for the options menu.
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here return true; anything left unhandled goes to super.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Go to current track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                // get current text
                String nowPlayingString = "";
                // Prefers the service's now-playing text unless it is the no-track string,
                // appending the uri for a remote current item; without a service track the
                // playlist's current item is used, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceNowPlayingString = audioService.getNowPlayingText();
                    if (serviceNowPlayingString != null &&
                            serviceNowPlayingString.length() > 0 &&
                            !serviceNowPlayingString.equals(getString(R.string.no_track)))
                    {
                        nowPlayingString = getString(R.string.listening_to, serviceNowPlayingString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingString.length() > 0)
                        {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingString.length() == 0)
                {   // fall back to app name if all else fails.
                    nowPlayingString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(intent);

                handled = true;
                break;
            }
            // Both shuffle items leave handled false, so the item also reaches super after the
            // mode is applied.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            // Stop needs a bound service but is reported as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
        {   // call super to handle any items not handled above.
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track info dialog from the saved fields. Each section (artist, album, year,
        // stream metadata, description) shows its heading, divider line and text only when its
        // value is non-empty and hides all three otherwise. For the progress dialog it picks and
        // starts the lookup task for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (this.showingTrackInfo && trackInfoView != null)
                {
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty title shows the no-title string instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading;
                    View line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted because the scroll view has not laid out its
                            // new text yet; scrolling at once would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS:
            {
                // Live streams query their status page unless the uri matches lastBadHtml, in
                // which case the info shows without metadata. Asset items are read from the APK
                // assets and other files are queried for their tags; in each case the callback
                // gets this activity and the item.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {   // Check whether the item is from a live stream
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            ShoutcastInfoTask.DownloadCallback listener = new Radio109396StatusPageCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {   // nothing new to query; show the info without metadata
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {   // query the file information asynchronously
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio109396TagsCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String filenameString = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName;
                                // The playlist folder prefixes the asset path, for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + filenameString;
                                }
                                else
                                {
                                    fileName = filenameString;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                // An unreadable asset ends the lookup and shows a title-only info
                                // instead of leaving the progress dialog open.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    final Runnable r = new Radio109396TitleOnlyTrackInfo(this, item);
                                    handler.post(r);
                                }
                            }
                        }
                        else
                        {   // query the stream for its metadata
                            ShoutcastTask task = new ShoutcastTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item is pending, for example after a recreation that followed a finished
                    // lookup, so the progress dialog is removed on the next handler turn.
                    if (handler != null)
                    {
                        final Runnable r = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // No item to show information for.
                                removeDialog(DIALOG_PROGRESS);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 set the remembered track as ringtone, notification or alarm sound if the
        // permission was granted; a cancelled request yields empty result arrays and does nothing.
        // The pending request is cleared afterwards for every code, including those passed to
        // super.
        switch (requestCode)
        {
            case 1:
            {   // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestAux, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestAux, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestAux, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestAux = -1;
    }

    /**
     * Re-expands or reloads the playlist when the activity comes back.
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED a load allowing 24 hours of age; other statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status =
                    Radio109396_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back. The dialog's scroll offset is read from its
        // view only while the dialog shows; otherwise the key is left out and onCreate falls back
        // to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service if it's not already bound and registers the
     * broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        // Binds to the audio service unless a bind is already done or under way, registers the
        // three receivers, and updates the now-playing views from whatever the service knows
        // already.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 is the same value this activity uses wherever it hands work to the
            // service.
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Create and register broadcast receivers
        if (audioReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless a save is already running, cancels the cache check,
        // unbinds the audio service and unregisters every receiver. The cached title view and seek
        // bar are cleared so the next start looks them up again, and the refresh animation is
        // stopped.
        super.onStop();

        if (playlistExpandable && !Radio109396_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * color -1 means no swatch color, so only the variant color is applied to icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int variantColor) {
        if (color != -1)
        {
            tintColor = color;
            LinearLayout vControls = (LinearLayout) findViewById(R.id.music_controls);
            if (vControls != null)
            {
                vControls.setBackgroundColor(tintColor);
            }
        }
        applyThemeColor(variantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // The shared audio layout; the radio controls are inflated into its stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handler for broadcasts received from the SetRingtoneService service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are received and left without action.
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action
            }
            else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
            {
                // No action
            }
        }
    }

    /**
     * Handler for broadcasts received from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The play decision compares the service's playlist with the old playlist before it is
            // replaced. The loaded playlist gets repeat OFF and the stored shuffle mode, is synced
            // with the service, shown, saved, and handed to the service when the service had none
            // or held the same one.
            if ("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // hand the new playlist to the service when it has none or
                // holds the same playlist
                boolean play = false;
                if (audioService != null)
                {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    play = (playingPlaylist == null ||
                            playingPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio109396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (play)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A track of this playlist that was already paused starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the playlist file does not exist; expand the playlist again
                expandPlaylist();
            }
            else if ("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // expanding has completed; take over the expanded playlist
                boolean play = false;
                // Same hand-over as a load, but without saving here, since the expand request
                // asked the manager to save after expanding. The refresh animation stops whether
                // or not a playlist came back.
                if (audioService != null)
                {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    play = (playingPlaylist == null ||
                            playingPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio109396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (play)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Currently no action
            }
            else if ("com.fenvanix.mississippiusa.Radio109396.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // stopping the refresh animation, while load and save errors are ignored.
                String statusName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handler for broadcasts received from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback from
            // another screen does not touch these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the views, which also starts the progress tick, and
                        // stops any blinking.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleString = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; a non-empty text while the service is
                // stopped is blanked unless the title already shows no-track.
                if (titleString == null || titleString.length() == 0)
                {
                    titleString = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    titleString = "";
                }
                setTrackTitle(titleString);
            }
            else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action
            }
            else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a missing message is ignored.
                String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files
     * on disk and with the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set to the owning activity before the task runs; doInBackground reads its
         * playlist and services directly.
         */
        Radio109396 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Returns whether any cache entry changed, so onPostExecute knows whether to redraw.
            // Without a bound cache service or playlist it returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // networkOk holds NetworkState.isWifi() and gates the on-disk checks; wifiOk holds
                // NetworkState.isConnected() and gates queued downloads.
                boolean networkOk = NetworkState.isWifi();
                boolean wifiOk = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, serviceItem is AudioItem.empty()
                    // instead of the service's current item.
                    boolean isMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean itemCurrent = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.containsItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A ready entry is marked not ready when networkOk is false or its
                                // file no longer exists. A downloaded but not ready entry becomes
                                // ready when the file is found, and is reset to NONE otherwise.
                                if (cacheItem.ready)
                                {
                                    if (!(networkOk && activity.localFileExists(cacheItem.fileName)))
                                    {
                                        // Local file was deleted
                                        activity.audioCacheService.setItemReady(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkOk && activity.localFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemReady(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are sent to the download queue again when wifiOk
                                // is true, unless the item is a live stream or not downloadable.
                                if (wifiOk && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!isMatch || !itemCurrent))
                                {   // should not be playing
                                    // An entry marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service leaves
                            // the entry as it is.
                            if (isMatch && itemCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the on-disk readiness checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (activity.audioCacheService.containsItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.ready)
                                {
                                    if (!(networkOk && activity.localFileExists(cacheItem.fileName)))
                                    {
                                        // Local file was deleted
                                        activity.audioCacheService.setItemReady(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkOk && activity.localFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemReady(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Wraps the flag as the task's result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list redraws only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
