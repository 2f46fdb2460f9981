/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is either built at once from array resources or loaded, expanded and saved by
 * Radio109425_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver applies. AudioServiceReceiver turns the service's state, position, text
 * and error broadcasts into button, seek bar, time and title updates. onStart binds the service
 * and registers the three receivers, and onStop unbinds and unregisters them, so those callbacks
 * only arrive while the activity is started. The list's context menu adds track info, sharing,
 * ringtone, download and per-track playback actions; the ringtone actions park their request in
 * pendingRequestCode and pendingTrackIndex until a permission result comes back.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own button click listener and also the adapter's item click and context menu
 * listener, which is why updateAdapter passes this three times to the PlaylistAdapter constructor.
 */
public class Radio109425 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Supplies the base activity with the class names held in the activity_000_classes string
     * array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * place here that uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Used for PLAYLIST_LOADED, so a freshly loaded playlist always starts with repeat off
     * whatever mode was set earlier.
     */
    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Inner class, so it reads and replaces the activity's playlist and audioService directly;
     * onStart registers it for the five PlaylistManager actions compared below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED arrives after a LOAD request from startPlaylistLoad; the loaded
            // playlist replaces the shown one, is handed to the service when allowed, and is saved
            // again.
            if ("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before playlist is replaced, because it compares the service's
                // playlist with the old one. It is true only when a service is bound and that
                // service holds no playlist or one isSameAs the playlist shown so far, so a
                // service busy with another playlist is not taken over.
                boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode mode = getRepeatModeDefault();
                // Shuffle comes from getPlaylistMode, so a PLAYLIST_MODE value saved in
                // preferences overrides whatever mode the loaded playlist carried.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager and this activity exchange playlists through this static slot; a
                // null result leaves the current playlist and the screen untouched.
                Playlist pl = Radio109425_PlaylistManager.getLoadedPlaylist();

                if (pl != null)
                {
                    // Set the current playlist
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter update so that, when the service already plays
                    // an isSameAs playlist, the new list's current index is moved onto the
                    // service's track before the rows are drawn.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // Re-saving right after a load writes the list back with the repeat and
                    // shuffle modes that were just applied.
                    savePlaylistToFile();

                    // Hands the list to the service even when syncPlaylistWithService returned
                    // early, which happens when the service holds a different playlist that is
                    // still isSameAs the previous one.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes title, time and play or pause buttons now that the service may be
                    // playing this playlist.
                    refreshPlayback();

                    // If we are paused, start the blinker
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist to load, the list is rebuilt from resources;
                // startPlaylistExpand also shows the refresh progress, which the EXPANDED or
                // ERROR_EXPANDING branch hides again.
                startPlaylistExpand();
            }
            else if ("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the PLAYLIST_LOADED branch with two differences: repeat mode is set to
                // OFF inline, and nothing is saved here because startPlaylistExpand asked the
                // manager to save after expanding.
                boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio109425_PlaylistManager.getLoadedPlaylist();

                if (pl != null)
                {
                    // Set the current playlist
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updateAdapter();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was produced, so the refresh action stops spinning
                // once expansion ends either way.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as the name of a PlaylistStatus constant; a missing extra
                // skips the whole switch.
                String strStatus = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");

                if (strStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    // Only ERROR_EXPANDING changes the screen, by stopping the refresh progress
                    // that startPlaylistExpand began; save and load errors are accepted without
                    // any visible change.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the results from SetRingtoneService; onStart registers it for RINGTONE_SET and
     * ERROR, onStop unregisters it, and neither action changes the screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvanix.mississippiusa.SetRingtoneService.ERROR".equals(action))
            {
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
     * Reacts to the audio service's broadcasts; onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlaylistActive needs a bound service whose playlist isSameAs the shown one, so
            // broadcasts about another screen's playlist leave this screen's controls alone.
            if (!isPlaylistActive())
                // The state changes only affect our current track,
                // so if we are not shown, do nothing
                return;

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");

                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the service must always send a
                // valid PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);

                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // An asynchronous track is being prepared
                        // Make sure it's the pause button showing
                        updateControls(true);

                        // Stop the blinker and show the time
                        if ((blinkTimer != null) && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Set the seekbar position to 0
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                    }
                    break;

                    case Playing:
                    {
                        // refreshPlayback schedules progressRunnable when the service is playing
                        // and the time view exists, which keeps the time text ticking once per
                        // second.
                        refreshPlayback();
                        updateControls(true);

                        // Turn off the blinker now that the track is playing
                        if ((blinkTimer != null) && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused:
                    {
                        // We've paused a track
                        // Make sure it's the play button showing
                        updateControls(false);

                        // Kick off the blinker if it isn't already going
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;

                    // Stopped resets position, time and buttons to their idle look and clears the
                    // title unless it already shows the no-track placeholder.
                    case Stopped:
                    {
                        // The track has stopped
                        // Make sure it's the play button showing
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updateControls(false);

                        // Stop the blinker and show the time
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                    }
                    break;
                }

                // Get the audio list adapter and tell it to update itself
                // since the current track's state has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION is passed both to the seek bar and, formatted by TimeFormatter, to
                // the time text; a missing extra counts as 0.
                if (seekBar != null)
                {
                    // The current track's playback position has changed
                    // so update the seekbar with the new position
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(formatMiliSeconds(position));
                }
                else
                {
                    // The current track's playback position has changed
                    // so update the time text with the new position
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setTimeText(formatMiliSeconds(position));
                }
            }
            else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The audio service is notifying us that the
                // "Now Playing" text for the current item has changed
                String nowPlayingText = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. With the service stopped,
                // any other text is blanked unless the title already shows no_track: for example
                // statusText "Song A" and new text "Song B" give "", while statusText equal to
                // no_track keeps "Song B".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; without a message the title is
                // left as it was.
                String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Builds the controls, restores the saved dialog and status fields, then chooses between
     * building the playlist at once, loading it through the manager, or waiting for a load already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109425_activity_title);

        // The controls layout is inflated into the music_controls stub; NO_ID keeps the inflated
        // root's own id instead of giving it a new one, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields and also looked up lazily in updateControls; onClick tells
        // the buttons apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without checking for null, so the layout set
        // by setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks defaultColor as unset; the value from AppInfo.getAppNameResId is later passed
        // to AppInfo.getAppName when building share text that would otherwise be empty.
        if (defaultColor == -1)
            defaultColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;

        // These keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html", or the values come back as null, false or 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track-info fetch was running when the activity was
            // torn down; it counts as getting track info so the playlist load below is not limited
            // to a day.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags carry the refresh action's state across recreation, because
            // onCreateOptionsMenu reads them to keep or remove the refresh item and to start its
            // progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            // -1 means no track was requested; a non-negative index is played once by
            // updateAdapter or onServiceConnected and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;

        // Playback starts by itself only on a fresh launch: recreation after a configuration
        // change brings a saved state, and a launch from the notification sets fromNotification,
        // and both leave autoPlayOnStart false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Radio109425_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track type and file arrays whether the playlist has to go through
            // the manager; when it does, the refresh menu action is also shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109425_track_types, R.array.Radio109425_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload a day-old playlist unless track info is being shown
                startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the list is filled here without any manager round trip or broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio109425/radio_playlist_481490_504518_109425";

                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                                                                             R.array.Radio109425_track_files,
                                                                             R.array.Radio109425_track_titles,
                                                                             R.array.Radio109425_track_descriptions,
                                                                             R.array.Radio109425_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id startPlaylistExpand gives its
                // playlist and the one sent as PLAYLIST_ID in the download-and-play intent.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            // On a fresh start with the manager busy, the flags are computed here because the
            // saved-state branch did not restore them.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio109425_track_types, R.array.Radio109425_track_files);

            // If the manager is expanding, progress is requested now; showRefreshProgress defers
            // it through startProgressWhenReady until the menu exists.
            if (Radio109425_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarColor to take its colors from the toolbar theme;
        // onToolbarSwatchReady may later call it again with a real color.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio109425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" argument to decide whether the parent
        // activity can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the toolbar menu from radio_list_options_menu, then removes the share and refresh
     * items when their flags are off.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction starts as true and nothing in the activity changes it, so the share item
        // stays and is pinned to the toolbar with its share icon.
        if (showShareAction)
        {
            // Set share icon to action bar
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is true only for an expandable playlist; otherwise refreshMenuItem
        // becomes null, so showRefreshProgress and hideRefreshProgress only update
        // startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startProgressWhenReady is set when showRefreshProgress ran before the menu existed,
            // so the deferred progress starts as soon as the item is available.
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * These are managed dialogs: the activity calls this only the first time an id is shown and
     * keeps the dialog until removeDialog, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill its texts and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing showingTrackInfo on OK or cancel stops onPrepareDialog from
                        // refilling the fields and stops onSaveInstanceState from recording a
                        // scroll position.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                // The id is copied into a final local so the anonymous cancel listener can remove
                // this dialog.
                final int dlgId = id;

                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item; removeDialog makes the next showing build a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(dlgId);
                        }
                    }
                });

                dialog = pd;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog this copies the stored track info into the views; for the progress
     * dialog preparing it is what starts the fetch, so each showing launches a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Each section (artist, album, year, the shoutcast field and description) is shown
            // only when its string is non-null and non-empty, otherwise its heading, line and text
            // are all set to GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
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
                        // Returns only after the description, the last section, so leaving early
                        // skips nothing.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            // pendingTrackInfoItem is set by the track info context menu item or restored from
            // saved state before the progress dialog is shown.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // Live streams get status-page statistics instead of tags; when the uri equals
                // lastBadHtml, the query is skipped and the dialog opens at once with
                // DownloadResult.empty().
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        // trackInfoTask keeps the running task so the cancel listener and
                        // onDestroy can stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio109425StatusPageCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                TrackInfoCallback listener = new Radio109425TagsCallback(this, item);

                // Assets are read from the APK; with playlist.folder "radio" and uri "a.mp3" the
                // path opened is "radio/a.mp3", and a null or empty folder opens "a.mp3" as it is.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio109425TitleOnlyTrackInfo(this, item));
                        }
                        return;
                    }
                }

                // Any other item is queried through its uri with the same tags callback.
                ShoutcastTask remoteTask = new ShoutcastTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed;
            // posting lets showDialog finish before the removal runs.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Cancels any running track-info task so its callback no longer reaches this activity; the
     * service binding itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        String name = "Radio";
        name = name.toLowerCase();

        return name + "_event";
    }

    /**
     * Shuffle items fall through to the base class because handled stays false; repeat items are
     * handled only when a playlist exists; the rest are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;

        switch (id)
        {
            case R.id.shuffle_mode_off:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.refresh:
            {
                // The scroll position and player state are saved before the list is rebuilt by the
                // expansion.
                savePlaylistIndex();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share:
            {
                // Share text is built from the service when it has a track: with now playing text
                // "Song" it becomes the listening_to string for "Song", followed by a space and
                // the uri when the current item is remote.
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    text = audioService.getNowPlayingText();
                    // Text equal to the no_track placeholder counts as no text, so only the remote
                    // uri, if any, is shared.
                    if (text != null && text.length() > 0 && (!text.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, text);
                    else
                        text = "";

                    // If there is a link associated with the current track,
                    // add it to the text string
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // Just get whatever is the currently selected item
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = getListeningText(playlist.getCurrentItem());
                }

                // When every source is empty, the share names the app instead, so the sent text is
                // never empty.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sharingIntent);

                handled = true;
            }
            break;

            case R.id.goto_current_track:
            {
                // This item always shows the no_current_track toast and scrolls nowhere.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
            }
            break;
        }

        // An item handled here returns true; otherwise the base class decides, and false is
        // returned only when it also declines.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Dispatches by view id; play, pause and stop need a bound service, while previous and next
     * fall back to moving the selection locally.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            // The shown playlist is handed to the service before play, so pressing play switches
            // the service to this screen's list; TRACK_INDEX is the selected index, or 0 without a
            // playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // isPlaylistActive already guarantees audioService is non-null, so the service's own
            // previous action can be used; otherwise only the selection moves and the list is
            // redrawn.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the mode through getPlaylistMode, so a saved preference decides
            // which way it flips, not only the playlist's field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
            // mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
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

    /**
     * True only when a service is bound, a playlist is shown and the service's playlist isSameAs
     * it; most UI updates from the service are gated on this.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M on, changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
    
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (tm==null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

   
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Builds "title (album, artist, year)" with empty parts left out, then appends the uri for
     * remote items; with no title only the uri is used. Example: title "Song", album "", artist
     * "Band", year "1999" gives "Song (Band, 1999)". The result is always wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if (trackTitle == null || trackTitle.length() == 0)
            {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0)
                    text = item.uri;
            }
            else
            {
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                // hasStream is true when item.year is non-empty; the year is the last part inside
                // the parentheses.
                boolean hasStream = ((item.year != null) && (item.year.length() > 0));
                text = trackTitle;

                if (hasAlbum || hasArtist || hasStream)
                {
                    text += " (";

                    if (hasAlbum)
                    {
                        text += item.album;
                        if (hasArtist)
                        {
                            text += ", " + item.artist;
                            if (hasStream)
                                text += ", " + item.year;
                        }
                        else if (hasStream)
                            text += ", " + item.year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text += item.artist;
                            if (hasStream)
                                text += ", " + item.year;
                        }
                        else if (hasStream)
                            text += item.year;
                    }

                    text += ")";
                }

                // Add a URI if there is one
                if (item.isRemote())
                {
                    // Appends only in the titled branch, so an untitled remote item does not get
                    // its uri twice.
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Saving on every pause keeps the scroll position and player state current even if the process
     * is killed afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * On return from the background an expandable playlist is brought up to date: an EXPANDED
     * status triggers a new expansion and a SAVED one a reload with the one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio109425_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back; the track info strings are kept so a reopened info
     * dialog can be refilled without fetching again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate see that a track-info fetch was in progress and
        // restore it.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is open; otherwise the last
        // stored trackInfoScrollY is kept in memory and not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The request codes are the menu group ids that setRingtoneWithPermission passes to
     * requestPermissions, so each grant resumes the matching ringtone type for pendingTrackIndex;
     * other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case MENU_NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;

            case MENU_ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or refused, so a later result
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads the player type, binds the audio service once, registers the three local receivers,
     * and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is already pending; both flags are
        // cleared again only in onStop after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind the audio service
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 3, the same value assigned to
            // audioService.playerType throughout this activity.
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is null only when nothing is registered, so a receiver is never
        // registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService is cleared only in onDestroy, so after a restart this can refresh from the
        // previously bound service before the new connection is reported.
        refreshPlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the sync task, the binding and the receivers taken in onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && (!Radio109425_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistToFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Clearing the cached views makes setTrackTitle and the Stopped branch look them up again;
        // with trackTitleView null, refreshPlayback also sets the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This handles the return from an activity for which we've requested
     * a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RINGTONE_REQUEST_CODE)
        {
            // If we were asking for the WRITE_SETTINGS permission
            // and now it is available, then continue whatever
            // we were doing.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means no swatch color; a real color is also painted behind the music controls before the
     * control icons are tinted.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int color)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(color);
    }

// ================================
// Implementation stuff goes here
// ================================
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Dialog ids for the managed track info dialog and its progress dialog, used with showDialog,
     * removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Context menu group ids; the first three also serve as the permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private static final int MENU_RINGTONE_GROUP_ID = 1;
    private static final int MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int MENU_ALARM_SOUND_GROUP_ID = 3;
    private static final int MENU_SHARE_SOUND_GROUP_ID = 4;
    private static final int MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int MENU_PLAY_TRACK_GROUP_ID = 14;
    private static final int MENU_RESUME_TRACK_GROUP_ID = 15;
    private static final int MENU_PAUSE_TRACK_GROUP_ID = 16;
    private static final int MENU_STOP_TRACK_GROUP_ID = 17;
    private static final int MENU_RESET_PROGRESS_GROUP_ID = 18;
    private static final int MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Ringtone kinds sent to SetRingtoneService; getRingtoneTypeName throws
     * IllegalArgumentException for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Root view of the track info dialog, set in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info texts and scroll position, saved with the instance state so the info dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a fetch is requested or running.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen by isNewBadHtml; a uri equal to it
     * skips the status-page query.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu is not built yet or the refresh item was removed; showRefreshProgress
     * then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when the two are isSameAs.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int defaultColor = -1;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 50;

    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;
    /**
     * Tint colors, recomputed by applyToolbarColor before they are used.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnection; serviceBinding
     * marks a bind requested but not yet released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private PlaylistLoader playlistLoader;
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * A track index from the launch intent to play once; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips blinkVisible and shows or hides the time text, so a paused track's time
     * blinks until the timer is stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * One file name shared by loading, saving, expanding and the load intent inside
     * download-and-play requests.
     */
    private static final String DEVICE_PLAYLIST = "Radio109425_playlist.json";

    // Updates the seek bar and the elapsed time once per second while playing
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(formatMiliSeconds(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the progress once per second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(formatMiliSeconds(pos));
                    else
                        setTimeText("0:00");

                    // Without a seek bar the same once-per-second update is posted on the time
                    // view instead.
                    if (audioService.isPlaying())
                    {
                        // Update the progress once per second
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Thin wrapper so all position texts use the same TimeFormatter output.
     */
    private static String formatMiliSeconds(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and a file
     * exists at the service's item path.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Saving goes through the manager service with DEVICE_PLAYLIST as the file name; the result
     * comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.action.SAVE", null, this, Radio109425_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", DEVICE_PLAYLIST);

        // Makes the current playlist the one that
        // will be saved by the playlist manager
        Radio109425_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Does nothing unless this screen's playlist is the service's; then it updates title, time and
     * buttons and starts the progress ticks while playing.
     */
    private void refreshPlayback()
    {
        if (audioService != null)
        {
            if (isPlaylistActive())
            {
                // We may or may not be playing the current track at the moment,
                // but we need to see if there is a valid position so we can
                // update the time view
                if (audioService.hasTrack())
                {
                    // The title is copied from the service only when the title view is not cached,
                    // which happens after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        // Update the progress once per second if there is a timeview to update
                        if (timeCurrentView != null)
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    setTimeText("0:00");

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause swap visibility; pause shows only when started is true and this playlist is
     * the active one, so a service playing another screen's list leaves play visible.
     */
    private void updateControls(boolean started)
    {
        boolean isPlayingThis = (started && isPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMs is passed through
     * as MAX_AGE_MILLISECS.
     */
    private void startPlaylistLoad(long maxAgeMs)
    {
        Intent loadIntent = new Intent("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.action.LOAD", null, this, Radio109425_PlaylistManager.class);

        // Set the playlist's filename
        loadIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", DEVICE_PLAYLIST);
        loadIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * list index and handles the pending auto-play.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio109425));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's private file, separate from the PREF_FILE_NAME file
        // that getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play waits for both a playlist and a bound service; otherwise the flags stay set so
        // onServiceConnected can act on them.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Playing starts only when the service is stopped, or paused on another playlist,
                // so music already playing or paused on this list is not restarted.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!trackIsPlaying)))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track wins over autoPlayOnStart, and both are consumed here
                // whether or not playback started.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!trackIsPlaying)))
                    playTrack(0);
            }
            else
                return;

            autoPlayOnStart = false;
        }
        else
            return;
    }

    /**
     * savePlaylistIndex writes the two key names below into getPreferences, not into the file
     * named here that getPrefs opens.
     */
    private static final String PREF_FILE_NAME = "com.fenvanix.mississippiusa.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. A saved string that names no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);

        if (saved != null)
        {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The mode is set on both the shown playlist and the service's playlist, and stored under
     * PLAYLIST_MODE so getPlaylistMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat mode goes to the service first, then the shown playlist, and is stored under
     * REPEAT_MODE; the toast is shown only for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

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

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Hands the given playlist to the audio service, keeping the
    // service's current track selected when it is still in the list
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                // Index reconciliation is skipped when the service's playlist isEqualTo the
                // activity's playlist field; PLAYLIST_LOADED and PLAYLIST_EXPANDED assign that
                // field before calling, so this also compares against newPlaylist.
                Playlist.ensureInitialized();

                if (!currentPlaylist.isEqualTo((Object) playlist))
                {
                    // A service playlist that is not isSameAs the new one is left alone, and the
                    // method returns without handing the list over.
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int index = currentPlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item at it is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // by identity, then by uri. Example: the service plays X, X sits at 2 in the
                    // new list, so index becomes 2.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ends a track-info fetch: clears the task state at once and posts the dialog work to handler,
     * so it runs on the activity's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Dismiss the current progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // DownloadResult.empty() is compared by reference, so only that exact instance
                    // or null counts as no data.
                    if (info == null || info == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        // The stream's song title, when present, goes two line breaks below the
                        // item title; for "Station" and "Song" the text is "Station", a blank
                        // line, then "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines of station statistics: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                            ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream info carries no artist, album or year, so those three are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scrollpos
                    trackInfoScrollY = 0;
                    // Throw up the dialog with whatever we have
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so each caller tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A null uri is never new, so items without a uri never start a status-page query.
     */
    private boolean isNewBadHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package; the answer returns through onActivityResult with RINGTONE_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // Declining, cancelling or any other button clears the parked request so
                    // onActivityResult will not resume it.
                    case Dialog.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                    }
                    break;

                    default:
                    case Dialog.BUTTON_NEUTRAL:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        },
                          new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles update the message on
     * screen instead of queuing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A negative position is ignored; any other tap plays that track through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        // Clicking an item starts it
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which is
     * how onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu entries are added without a playlist or for a position outside it.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // showRingtoneMenu, showNotificationMenu and showAlarmMenu start as false and only
        // showShareMenu as true; the ringtone entry also needs phone service.
        if (showRingtoneMenu && hasPhoneService())
            menu.add(MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationMenu)
            menu.add(MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmMenu)
            menu.add(MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareMenu)
            menu.add(MENU_SHARE_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Reads the row from getItemId and the action from getGroupId; -1 and unknown groups go to the
     * base class, and every other path returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int menuId = item.getGroupId();
        final int trackIndex = position;
        AudioItem audioItem = null;
        PendingIntent playPendingIntent;

        switch (menuId)
        {
            case MENU_RINGTONE_GROUP_ID:
            {
                // The same flag that adds the entry is checked again, and the write-settings grant
                // is checked before the storage permission step.
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(MENU_RINGTONE_GROUP_ID, position);
                    else
                        requestWriteSettingsPermission(MENU_RINGTONE_GROUP_ID, position);

                    return true;
                }
            }
            break;

            case MENU_NOTIFICATION_SOUND_GROUP_ID:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(MENU_NOTIFICATION_SOUND_GROUP_ID, position);
                    else
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND_GROUP_ID, position);
                    return true;
                }
            }
            break;

            case MENU_ALARM_SOUND_GROUP_ID:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(MENU_ALARM_SOUND_GROUP_ID, position);
                    else
                        requestWriteSettingsPermission(MENU_ALARM_SOUND_GROUP_ID, position);
                    return true;
                }
            }
            break;

            case MENU_SHARE_SOUND_GROUP_ID:
            {
                if (showShareMenu)
                {
                    // A missing playlist or row item shows an error toast and shares nothing;
                    // otherwise getListeningText supplies the text.
                    String text = null;
                    int errorResId = 0;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null)
                            text = getListeningText(selectedItem);
                        else
                        {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (errorResId != 0)
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                    if (text != null)
                    {
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            case MENU_TRACK_INFO_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Selecting the item parks it and shows the progress dialog;
                        // onPrepareDialog then starts the matching fetch.
                        selectedItem.type.isLiveStream();

                        pendingTrackInfoItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
            }
            break;

            case MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
            {
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(trackIndex);
                // Only downloadable, non-live items can be downloaded; anything else falls through
                // to return true with no action.
                if (audioItem == null || (!audioItem.isDownloadable()) || audioItem.type.isLiveStream())
                    break;

                // The pending intent asks AudioService to play this index once the download
                // finishes; without it an error toast is shown.
                playPendingIntent = getPlayDownloadedTrackPendingIntent(audioItem, trackIndex);

                if (playPendingIntent != null)
                {
                    // A bound cache service is called directly; otherwise the same request goes to
                    // AudioCacheService as a DOWNLOAD intent carrying the uri, AUTOPLAY and the
                    // play intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    }
                    else
                    {
                        intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", playPendingIntent);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    int errorResId = R.string.error_unable_to_start_audio_service;

                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

            case MENU_DOWNLOAD_GROUP_ID:
            {
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || (!audioItem.isDownloadable()) || audioItem.type.isLiveStream())
                    break;
                if (audioCacheService != null)
                {
                    audioCacheService.queueDownload(audioItem.uri);
                }
                else
                {
                    intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one nothing is sent.
            case MENU_CANCEL_DOWNLOAD_GROUP_ID:
            {
                if (playlist == null || audioCacheService == null)
                    break;
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    break;
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }

            case MENU_DELETE_DOWNLOAD_GROUP_ID:
            {
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    break;
                // Deleting works bound or not, falling back to a DELETE intent with the item's
                // uri.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(audioItem.uri);
                }
                else
                {
                    intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);

                    startService(intent);
                }
                return true;
            }

            case MENU_RESET_PROGRESS_GROUP_ID:
            {
                if (playlist == null || audioService == null)
                    break;

                boolean handled = false;
                Playlist currentPlaylist = playlist;

                // The track counts as playing when this playlist is the service's and the row is
                // its current index.
                boolean trackIsPlaying = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex);

                // For the playing track the service's position is reset and auto-play turned off;
                // in both cases the cached progress for the uri is set to 0 when the cache service
                // is bound.
                if (trackIsPlaying)
                {
                    // Track is currently playing, so stop the audioservice and then reset the progress
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);

                    handled = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    handled = true;
                }

                // The list is redrawn only when something was reset, so the rows show the cleared
                // progress.
                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

            case MENU_STOP_TRACK_GROUP_ID:
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        // Stop and pause act only on the service's current track; for any other
                        // row nothing is sent.
                        if (trackIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            case MENU_PAUSE_TRACK_GROUP_ID:
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (trackIsPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            case MENU_PLAY_TRACK_GROUP_ID:
            case MENU_RESUME_TRACK_GROUP_ID:
            {
                // Play and resume share playTrack, which restarts at the given index.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the pending intent the cache service fires after a download: play trackIndex with
     * this playlist's id, and carry a nested pending intent that reloads DEVICE_PLAYLIST.
     */
    private PendingIntent getPlayDownloadedTrackPendingIntent(AudioItem item, int trackIndex)
    {
        // Each pending intent takes a new request code from RequestCodes, because pending intents
        // with the same code and an equal intent are shared rather than kept separate.
        final int playRequestCode = RequestCodes.next();

        Playlist currentPlaylist = playlist;

        Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);

        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

        if (currentPlaylist != null)
        {
            String id = currentPlaylist.id;
            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", id);
        }

        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109425_PlaylistManager.getActionPrefix());

        String title = item.title;

        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
        Intent loadIntent = Radio109425_PlaylistManager.createLoadIntent(this, DEVICE_PLAYLIST);
        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

        return playPendingIntent;
    }

    /**
     * Selects the track, hands the shown playlist to the service and sends a play intent with
     * TRACK_INDEX; a null adapter item stops before anything is sent.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null)
            return;

        if (audioService != null)
        {
            // Start the AudioService with an intent that will
            // start playing the specified track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Setting the track title view to null causes
            // the next call to refreshPlayback() to set the
            // title text to the now playing text in the
            // audio service.
            trackTitleView = null;

            // When unbound, the play intent is also used to bind; onServiceConnected then calls
            // refreshPlayback.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlayback();
        }
    }

    /**
     * Looks the time view up lazily because onCreate does not cache it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText keeps the text even when no view exists, so it survives in the instance state and
     * is shown again by onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connection, keeps the service reference, refreshes controls, restarts the blinker for a
     * paused active track, and shares playlists with the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initialize the audio timer with the current track's info if needed
            refreshPlayback();

            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    // The track is paused, so get the blinker started
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service receives this screen's playlist; a service already holding an
                // isSameAs playlist lends its instance, so activity and service then work on the
                // same object.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // As in updateAdapter, this plays only when the service is stopped, or paused on
                // another playlist. An explicit AutoPlayTrack wins over autoPlayOnStart, and both are
                // consumed.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to "audio_cache.dat" before merging
     * "Radio109425_cache.dat" into it; the order matters because the merge goes into the selected
     * cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109425_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * phone service for the ringtone kind, toasting the first failure; only then is
     * SetRingtoneService started.
     */
    private void setRingtoneFromTrack(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RINGTONE_TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                // The service gets the item, the playlist folder and the ringtone kind as extras.
                serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

    }

    /**
     * -1 takes the text color of the toolbar theme, any other value is used as given; the result
     * tints the play, pause and stop icons, the title and the time text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            primaryColor = color;

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The accent color is derived from the primary color through the same toolbar theme.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(primaryColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Parks the request, then checks WRITE_EXTERNAL_STORAGE: without it the user may first see a
     * rationale dialog and the request code is the menu group id; with it the ringtone is set at
     * once and the parked request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            case Dialog.BUTTON_POSITIVE:
                            {
                                // The request uses pendingRequestCode, so
                                // onRequestPermissionsResult can tell which ringtone kind to set.
                                ActivityCompat.requestPermissions(Radio109425.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                            }
                            break;

                            default:
                            case Dialog.BUTTON_NEUTRAL:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                                  new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            switch (requestCode)
            {
                case MENU_RINGTONE_GROUP_ID:
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND_GROUP_ID:
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case MENU_ALARM_SOUND_GROUP_ID:
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Turns a ringtone kind into its display name for the error toasts; any other kind throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeResId;

        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                typeResId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A fresh automatic-expand
     * playlist is placed in the shared slot first, then the array ids, file name and
     * SAVE_AFTER_EXPANDING travel as extras, and the refresh progress is shown until EXPANDED or
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.fenvanix.mississippiusa.Radio109425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109425_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio109425/radio_playlist_481490_504518_109425";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio109425_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109425_track_files);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109425_track_titles);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109425_track_descriptions);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109425_track_types);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", DEVICE_PLAYLIST);
        expandIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * When the refresh item is missing, the progress is deferred by setting
     * startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred flag, so a progress requested before the menu existed will not
     * start later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index; playlist.playerState must be non-null here.
     */
    private void savePlaylistIndex()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with
    // the files on disk and the track the audio service is playing
    final class CacheSyncTask extends AsyncTask
    {
        Radio109425 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // A cached entry counts as usable only when storageAvailable is true and its file
                // exists; downloadAllowed gates re-queuing of QUEUED entries.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With a foreign playlist in the service, AudioItem.empty() stands for the
                    // current item, so no row is treated as the playing one.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A ready entry whose file cannot be used is marked not ready; a
                            // DOWNLOADED entry becomes ready when its file is usable and otherwise
                            // goes back to NONE.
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
                                    activity.audioCacheService.setItemReady(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise.
                        if (isActivePlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only file availability is reconciled; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.ready)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemReady(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemReady(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any cache entry was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
