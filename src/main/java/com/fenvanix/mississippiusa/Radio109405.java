/*
 * Presents one radio station's playlist as a RecyclerView list with play, pause and stop controls,
 * leaving playback to a bound AudioService and mirroring its progress through local broadcasts.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded and expanded by the Radio109405_PlaylistManager service. That service's
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the new list into the activity and hand it
 * to the audio service. Playback state comes back through AudioServiceReceiver, which updates the
 * title, time text, seek bar and play/pause buttons only while the service is playing this
 * activity's playlist. Row context menus lead to track-info loaders shown in managed dialogs, a
 * permission chain for setting ringtones, sharing, and cache downloads. onStart binds the service
 * and registers three receivers; onStop saves an expandable playlist, unbinds and unregisters
 * them.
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
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter listener
 * interfaces, so refreshList passes this same instance to the adapter three times: as context, as
 * item-click listener and as context-menu listener.
 */
public class Radio109405 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean featureEnabled = true;

    // Constants for context menu
    final static int GROUP_SET_RINGTONE = 1;
    /**
     * Context menu items carry their action in the group id and the playlist position in the item
     * id. The three sound groups (1, 2, 3) also serve as runtime permission request codes:
     * requestRingtonePermission passes the group as requestCode, and onRequestPermissionsResult
     * switches on the same values.
     */
    final static int GROUP_SET_NOTIFICATION_SOUND = 2;
    final static int GROUP_SET_ALARM_SOUND = 3;
    final static int GROUP_SHARE = 4;
    final static int GROUP_SHOW_TRACK_INFO = 6;
    final static int GROUP_DOWNLOAD = 11;
    final static int GROUP_CACHE = 12;
    final static int GROUP_DELETE_FILE = 13;
    final static int GROUP_PLAY = 14;
    final static int GROUP_PLAY_OLD = 15;
    final static int GROUP_PAUSE = 16;
    final static int GROUP_STOP = 17;
    final static int GROUP_RESET_PROGRESS = 18;
    final static int GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the ringtone flow.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the Activity managed-dialog API. DIALOG_GETTING_TRACK_INFO is a progress dialog
     * whose onPrepareDialog step starts the loader for pendingTrackItem. DIALOG_TRACK_INFO then
     * shows the trackInfo* fields that the loader callback filled in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly every
     * method null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo* values back the track info dialog. showTrackInfo fills them, onPrepareDialog
     * reads them, onSaveInstanceState stores them, and onCreate restores them so an open dialog
     * survives recreation. trackInfoScrollY is the vertical scroll of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read in onPrepareDialog, cleared by showTrackInfo or a cancel, and saved as the
     * "GettingTrackInfo" parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Volatile because the value may be read from threads other than the main one. isNewHtml
     * compares against it, and it is saved under "LastBad7Html".
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * refreshVisible records a refresh animation asked for before the options menu existed;
     * onCreateOptionsMenu replays it. needRefresh decides whether the refresh item stays in the
     * menu at all.
     */
    private boolean refreshVisible;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app-name resource id, which the
     * share actions use for their fallback text.
     */
    int stationId = -1;
    /**
     * Carries a pending ringtone request across permission dialogs and the settings screen.
     * pendingRingtoneType holds the menu group and pendingPermissionType holds the playlist
     * position; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB defaults (alpha 0xdf over white) that stay in use until applyToolbarColors replaces
     * them from the toolbar theme or swatch.
     */
    private int normalColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private boolean timeBlinkState = false;
    private final Handler handler = new Handler();
    /**
     * Stored in onCreate and not read elsewhere in this class.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshList consumes it exactly once, whichever first finds both the playlist and the
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with this activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes a reference to the service; its get() may return null, which is
            // why the checks below still test audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused playback of this playlist is shown by blinking the time text.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // If the service already holds an equivalent playlist, the activity adopts the
                    // service's instance so the current index and state match. If the service
                    // holds a different non-empty playlist, neither side is replaced.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this activity's playlist
                    // becomes the service's, with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over autoPlayOnStart. Playback
                // starts only if the service is stopped, or is paused on another playlist, so an
                // ongoing session is not interrupted. Both flags are then cleared so refreshList
                // cannot start the track again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Fresh launches (autoPlayOnStart) begin at track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, used by the cache actions and CacheSyncTask when
     * present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this station's own cache file is
            // merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109405_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the loader reference on disconnect keeps it from outliving the cache
            // service it used.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; stopTimeBlink forces it back to
     * VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Updates the current time text and the seek bar once per second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so the loop
        // ends on its own after a pause or stop. The seek bar and time text are updated when the
        // seek bar exists; otherwise only the time text is. A position of -1 is shown as "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text such as title "Song", album empty, artist "Band", year "1999" giving "Song
     * (Band, 1999)". Remote items get their uri appended after a space. With no title the uri
     * alone is used. The result is always wrapped in the listening_to string, even for a null
     * item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                String artists = item.artist;
                boolean showArtists = ((artists != null) && (artists.length() > 0));
                String genres = item.year;
                boolean showGenres = ((genres != null) && (genres.length() > 0));
                boolean hasData = (showAlbum || showArtists || showGenres);

                if (hasData) {
                    // The parenthesised part lists the non-empty fields in album, artist, year
                    // order, separated by ", ".
                    title += " (";

                    if (showAlbum) {
                        title += album;
                        if (showArtists) {
                            title += ", " + artists;
                        }
                        if (showGenres) {
                            title += ", " + genres;
                        }
                    } else if (showArtists) {
                        title += artists;
                        if (showGenres) {
                            title += ", " + genres;
                        }
                    } else if (showGenres) {
                        title += genres;
                    }

                    title += ")";
                }

                // Remote items append their uri, so the shared text contains something a recipient
                // can open.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title the uri alone is used, if non-empty.
                String path = item.uri;

                if ((path != null) && (path.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, after write-settings access. If storage write is already
     * granted, the sound is set at once and the pending state cleared. Otherwise a permission
     * request is made, with or without a rationale dialog first, and onRequestPermissionsResult
     * finishes the work using pendingPermissionType as the position.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPermissionType = position;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRingtoneType, the group id (1 to 3), as
                                        // request code so onRequestPermissionsResult can pick the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio109405.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Same request code rule as the rationale path: the group id becomes the
                // requestCode.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; other values do nothing.
            switch (type) {
                case GROUP_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete here, so the pending pair is reset to -1.
            pendingRingtoneType = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * along. onCreate passes 0 when track info is being restored and one day otherwise. The answer
     * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.LOAD", null, this, Radio109405_PlaylistManager.class);

        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109405_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Completion point for every track-info loader callback, which receives this activity. Work is
     * posted to the main handler so dialog calls happen on the UI thread. The loader and pending
     * item are cleared first so a later cancel does nothing.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        // The handler is final and initialised at construction, so the null test never fails; the
        // post is what matters.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title, shoutcast;
                    // DownloadResult.empty() is compared by reference. An empty or null result
                    // shows only the item title and no status block.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String sep = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Track A" give "Station", a
                        // blank line, then "Track A". With no song title only "Station" is shown.
                        title = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // rows for loader results.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist. It then stores
     * the mode name under "PLAYLIST_MODE", where getDefaultPlayOrder reads it back on later builds
     * and reloads. An empty or null toastMsg suppresses the toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit() writes synchronously, so the saved mode is in place before any reload reads it.
        SharedPreferences preferences = getPlaybackPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setPlayOrder for repeat mode: service, local playlist, then the
     * "REPEAT_MODE" preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlaybackPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * The one click listener is attached to both buttons and tells them apart by the which
     * argument. Back or outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        Dialog dialog;

        // Positive and negative both go through the same listener, which tells them apart by the
        // which argument.
        alertDialog.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Button views are looked up
     * lazily because onStop does not null them and the layout may not have them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another playlist counts as not playing here, so this screen still
        // offers Play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty name, and a file present at the path the cache
     * service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True for any non-null value that differs from lastHtml, including when lastHtml is still
     * null.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * First step of the ringtone chain on devices where canWriteSettings is false. Positive opens
     * the system write-settings page for this package; onActivityResult then resumes with
     * requestRingtonePermission. Negative or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPermissionType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI targets this app's own entry in the settings screen.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        startActivityForResult(i, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current
     * track selected when it is part of the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both shown call sites the playlist field already equals newPlaylist, so this check
        // compares the service's list with the new one. A service list that differs and is not
        // equivalent stays in place: the method returns before handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                // A service with no playlist skips all of this and simply receives newPlaylist
                // below.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the item is found in the new list by identity, then
                    // by uri.
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // Example: the service is on index 4, but the new list has that track at index
                    // 2; index 4 fails the areSame test, and the lookup yields 2.
                    if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the player state lets the new list show the same Playing or Paused
                // status as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, an equal one, or an equivalent one; in
            // each case the new list becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so rapid toggles replace the visible text instead of queueing new toasts;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        // The Toast is created with empty text and filled in below, so later calls only change its
        // text.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * swatchColor -1 means no palette color, so the toolbar theme's text color is used when the
     * theme attribute resolves. themeColor is the theme's accent derived from normalColor. Only
     * normalColor tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        // -1 is the "no swatch" value, passed by onCreate and possibly by onToolbarSwatchReady.
        if (swatchColor == -1) {
            int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (style != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            normalColor = swatchColor;
        }

        // themeColor stays equal to normalColor when the toolbar_theme attribute resolves to 0.
        themeColor = normalColor;

        int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (style != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), normalColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        icon = (ImageView) findViewById(R.id.stop);

        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio for the ringtone type. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused for any sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // isGsmPhone is true for any phone type other than NONE, and also when no
                        // TelephonyManager exists. Only the plain ringtone needs it; notification
                        // and alarm sounds do not.
                        if (!isGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service does the file work; results come back as RINGTONE_SET or
                            // ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up the time view lazily, so it still works before or after onStop.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays the requested audio track.
     */
    private void playTrack(int position) {
        // The index is set before the service receives the playlist, so the PLAY intent and the
        // list agree on which track is current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter at the same position; nothing is sent unless both the
        // item and the service exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action and service class come from the bound instance. TRACK_INDEX selects
            // the track inside the playlist just handed over.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes updatePlaybackUi re-read the now-playing text, because
            // it sets the title only when this view is null.
            trackTitleView = null;
            // If the connection was lost, rebinding with the same intent restores callbacks;
            // otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is kept beyond the view: it is saved in instance state and compared against the
     * no_track string by the receivers.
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
     * Callers pass only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander is
     * published as the manager's current playlist before the intent is sent. SAVE_AFTER_EXPANDING
     * makes the manager write the JSON file itself. The PLAYLIST_EXPANDED broadcast delivers the
     * result and stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109405_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio109405/radio_playlist_481490_504518_109405";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads the playlist through this static setter, so it must be set before
        // startService.
        Radio109405_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109405_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109405_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109405_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109405_track_types);

        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109405_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the "listIndex" saved by savePlaybackState. Finally it applies the same one-shot autoplay
     * rule as onServiceConnected, so whichever of playlist and service arrives last starts
     * playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The adapter receives the row layout for this station along with this activity as
            // context and both listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109405));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the playback preferences
        // file used for shuffle and repeat.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Example: launched with AutoPlayTrack=3 while the service is stopped, track 3 plays
            // and both autoplay flags are cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" values.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. Only setPlayOrder writes the key, using name(), so valueOf gets
     * a valid enum name.
     */
    private Playlist.ShuffleMode getDefaultPlayOrder() {
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and the playback state in the activity preferences.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists. A NO_POSITION result, for example
        // with no fully visible row, is stored as 0.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Player state name and current index are saved only when a playlist exists;
                    // listIndex is saved either way.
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
     * Gate for all UI updates that come from the service: they apply only when the service's
     * playlist is equivalent to this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible so a blink cycle cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (M) the system WRITE_SETTINGS access is not a user toggle, so the method
     * reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns true for any phone type other than NONE, or when the telephony service is missing.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, expanding its action view shows the progress animation and
     * clears the flag. Without it, the flag remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * Resets the seek bar and time text to zero; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even without a menu item, so onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshVisible = false;
    }

    /**
     * Updates the UI from information from the audio service
     */
    private void updatePlaybackUi() {
        // Only acts when the service plays this playlist. It sets the title only if the title view
        // was cleared, fills in the current time, and restarts the once-per-second progress loop
        // while playing.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // A position of -1 means unknown and is shown as "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The button state is updated even when the service has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter and asks it to write the JSON
     * file; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.action.SAVE", null, this, Radio109405_PlaylistManager.class);

        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109405_playlist.json");
        Radio109405_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Plays the clicked track.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses the action as group id and the row position as item id;
     * onContextItemSelected decodes both. Nothing is added for an invalid position. The ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109405_activity_title);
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
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return point from the write-settings screen. If access was granted and a request is pending,
     * the chain continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingPermissionType != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingPermissionType);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop are sent as service intents. Prev and next
     * either drive the service, when it plays this list, or only move the local selection and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays something else, prev and next only move this list's
                    // selection, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // A null playlist or any mode other than SHUFFLE turns shuffle on; SHUFFLE
                    // turns it off.
                    if ((playlist == null) || (playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE)) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position put there by onCreateItemContextMenu; -1 marks an
        // item that did not come from that menu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // showDialog triggers onPrepareDialog, which starts the loader for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone chain: write-settings access first, then the storage permission,
                    // then setAsRingtone. Each group repeats this only while its feature flag is
                    // on.
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, position);
                    }
                }
                return true;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            case GROUP_SHARE:
                if (shareEnabled) {
                    // Share text comes from buildNowPlayingText; if it were empty the app name
                    // would be used instead.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play builds a PLAY intent for AudioService. It carries the
                        // position, player type 3, the playlist id, the manager's prefs name, the
                        // title, and a PendingIntent that reloads the saved playlist. The cache
                        // service fires it once the file is downloaded. Each PendingIntent gets
                        // its own RequestCodes.next() value so the two are not matched with each
                        // other.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109405_PlaylistManager.getPrefsName());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio109405_PlaylistManager.loadIntent(this, "Radio109405_playlist.json");
                        intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Without a PendingIntent nothing is downloaded and an error toast is
                        // shown.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service directly when available; otherwise a
                        // DOWNLOAD intent carries the uri, autoplay and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent i = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                            i.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", playIntent);
                            startService(i);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Caching queues the download with no play intent, so nothing starts when
                        // it finishes.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent i = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                return true;
            case GROUP_DELETE_FILE:
                // Requires the bound cache service; without it the action does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case GROUP_PLAY:
            case GROUP_PLAY_OLD:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUP_RESET_PROGRESS:
                // For the service's current track, the player position and the cached progress are
                // both reset to 0. For any other row only the cached progress is reset, and only
                // with a bound cache service. Either way the rows are redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before their listeners are set, the
        // RecyclerView is set up before refreshList can run, and saved state is restored before
        // deciding how to load the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109405_activity_title);

        // The stub becomes the radio_controls layout. setInflatedId(-1), which is View.NO_ID, lets
        // the inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // setHasFixedSize: adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        boolean restoredTrackInfo = false;
        boolean fromBackground = false;
        // Restores the dialog and toolbar state written by onSaveInstanceState. A restored
        // pendingTrackItem means a track-info fetch was in progress, which later forces a fresh
        // playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayOnStart is true only on a fresh launch (no saved state) that did not come
            // from the notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromBackground = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromBackground;

        // If the manager is idle: an expandable playlist is loaded from its JSON file, with the
        // refresh item enabled, while a fixed playlist is built at once from resource arrays. If
        // the manager is busy, its broadcast will deliver the list; a fresh launch still decides
        // whether refresh applies.
        if (!Radio109405_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109405_track_types, R.array.Radio109405_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. Passing 0 while track info is
                // being restored asks for a saved copy of any age to count as too old.
                loadPlaylist((restoredTrackInfo || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);  // one day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio109405/radio_playlist_481490_504518_109405";

                expander = expander.withResources(this, R.array.Radio109405_track_files, R.array.Radio109405_track_titles, R.array.Radio109405_track_descriptions, R.array.Radio109405_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio109405_track_types, R.array.Radio109405_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio109405_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies theme colors until onToolbarSwatchReady supplies a palette color.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused. removeDialog discards one, so the next
     * showDialog creates it again. The track info view is kept in a field for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and discards the dialog, but
                // only while a loader is still running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when shareMenuShown
        // is false.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is true. It is stored so
        // start/stopRefreshAnimation can expand or collapse it, and a pending animation is
        // replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshVisible) {
                startRefreshAnimation();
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

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running loader so its callback cannot open dialogs on a destroyed activity;
        // the service reference is dropped as well.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Unhandled items, and both shuffle items on purpose (handled=false), fall through to the
     * superclass. Refresh saves the list position before re-expanding. Share prefers the service's
     * now-playing text, then the playlist's current item, then the app name.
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
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String s = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String textToShare = audioService.getNowPlayingText();

                    // The placeholder no_track text is never shared. Example: now playing "Song"
                    // from a remote item gives listening_to("Song") plus a space and the item's
                    // uri.
                    if ((textToShare != null) && (textToShare.length() > 0) && !textToShare.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, textToShare);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();

                    if ((selectedItem != null) && selectedItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += selectedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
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

    @Override
    protected void onPause() {
        // Saving on every pause lets refreshList scroll back to the same row later.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For track info it fills the rows from the trackInfo* fields,
     * showing each section's heading, divider and value together only when the value is non-empty.
     * For the progress dialog it picks and starts the loader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set and the view has been inflated
                // by onCreateDialog.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean foundArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    if (foundArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistValue != null) {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistValue != null) {
                            artistValue.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean foundAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    if (foundAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumValue != null) {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumValue != null) {
                            albumValue.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean foundYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    if (foundYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearValue != null) {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearValue != null) {
                            yearValue.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean foundShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    if (foundShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setText(trackInfoShoutcast);
                            shoutcastValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean foundDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    if (foundDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setText(trackInfoDescription);
                            descriptionValue.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text is laid
                                // out, using the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Loader choice: a live stream uses the status page task when its uri is new per
                // isNewHtml, and otherwise shows an empty result at once. An asset uses
                // AssetInfoTask on an asset file descriptor. Anything else uses ShoutcastTask on
                // the uri. The callbacks call showTrackInfo.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            ShoutcastInfoTask.DownloadCallback shoutcastListener = new Radio109405StatusPageCallback(this, item);

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    TrackInfoCallback listener = new Radio109405TagsCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses "a.mp3" unchanged.
                            String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + path : path;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio109405TrackInfoErrorToast(this));
                            }
                            return;
                        }
                    }

                    ShoutcastTask mediaTask = new ShoutcastTask(listener);
                    trackInfoLoader = mediaTask;
                    mediaTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, for example after recreation with nothing to fetch, the
                // progress dialog is discarded by a posted removeDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the menu group passed by requestRingtonePermission, and the position comes
     * from pendingPermissionType. On denial nothing is set. The pending pair is reset in every
     * case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
        // and SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio109405_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // one day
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
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // it is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds without starting the service, using the START action and player type 3.
        // serviceBinding blocks a second bind while a connection is pending. Each receiver is
        // registered once per start and unregistered in onStop, and updatePlaybackUi does nothing
        // until the service is bound.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // task, unbinds, and unregisters all three receivers. The cached title and seek bar views
        // are cleared so they are looked up again after restart.
        super.onStop();

        if (playlistExpandable && !Radio109405_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset together with serviceBound, so onStart can bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no palette background; in that case the control bar keeps its color and only
        // the text tint is reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Receives the manager's results. A load or expansion replaces the playlist, resets repeat to
     * OFF and reapplies the default shuffle mode, syncs it into the service and redraws the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR status of ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingUs = false;

            if ("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: the service counts as ours when
                // it has no list or an equivalent one.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingUs = true;
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldMode = getDefaultPlayOrder();

                Playlist newPlaylist = Radio109405_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved again at once; the expanded case below skips this
                    // because the manager was asked to save after expanding.
                    savePlaylist();

                    if (isPlayingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores the blinking time text if the service is paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingUs = true;
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldMode = getDefaultPlayOrder();

                Playlist newPlaylist = Radio109405_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlayingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation started by expandPlaylist, even when no playlist came back.
                stopRefreshAnimation();
                return;
            }

            // In effect this branch runs only for the ERROR action.
            if (!"com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.mississippiusa.Radio109405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf requires the STATUS extra to be one of PlaylistStatus's names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * title, buttons, blink and progress per state and then redraws the rows. POSITION_CHANGED
     * moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to be one of AudioService.PlayerState's names.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop a real title is blanked, but the no_track placeholder is left in
                        // place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Redrawing every row lets the adapter update the playing and paused indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);

                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A stopped service with a real title on screen gets
                // an empty title instead of the new text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            if (!"com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles each cached entry of the playlist with the files on disk, the network and the
     * service's current track, then reports whether anything changed. The activity field must be
     * set before execute(), and isCancelled() is checked on every loop pass so onStop can end it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio109405 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            if ((currentList != null) && (activity.audioCacheService != null)) {
                boolean wifiConnected = NetworkState.isWifi();
                boolean networkConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isThisItemPlaying = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.ready) {
                                    // A ready entry stays ready only with Wi-Fi and its file on
                                    // disk. Example: a ready entry while on mobile data is marked
                                    // not ready and counts as a change.
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemReady(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet ready becomes ready with Wi-Fi
                                    // and its file; otherwise it is reset to NONE.
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemReady(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are queued again while a network is connected.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track become STOPPED.
                                if (networkConnected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isThisItemPlaying)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED.
                            if (playingThisPlaylist && isThisItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused is
                                        // left as it is and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the ready and downloaded checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.ready) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemReady(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemReady(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
