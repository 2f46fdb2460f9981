/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and cache bookkeeping through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Radio109398_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the three receivers, and
 * onStop saves the playlist when it is expandable, unbinds and unregisters them. A per-track
 * context menu offers track info, ringtone, notification or alarm sound, and sharing. Track info
 * is fetched by background tasks and shown through managed dialogs. Shuffle and repeat modes are
 * stored in a shared preferences file and pushed to both the activity's and the service's
 * playlist.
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
 * Registers itself as the click listener for the control buttons and as the adapter's item-click
 * and context-menu callback. Playback commands go to the audio service as started-service intents,
 * while playlist objects are handed to the bound service directly.
 */
public class Radio109398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean showProgress = true;
    /**
     * Shared by every instance of the activity; only isParentReachable reads it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady, and only when that call passes a colour other than -1; it
     * is then used as the controls' background.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, or by a playlist the manager has loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is kept across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the binder when the service connects and cleared in onDestroy. Every use checks it
     * for null, because the binder reference can come back empty.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask trackInfoLoader;

    /**
     * Track index taken from the launching intent, where -1 means none. It is used once, by
     * onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first autoplay attempt made while the service is bound.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Whether the track resources need expanding by the playlist manager. When true, the playlist
     * is loaded from and saved to the JSON file instead of being built in place.
     */
    private boolean playlistExpandable;

    private int rotation = -1;

    /**
     * Starts at -1 as a "not yet set" marker. onCreate fills it from AppInfo, and the share paths
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * These two fields carry a ringtone request (menu group and track position) across the
     * permission and settings dialogs. -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarTheme during onCreate, and again whenever a toolbar
     * swatch arrives.
     */
    private int textColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Feature switches. Each one gates both adding its context-menu entry and acting on that entry
     * when it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by progressBlinker on each tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean progressVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper. Dialog
     * changes requested from track-info callbacks run through it.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the options menu is built, and also null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu checks it and shows the spinner once the item is available.
     */
    private boolean progressStarted;
    private boolean needRefreshAction;

    /**
     * Connection to the audio service. On connect it syncs this activity's playlist with the
     * service's playlist and performs any autoplay that was requested.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference that may already be cleared, so
            // audioService can still be null after this line.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, so the screen reflects the current
            // playback state even if the playlist sync below changes nothing.
            updateNowPlayingUi();

            // A paused session of this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                progressBlinker.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds the same list, the activity adopts the
                        // service's instance. After that, index and state changes made by either
                        // side are seen by both.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // When the service has no playlist or an empty one, it is given this
                        // activity's list, with autoplay turned off.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                    }

                    // The requested track starts only if the service is stopped, or is paused on a
                    // different playlist. Example: if the service is playing another list, nothing
                    // starts, but the request is still consumed.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects the shared cache file and then merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache is selected before the merge, so the entries from the activity's file are
            // merged into audio_cache.dat rather than into whatever cache was active before.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109398_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears trackInfoLoader together with the binding flag.
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the share text for a track. The title is followed by album, artist and year in
     * parentheses, skipping empty parts, and the URI is appended for remote tracks; with no title,
     * the URI alone is used. Example: title "Song", album empty, artist "Band", year "1999" gives
     * "Song (Band, 1999)". The result is wrapped in the listening_to format string.
     */
    private String describeNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present. A title with nothing else stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Remote tracks get their URI after the description, separated by one space.
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                // Untitled track: the URI is the only text. If the URI is empty as well, an empty
                // string is passed to the format.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts or resumes a ringtone request. The type and index are stored first so the permission
     * callbacks can finish the job. If storage write permission is missing, either a rationale
     * dialog or the system request comes next. If it is granted, the group is mapped to a
     * RingtoneManager type straight away.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user confirms in a dialog before the
            // system prompt appears. Cancelling or refusing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener fileSaveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The menu group id (1 to 3) is used as the permission request code,
                            // so onRequestPermissionsResult can tell which sound type was asked
                            // for.
                            ActivityCompat.requestPermissions(Radio109398.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                // Dismissing the rationale dialog without pressing a button also drops the pending
                // request.
                DialogInterface.OnCancelListener fileSaveCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, fileSaveClickListener, fileSaveCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission is already granted, so each group maps to its RingtoneManager type. Any
            // other value does nothing here.
            switch (type) {
            case GROUP_RINGTONE:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_NOTIFICATION_SOUND:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ALARM_SOUND:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The request was handled synchronously, so the pending state is cleared here.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered in onStart for the set-ringtone result and error actions, and unregistered in
     * onStop.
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
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age.
     * onCreate passes 0 when restoring a track-info dialog or pending track, and the one-day
     * default otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long overrideExpiration) {
        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.action.LOAD", null, this, Radio109398_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109398_playlist.json");
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", overrideExpiration);

        startService(serviceIntent);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the activity's
     * playlist, a failed load triggers an expand, and expand results or expand errors hide the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old playlist. It is true when the service has no list,
                // or holds the same one this screen was showing.
                boolean play = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored shuffle and repeat preferences override whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio109398_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is pushed to the service, shown, and written back through the
                    // manager, in that order.
                    setPlaylistInService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        progressBlinker.start();
                    }
                }
            } else if ("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track resources are expanded from
                // scratch, which shows the spinner again.
                refreshPlaylist();
            } else if ("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here. refreshPlaylist
                // already asked the manager to save after expanding.
                boolean play = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio109398_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshPlaylistView();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The spinner is hidden whether or not an expanded playlist was available.
                hideRefreshSpinner();
            } else if ("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, because valueOf throws
                // IllegalArgumentException for any other text.
                String status = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service without losing the track that is playing. If the
     * service's list is neither equal to this activity's list nor the same as newPlaylist, the
     * method returns and the service keeps its own list. Otherwise the current track is located in
     * newPlaylist, the player state is copied, and newPlaylist is handed over.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals the activity's list, the index lookup is skipped
                // and only the player state is carried over.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2, but the current item now sits at position 5
                    // of the new list. indexOf returns 5, which becomes the new current index. If
                    // the item is not found at all, the index stays -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Copied so the new list reports the same playing, paused or stopped state the
                // service is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Shows the result of a track-info fetch. The task and pending-track references are dropped,
     * and the dialog work is posted to the handler. The progress dialog is replaced by the info
     * dialog, filled from the stream status result, or with just the title when the result is
     * missing or empty.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty result is detected by reference, by comparing with
                    // DownloadResult.empty().
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Fields are separated with the platform line separator. The song title
                        // sits below the track title, with one blank line between them.
                        String CrLf = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + CrLf + CrLf + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // An online value of 0 selects the offline status text; any other value
                        // selects online.
                        String status = getString(((result.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        String tracks = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status + CrLf + tracks + CrLf + peak + CrLf + max + CrLf + bitrate;
                    }
                    // Stream info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog. The scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when newUrl is non-null and differs from lastBadHtml. A null URL always gives false,
     * which makes onPrepareDialog show empty info instead of starting a fetch.
     */
    private boolean isNewBadHtml(String newUrl) {
        boolean newHtml = false;

        if (newUrl != null && !newUrl.equals(lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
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
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. The mode name is stored so getPlaylistMode returns it later, and an
     * optional message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the next getPlaylistMode call already reads the new
        // value.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is also told through setRepeatMode, and the preference
     * read by getSavedRepeatMode is updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the current
     * playback state. It returns whether any entry changed, so the list is redrawn only when
     * needed. All state is read through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio109398 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Runs only when both a playlist and the cache service exist. Otherwise it reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once, so every track in this pass is judged against the
                // same snapshot.
                boolean wifi = NetworkState.isWifi();
                boolean data = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // If the service is playing some other list, no item of this list counts as
                    // the current one.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancelling in onStop ends the
                    // pass between tracks.
                    for (int position = 0; position < count && !isCancelled(); position += 1) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(currentItem);
                            // Tracks with no cache entry are skipped by the file checks. The
                            // playback-state marking further down still applies to them.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                // A ready entry stays ready only if its file exists. The file is
                                // only checked on Wi-Fi, so off Wi-Fi cached stays false and the
                                // entry is marked not ready.
                                if (ci.ready) {
                                    boolean cached = false;
                                    if (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(ci.fileName));
                                        cached = file.exists();
                                    }
                                    if (! cached) {
                                        activity.audioCacheService.setItemReady(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(ci.fileName));
                                        cached = file.exists();
                                    }

                                    if (cached) {
                                        activity.audioCacheService.setItemReady(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState s = ci.state;
                                // A queued entry is queued for download only with a connection,
                                // and only if the item is downloadable and not a live stream.
                                if (data && (s == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) && ((! playing) || (! itemIsPlaying))) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service's state. When the service is neither playing nor paused, the
                            // entry is left as it is.
                            if (playing && itemIsPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. There is no download
                    // queueing and no playback marking.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position += 1) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.ready) {
                                    boolean cached = false;
                                    if (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(ci.fileName));
                                        cached = file.exists();
                                    }
                                    // A ready entry whose file exists needs no change, so the
                                    // change flag is not set for it.
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemReady(url, false);
                                } else {
                                    // Entries that are neither ready nor downloaded are left
                                    // alone.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cached = false;
                                    if (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(ci.fileName));
                                        cached = file.exists();
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setItemReady(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so the result can pass through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The adapter is redrawn only for an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's private preferences. When no row is fully visible, row 0 is stored.
     * refreshPlaylistView scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PROP_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PROP_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PROP_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is not checked and this returns true. From M
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsOk = Settings.System.canWrite(this);
        }

        return writeSettingsOk;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the
     * manager is unavailable, the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * progressStarted, so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Also clears a spinner that was requested but never shown.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Updates title, time and play/pause buttons, but only while the service is playing this
     * playlist. While playing, it schedules progressUpdater, which keeps re-posting itself each
     * second.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached view reference is null. playTrack and
                // onStop clear it, so the next update after either one rewrites the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00". Other values are formatted
                // by TimeFormatter.
                String pos = ((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                setTimeText(pos);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATER_DELAY);
                }
            } else {
                String pos = "0:00";
                setTimeText(pos);
            }

            boolean playing = audioService.isPlaying();
            updatePlayControls(playing);
        }
    }

    /**
     * Rebuilds the playlist by expansion. A skeleton playlist with this activity's path, modes and
     * id is stored in the manager, and the manager is then asked to expand the resource arrays and
     * save the result. The expanded list arrives as PLAYLIST_EXPANDED, or a failure as ERROR with
     * ERROR_EXPANDING. Either one hides the spinner shown here.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109398_PlaylistManager.class);
        // The repeat mode starts OFF, and the shuffle mode comes from the stored preference. The
        // loaded-playlist handler later reapplies both from preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109398/radio_playlist_481490_504518_109398";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton is stored in the manager before its service is started.
        Radio109398_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109398_track_files);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109398_track_titles);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109398_track_descriptions);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109398_track_types);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109398_playlist.json");
        // Saving right after expanding is the reason the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist.
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on the first call, and
     * scrolls to the saved row. It then performs any pending autoplay, using the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist, so the row layout
            // and listeners stay in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109398));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the row saved by savePlaylistState, defaulting to row 0.
            int listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt(PROP_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Autoplay needs the service. Without it nothing is consumed here, and
                    // onServiceConnected performs the autoplay later.
                    if (autoPlayTrack >= 0) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (autoPlayOnStart) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                            playTrack(0);
                        }
                    } else {
                        // With no autoplay requested, the method returns before clearing
                        // autoPlayOnStart, which is already false in that case.
                        return;
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service before sending the play action, so
                    // the service plays this list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this list. Otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the shuffle mode based on the stored preference, not on the playlist's
                // field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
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
    }

    /**
     * Tapping a row plays that track. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's item id is the track position and its group
     * id is the action, which is how onContextItemSelected decodes the choice.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item. A null item gets the generic
                // header instead.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsRingtoneType makes
            // for TYPE_RINGTONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id is the
     * action. Cases that fall through to the final return also report the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items with no position (-1) do not belong to the track menu, so they go to the
        // superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    // Only the track is recorded here. onPrepareDialog for the progress dialog
                    // starts the fetch and later replaces the dialog with the result.
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
        // The ringtone-type groups first need write-settings access. If it is already granted, the
        // storage permission step follows; otherwise the settings screen is opened first, and
        // onActivityResult continues.
        case GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(GROUP_RINGTONE, position);
                } else {
                    setRingtoneAfterSettingsPermission(GROUP_RINGTONE, position);
                }
                return true;
            }
            break;

        case GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(GROUP_NOTIFICATION_SOUND, position);
                } else {
                    setRingtoneAfterSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                }
                return true;
            }
            break;

        case GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(GROUP_ALARM_SOUND, position);
                } else {
                    setRingtoneAfterSettingsPermission(GROUP_ALARM_SOUND, position);
                }
                return true;
            }
            break;

        // Shares a plain-text description of the chosen track through ACTION_SEND. When the built
        // text is empty, the app name is described instead.
        case GROUP_SHARE:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        String nowPlaying = describeNowPlaying(track);
                        if (nowPlaying.length() == 0) {
                            String label = AppInfo.getAppName(this, themeColor);
                            nowPlaying = getString(R.string.listening_to, label);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            break;

        // Downloads the track and plays it when the download is done. A PLAY intent carrying the
        // index, player type, playlist id, manager prefix, title and a pending playlist-load
        // intent is wrapped in a PendingIntent for the cache service to fire. The cache service is
        // called directly if bound, or started with a DOWNLOAD intent otherwise.
        case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                    // Each of the two PendingIntents gets its own request code from
                    // RequestCodes.next(), so the play and load intents do not replace each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = track.title;
                    Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109398_PlaylistManager.getPrefix());
                    if (trackTitle != null && ! trackTitle.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", trackTitle);
                    }
                    // The nested load intent lets the play request reload this playlist from its
                    // JSON file.
                    Intent loadIntent = Radio109398_PlaylistManager.createLoadIntent(this, "Radio109398_playlist.json");
                    playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Queues a download without playback, either directly on the bound cache service or
        // through a DOWNLOAD intent with autoplay off. Live streams and non-downloadable items are
        // not queued.
        case GROUP_DOWNLOAD_ONLY:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(track.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                    return true;
                }
            }
            break;

        // Cancelling needs the bound cache service. There is no intent fallback for it.
        case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                    return true;
                }
            }
            break;

        // Select and play share one path: play the chosen track.
        case GROUP_SELECT:
        case GROUP_PLAY:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();

            return true;

        // Pause and stop act only when the service is playing this list and the chosen row is its
        // current track.
        case GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (playingThis && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
            break;

        case GROUP_STOP:
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (playingThis && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
            break;

        // Resets the stored progress of the chosen track to 0. If it is the current track of the
        // playing list, the service's position is reset too.
        case GROUP_CACHE:
            if (audioService != null && playlist != null) {
                boolean result = false;
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (playingThis && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    result = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    result = true;
                }

                // Returns from inside the case only when an adapter exists. Otherwise it breaks,
                // which also reaches the final return true.
                if (result) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case GROUP_DELETE_CACHED:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(track.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                    }
                    return true;
                }
            }
            break;

        // Group ids not listed here go to the superclass.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the activity's playlist in the manager and starts a SAVE request for the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.action.SAVE", null, this, Radio109398_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109398_playlist.json");
        Radio109398_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * One preferences file holds both the shuffle and the repeat preference.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: stored preference, then the activity's playlist,
     * then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True while the track-info dialog should be shown with its fields. Cleared by the dialog's OK
     * and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the track-info dialog is created, and read for its scroll position when state is
     * saved.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and a restored value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Fetch in progress. It is cancelled by onDestroy and by cancelling the progress dialog, and
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Display values for the track-info dialog. They are filled by showTrackInfo or by the
     * callbacks, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Cached title view. Being null also tells updateNowPlayingUi to rewrite the title.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by the Stopped state handler. progressUpdater and the position broadcast
     * update it only once it has been found.
     */
    private SeekBar seekBar;

    /**
     * Compared with a track URI to decide whether a live-stream status fetch should run. Declared
     * volatile so a value written on another thread is visible here.
     */
    volatile String lastBadHtml;

    /**
     * Wires up the views, restores saved dialog and menu state, reads the autoplay request, and
     * starts the playlist either from the manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109398_activity_title);

        // The control layout is inflated in place of the stub. If inflation yields nothing, the
        // stub is hidden instead.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id instead of taking one from
            // the stub.
            musicControlsStub.setInflatedId(-1);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and gets this activity as its click
        // listener.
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
        // Fixed size tells RecyclerView that content changes do not alter the list's own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means themeColor has not been set yet.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a pending track is restored. It forces a fresh playlist load below,
        // with a maximum age of 0.
        boolean shouldResumePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PROP_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PROP_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(PROP_PENDING_TRACK);
            if (pendingTrack != null) {
                shouldResumePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(PROP_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PROP_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PROP_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PROP_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PROP_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PROP_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PROP_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(PROP_STATUS_TEXT);
            // Restores the last title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(PROP_PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(PROP_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PROP_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index comes from the launching intent, and -1 means no specific track.
            autoPlayTrack = intent.getIntExtra(PROP_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true, a launch from a notification gives
        // false, and a rotation (saved state present) gives false.
        autoPlayOnStart = (savedInstanceState == null && ! fromNotification);

        // When the manager is idle, the playlist is either loaded from its file, if it needs
        // expansion, or built straight from the resource arrays and shown immediately.
        if (! Radio109398_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109398_track_types, R.array.Radio109398_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no pending dialog work, the one-day maximum age applies.
                long overrideExpiration = ((showingTrackInfo || shouldResumePlaylist) ? 0 : DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                loadPlaylist(overrideExpiration);
            } else {
                // A non-expandable playlist is assembled from the four resource arrays with the
                // stored shuffle mode and repeat OFF. Its id is the activity's class name, the
                // same id refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109398/radio_playlist_481490_504518_109398";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio109398_track_files, R.array.Radio109398_track_titles, R.array.Radio109398_track_descriptions, R.array.Radio109398_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so the result will arrive through
            // PlaylistManagerReceiver. Only a fresh start recomputes expandability here; a
            // recreation keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio109398_track_types, R.array.Radio109398_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio109398_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track-info fetch and drops the pending track and service reference. The service
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll row and playback cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * On returning to an expandable playlist, the ad is refreshed and the screen resyncs from the
     * manager's status. EXPANDED starts a new expansion, SAVED reloads the file with the one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long overrideExpiration = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(overrideExpiration);
            }
        }
    }

    /**
     * Saves the dialog state, the spinner flags and the status title. The track-info scroll offset
     * is read from the live dialog view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(PROP_PENDING_TRACK, pendingTrack);
        }
        outState.putString(PROP_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PROP_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PROP_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(PROP_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PROP_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PROP_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PROP_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PROP_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PROP_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROP_PROGRESS_STARTED, progressStarted);
        outState.putBoolean(PROP_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PROP_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PROP_STATUS_TEXT, statusText);
    }

    /**
     * Builds the options menu. Share is forced into the toolbar or removed, and refresh is kept
     * only when needRefreshAction is set. A spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so showRefreshSpinner and hideRefreshSpinner can expand and
        // collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items left unhandled, including the shuffle items after updating
     * the mode, are passed to the superclass, whose result becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
        // This item shows the no_current_track toast and does nothing else.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            {
                // Share text comes from the service's now-playing text, unless it is empty or
                // equals no_track. The current item's URI is appended when the item is remote.
                // Without a track in the service, the playlist's current item is described; when
                // the result is empty, the app name is used.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(track);
                    }
                }
                if (nowPlaying.length() == 0) {
                    String label = AppInfo.getAppName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, label);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
           break;

        // The scroll row is saved before refreshing, so refreshPlaylistView can restore it once
        // the expanded list arrives.
        case R.id.refresh:
            {
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        // Both shuffle items update the mode without a toast and leave handled false.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_all:
            // Repeat modes are applied only when a playlist exists. Otherwise the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = false;
            break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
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

    /**
     * Delegates to the shared static helper, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist and releases everything onStart acquired: the cache task, the service
     * binding and the three receivers. Cached views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes to the same file
        // do not overlap.
        if (playlistExpandable && ! Radio109398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing serviceStarting here lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping these references makes the next updates look the views up again and rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is already under
     * way. Each receiver is registered only if it is not already present, and the now-playing UI
     * is then refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind request between bindService and onServiceConnected.
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, text, position, track and error broadcasts. The
        // receiver ignores all of them unless this playlist is the one playing.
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

        // Covers all five playlist-manager outcomes handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // Has an effect only if the service is already connected. Otherwise onServiceConnected
        // performs the same update.
        updateNowPlayingUi();
    }

    /**
     * Set when a bind is requested, and cleared only in onStop.
     */
    private boolean serviceStarting;

    /**
     * Marks that the instance is being retained for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the cursor to index and, if the adapter has an item there and the service exists,
     * hands the list to the service and sends a PLAY intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is sent when the adapter is missing or has no item at index. The cursor still
        // moves.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateNowPlayingUi to rewrite the title for the new track.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind. The UI update then
            // happens in onServiceConnected instead of here.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Finds and caches the elapsed-time view on first use, and ignores the call if the view is
     * missing.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows play when not active and pause when active, so exactly one of them is visible. Active
     * needs both the playing flag and this list being the one in the service.
     */
    private void updatePlayControls(boolean playing) {
        // Example: the service is playing another list while playing is true. active is false, so
        // the play button shows here.
        boolean active = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (! active) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still on screen instead of
     * queueing behind it. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                Context context = this;
                CharSequence nothing = "";
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(context, nothing, duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request and asks the user to grant write-settings access. Confirming opens the
     * system screen for this package with request code 50, and onActivityResult resumes the
     * request. Refusing or cancelling clears it.
     */
    private void setRingtoneAfterSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is scoped to this app through a package URI.
                    intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener settingsCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, settingsClickListener, settingsCancelListener);
    }

    /**
     * Asks SetRingtoneService to set the track as the given sound type, passing the item, the
     * playlist folder and the type. External storage must be mounted, the index valid and the
     * track not a live stream, and a phone ringtone also needs telephony. Each failure shows its
     * own toast.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    boolean isLiveStream = track.type.isLiveStream();
                    if (! isLiveStream) {
                        // Notification and alarm sounds skip the telephony check.
                        boolean canSetRingtone = (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasTelephony());
                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning from the write-settings screen (request code 50) resumes the pending request
     * through the storage permission step if access was granted. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set, because a dialog cancel may already have
                // cleared them.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the menu group id set in setRingtoneWithPermission. A grant completes
     * the request with the stored track index; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, granted or not, including codes that
        // belong to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int type = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    /**
     * Mirrors the service's broadcasts on this screen. Every broadcast is ignored while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThis = isPlayingThisPlaylist();
            if (! playingThis) {
                return;
            }

            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant. valueOf throws for anything
                // else, including a missing extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                // Stopped resets the seek bar and time to zero, shows play, and stops the
                // blinking. The title is cleared unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    String pos = "0:00";
                    setTimeText(pos);
                    updatePlayControls(false);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Comparing with no_track keeps that placeholder visible and blanks only a
                    // real track title.
                    String trackTitle = statusText;
                    if (trackTitle != null && ! trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the UI, which also restarts progressUpdater, and makes sure
                // the time is visible.
                case Playing:
                    updateNowPlayingUi();
                    updatePlayControls(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Preparing shows the upcoming title and the pause button, and resets position to
                // zero while the stream starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    pos = "0:00";
                    setTimeText(pos);
                    break;

                // Paused shows play and makes the time blink.
                case Paused:
                    updatePlayControls(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                }
                // Rows are redrawn after every state change, so their playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title slot. A missing message changes nothing.
                String error = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109398_activity_title);
    }

    /**
     * Builds the string "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        String name = (prefs != null) ? prefs.getString(PREF_REPEAT_MODE, null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Keys for the saved instance state and for the activity's private preferences.
     */
    private static final String PROP_LIST_INDEX = "listIndex";
    private static final String PROP_PLAYER_STATE = "playerState";
    private static final String PROP_CURRENT_TRACK = "currentTrack";
    private static final String PROP_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROP_LAST_BAD_HTML = "LastBad7Html";
    private static final String PROP_PENDING_TRACK = "GettingTrackInfo";
    private static final String PROP_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PROP_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PROP_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PROP_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PROP_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PROP_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PROP_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String PROP_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PROP_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String PROP_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PROP_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PROP_STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes, so
     * onRequestPermissionsResult maps them back to a sound type.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_SELECT = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CACHE = 18;
    private static final int GROUP_DELETE_CACHED = 19;
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the two managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type passed to the audio service for radio playback
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int. Used as the maximum age
     * when loading the saved playlist.
     */
    private static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Interval between position refreshes while playing.
     */
    private static final long PROGRESS_UPDATER_DELAY = 1000L;



    /**
     * Each tick hides or shows the elapsed time by flipping progressVisible. It is started on
     * pause, and stopped on play, prepare and stop, which also leave the time visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((progressVisible ? View.VISIBLE : View.INVISIBLE));
                progressVisible = ! progressVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service, and re-posts itself every
     * PROGRESS_UPDATER_DELAY ms while the service is playing. It stops once playback stops. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar when one is known, and on the time
                    // view otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_DELAY);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATER_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Chooses the control colours and tints the play, pause and stop icons and the title and time
     * texts. With -1, the text colour is read from the toolbar theme attribute, and the previous
     * textColor is kept if that attribute is missing. activeColor uses the theme's accent colour,
     * with the text colour as fallback.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }

        activeColor = textColor;
        // The theme attribute is read again here because the caller may have passed an explicit
        // colour, which skips the first lookup.
        int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRef), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Called with the toolbar palette. A toolbar colour other than -1 also becomes the controls'
     * background, and the text colour is always applied through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs. Each is built once per id and reused until removeDialog
     * discards it, and onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The info dialog's view is kept in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view.
        case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();

        // An indeterminate progress dialog shown while track info is fetched. Cancelling it stops
        // the fetch.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cleanup runs only when a task exists. Cancelling before the task starts
                    // leaves pendingTrack and the dialog in place.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        Radio109398.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
     * dialog is about to appear.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is true, so a dialog reshown after its
            // OK or cancel handler keeps its old contents.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        String heading = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(heading);
                    }
                    View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View)trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = (View)trackInfoView.findViewById(R.id.album_heading);
                    line = (View)trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = (View)trackInfoView.findViewById(R.id.year_heading);
                    line = (View)trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = (View)trackInfoView.findViewById(R.id.description_heading);
                    line = (View)trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved across recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts a fetch for the pending track. Live streams get a ShoutcastInfoTask for
            // status-page data, or empty info right away when isNewBadHtml is false. Other tracks
            // are read for tags: assets through AssetInfoTask, and everything else through
            // ShoutcastTask.
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean isLiveStream = track.type.isLiveStream();
                // For live streams, isNewBadHtml decides between fetching the status page and
                // showing empty info.
                if (isLiveStream) {
                    boolean newUrl = isNewBadHtml(track.uri);
                    if (newUrl) {
                        pendingTrack = track;
                        ShoutcastInfoTask.DownloadCallback callback = new Radio109398StatusPageCallback(this, track);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    } else {
                        // showTrackInfo posts its dialog work to the handler, so this runs after
                        // the current prepare call returns.
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoCallback callback = new Radio109398TagsCallback(this, track);
                    // Assets are opened through the asset manager, so their descriptor can be read
                    // directly.
                    boolean isAsset = track.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = track.uri;
                            String dir = (playlist != null) ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. Example:
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null folder
                            // leaves "a.mp3".
                            String fullPath = (dir != null && ! "".equals(dir)) ? dir + "/" + path : path;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio109398TitleOnlyTrackInfo(this, track));
                            }
                        }
                    } else {
                        ShoutcastTask task = new ShoutcastTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

}
