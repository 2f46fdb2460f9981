/*
 * Shows a radio playlist and controls its playback. A Playlist is either built straight from
 * resource arrays or loaded and expanded through Radio109400_PlaylistManager intents, whose
 * replies arrive as local broadcasts at PlaylistManagerReceiver. The list is shown in a
 * RecyclerView, and playback is driven by sending action intents to a bound AudioService. The
 * binding started in onStart feeds audioConnection, which merges the activity's playlist with the
 * service's and may auto-play a track; AudioServiceReceiver then keeps the title, time text,
 * play/pause buttons and pause blinking in step with the player. Context-menu entries can set a
 * track as ringtone, notification or alarm sound after a write-settings and storage-permission
 * chain, share track text, manage cached downloads, or fetch track info into a dialog through
 * background tasks.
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

public class Radio109400 extends AndromoActivity implements 
View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Shows a two-button alert whose OK and Cancel both go to the same callback, so the callback
     * must branch on its which argument. Dismissing by back press or an outside touch goes to
     * cancelCallback instead, so callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the result stays true. From M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First stage of the ringtone flow on API 23 and later. The sound kind (rt, one of the
     * RINGTONE_TYPE_ constants) and the playlist position (id) are stored in permissionRequestCode
     * and pendingRingtoneType because the answer only arrives later, in onActivityResult. The user
     * is then asked to confirm before the system write-settings screen opens.
     */
    private void requestWriteSettingsPermission(final int rt, final int id) {
        permissionRequestCode = rt;
        pendingRingtoneType = id;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings grant; the
                        // return comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // Cancel clears both pending fields, so a later onActivityResult finds nothing
                    // to resume.
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without a button also drops the pending request.
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), callback, cancelCallback);
    }

    /**
     * Resumes a ringtone request when the user comes back from the write-settings screen. The
     * grant is checked again through canWriteSettings rather than read from resultCode. When it is
     * now granted and both pending fields are still set, the flow moves on to the
     * storage-permission check with the stored kind and position; otherwise both fields go back to
     * -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    checkRingtonePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // The base class is called for every request code, REQUEST_WRITE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of the ringtone flow, which needs WRITE_EXTERNAL_STORAGE. When it is missing,
     * the code either shows a rationale dialog first or asks at once. The sound kind (1 to 3) is
     * used as the permission request code, so onRequestPermissionsResult can tell which sound type
     * to set. When the permission is already held, setRingtone runs immediately and the pending
     * fields are cleared.
     */
    private void checkRingtonePermission(final int rt, final int id) {
        permissionRequestCode = rt;
        pendingRingtoneType = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the platform reports that the user denied the
            // permission before; otherwise the system prompt comes up straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than rt; both hold the same value because
                                // rt was stored on entry.
                                ActivityCompat.requestPermissions(Radio109400.this, 
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), callback, cancelCallback);
            } else {
                // The request code is the kind itself. For example, 2 comes back to
                // onRequestPermissionsResult and is mapped to RingtoneManager.TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, rt);
            }
        } else {
            // Maps the local kinds 1, 2 and 3 to RingtoneManager types; any other value sets
            // nothing.
            switch (rt) {
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here leaves no stale request for a later onActivityResult to resume.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 come from checkRingtonePermission. When the first grant result is
     * PERMISSION_GRANTED, the matching sound type is set for the position kept in
     * pendingRingtoneType. An empty grantResults array or a denial sets nothing. Any other request
     * code is passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every request code, including those handled by the
        // base class.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts through the local
     * broadcast manager; it is registered in onStart and unregistered in onStop.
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
     * Asks Radio109400_PlaylistManager to read the saved playlist in PLAYLIST_FILE, passing maxAge
     * in milliseconds. The reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 86400000 (24 hours) normally and 0 when the track-info
     * dialog was open or a lookup was under way; onRestart passes 86400000.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.action.LOAD", null,
                this, Radio109400_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds share text for one track. The artist, album and year that are non-empty are added
     * after the title in parentheses, joined by ", ". For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)". For remote items a space and the uri follow. Without a
     * title only the uri is used. The result is always wrapped in R.string.listening_to, so a null
     * item still returns that string with an empty track.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                StringBuilder sb;
                // Parentheses are added only when at least one of the three fields is non-empty; a
                // bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    sb = new StringBuilder(title);
                    sb.append(" (");

                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(album);
                            if (haveYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else 
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else 
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else 
                    if (haveYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                // Remote items get their uri appended after the text, separated by a single space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        sb = new StringBuilder(title);
                        sb.append(" ");
                        sb.append(item.uri);
                        track = sb.toString();
                    } else {
                        track = item.uri;
                    }
                } else {
                    track = title;
                }
            } else {
                // Without a title the uri is the whole track text; a null or empty uri leaves the
                // track empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }
        // The track text fills the placeholder in R.string.listening_to.
        return getString(R.string.listening_to, track);
    }
    // END describeTrack()

    private void playTrackAt(final int newIndex) {
        // Marks newIndex as current in the activity's playlist. When the adapter has an item at
        // that index and the service reference exists, the playlist is handed to AudioService and
        // a play intent carrying TRACK_INDEX is sent to the service's own class. If the binding
        // has dropped, the code binds again and audioConnection syncs the controls once connected;
        // otherwise the controls sync at once.
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when there is no adapter or it returns no item for newIndex.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Each time this class hands a playlist to the service it sets playerType to 3;
                // the same value goes out as the PLAYER_TYPE extra in onClick, onStart and the
                // download-and-play intent.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Class<?> audioServiceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
                intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", newIndex);
                startService(intent);

                // syncPlaybackUi sets the title only while trackTitleView is null, so clearing the
                // cached view makes it fetch the service's now-playing text again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }
    // END playTrackAt()

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Receives the outcome of a track-info lookup started from onPrepareDialog. It clears the
        // running task and the pending item. Then, on the main thread, it removes the progress
        // dialog, fills the info fields from item and result, resets the scroll offset to the top
        // and shows TRACK_INFO_DIALOG.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GET);

                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    // END showTrackInfo()

    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // Fills the trackInfo* fields that onPrepareDialog displays. With a non-empty
        // DownloadResult, the title gains the stream's song title below it, and the status block
        // lists online state, current and unique listeners, peak, maximum and bitrate, one per
        // line. Without one, only the item title is used and the status block is empty. Artist,
        // album and year are always cleared, so those rows are hidden in the dialog.
        String line;
        if (result != null && result != DownloadResult.empty()) {
            String sep = System.getProperty("line.separator");

            // For example, item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + sep + sep + result.getSongTitle() : item.title;

            StringBuilder sb = new StringBuilder();

            int status = result.online;
            // Any non-zero online value counts as online.
            sb.append(getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

            sb.append(sep);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));

            line = sb.toString();
        } else {
            trackInfoTitle = item.title;
            line = "";
        }
        trackInfoShoutcast = line;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. For a live stream,
     * onPrepareDialog uses this to decide between starting a network lookup and showing the dialog
     * with an empty result.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }
    // END isNewHtml

    private void updatePlayPauseButtons(boolean activate) {
        // The pause button is shown only when activate is true and this activity's playlist is the
        // one loaded in the service; in every other case the play button is shown. When both views
        // exist, exactly one of them is visible after the call. The views are looked up on first
        // use and cached.
        boolean showPause = activate && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // END updatePlayPauseButtons()

    private void setTrackTitle(final String title) {
        // statusText keeps the last title even when the view is missing. onSaveInstanceState saves
        // it, and AudioServiceReceiver compares it with R.string.no_track.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    // END setTrackTitle

    private void setTimeText(final String text) {
        // The time view is looked up on first use and cached; while it cannot be found, the text
        // is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    // END setTimeText

    private boolean isPlaylistActive() {
        // True only when the service reference exists and the service's playlist isSameAs this
        // activity's playlist. This result decides the play/pause state, whether service
        // broadcasts are handled, and whether prev and next go to the service.
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = playlist.isSameAs(audioService.getPlaylist());
        }
        return active;
    }
    // END isPlaylistActive()

    private void applyServicePlaylist(Playlist newPlaylist) {
        // Carries the playback position over when the activity receives a newly loaded or expanded
        // playlist. If the service holds a playlist that is neither equal to the old activity
        // playlist nor the same as newPlaylist, the method returns without changes. Otherwise the
        // current index is restored, unless the service playlist equals the old one. newPlaylist
        // then takes the service's player state and is installed in the service. If the service
        // holds no playlist, newPlaylist is installed with no index or state carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistToSave = audioService.getPlaylist();
            if (playlistToSave != null) {
                Playlist.ensureInitialized();
                if (!playlistToSave.isEqualTo((Object) playlist)) {
                    if (!playlistToSave.isSameAs(newPlaylist)) {
                        return;
                    }
                    int restoreIndex = playlistToSave.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched for in newPlaylist, first by item and
                    // then by uri. For example, service index 4 that no longer matches, with the
                    // current item at position 2 of newPlaylist, makes 2 current.
                    if (restoreIndex == -1 || !AudioItem.areSame(playlistToSave.getItem(restoreIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            restoreIndex = newPlaylist.indexOf(item);
                            if (restoreIndex == -1) {
                                String pathToItem = item.uri;
                                restoreIndex = newPlaylist.indexOfUri(pathToItem);
                            }
                        } else {
                            restoreIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(restoreIndex)) {
                        newPlaylist.setCurrentIndex(restoreIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    // END applyServicePlaylist()

    private void savePlaylist() {
        // The playlist is put into the manager's static slot before startService, so the manager
        // finds it when the SAVE action for PLAYLIST_FILE runs. The outcome comes back to
        // PlaylistManagerReceiver as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.action.SAVE", null,
                this, Radio109400_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio109400_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    // END savePlaylist()

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays of files, titles, descriptions and track
        // types. A playlist built by the expander without resources is placed in the manager's
        // static slot. It has the current shuffle mode, repeat OFF and this class name as id.
        // EXPAND then runs with SAVE_AFTER_EXPANDING, so the result is also written to
        // PLAYLIST_FILE. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio109400_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio109400/radio_playlist_481490_504518_109400";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist emptyPlaylist = expander.build();

        Radio109400_PlaylistManager.setLoadedPlaylist(emptyPlaylist);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio109400_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio109400_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio109400_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio109400_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }
    // END expandPlaylist()

    private Playlist.ShuffleMode getPlaylistMode() {
        // The shuffle mode is taken from the activity's playlist first, then from the service.
        // When neither exists it falls back to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else 
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    // END getPlaylistMode()

    private void savePlaybackState() {
        // Writes three values to this activity's private preferences: the first fully visible list
        // row, the player state name and the current track index. refreshPlaylistView later
        // scrolls back to that row. Nothing is saved before the layout manager exists. commit
        // writes synchronously, so the values are stored before the call returns.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible (for instance an empty list), is stored as
            // row 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    // END savePlaybackState()

    private void startRefreshSpinner() {
        // When the menu already exists, the refresh item's action view is expanded at once and
        // refreshProgress stays false. Otherwise refreshProgress records the request, and
        // onCreateOptionsMenu starts the spinner once the item is there. refreshProgress is also
        // saved across recreation.
        boolean activate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            activate = false;
        }
        refreshProgress = activate;
    }
    // END startRefreshSpinner()

    private void stopRefreshSpinner() {
        // Collapses the spinner if the menu exists and always drops a start request that is still
        // waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }
    // END stopRefreshSpinner()

    private void setRingtone(int position, int ringtoneType) {
        // Final stage of the ringtone flow, reached once the permissions are in place. Each failed
        // check shows a long toast and returns. The checks are: external storage not mounted, no
        // playlist, an invalid position, a live stream, or a phone ringtone on a device without
        // telephony. Otherwise SetRingtoneService is started with the item, the playlist folder
        // and the RingtoneManager type, and its outcome arrives as a broadcast at
        // SetRingtoneReceiver.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), 
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), 
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        // hasPhone treats a missing TelephonyManager as a phone, so only devices reporting
        // PHONE_TYPE_NONE are refused here, and only for the ringtone type.
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    // END setRingtone()

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Turns a RingtoneManager type into a label for the error toasts. Only TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
        // IllegalArgumentException.
        int stringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }
    // END getRingtoneTypeLabel

    private void syncPlaybackUi() {
        // Copies the current state from the service into the controls. The title is set only when
        // the title view is not yet cached; the elapsed time and the play/pause buttons are always
        // set. While the service is playing, the one-second progressUpdater loop is started. The
        // method does nothing unless the service reference exists and the service plays this
        // activity's playlist.
        if (audioService == null) {
            return;
        }

        if (isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // A position of -1 from the service means unknown and shows as "0:00".
                String timeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // progressUpdater posts itself again every 1000 ms only while the service
                    // reports playing, so the loop ends when playback stops.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    // END syncPlaybackUi()

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service counts as following this
                // screen when it has no playlist or holds the same one as the old activity
                // playlist; in that case it is given the new playlist as well.
                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so it comes from the old playlist or
                // from the service.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio109400_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            // A paused service restarts the blinking time display that marks the
                            // paused state.
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else 
            if ("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is rebuilt from resources; the expand
                // action also saves the result.
                expandPlaylist();
            } else 
            if ("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio109400_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshSpinner();
            } else 
            if ("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else 
            if ("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // END onReceive()

    // BEGIN RecyclerView ItemClickListener
    @Override
    public final void onItemClick(final int position) {
        // A row tap plays the tapped position; negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventTag();
        getActivityTitleForAnalytics();
    }
    // END onTrackSelected()
    // END RecyclerView ItemClickListener

    // BEGIN RecyclerView OnItemContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry uses its MENU_GROUP_ constant as
        // group id and the row position as item id; onContextItemSelected reads both back from
        // there. Track info is added whenever the item exists. The ringtone entry also needs
        // telephony. Each sound or share entry depends on its enabled flag: the three sound flags
        // start false and share starts true.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        String title = getString(R.string.audio_context_menu_title);
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The header falls back to the generic menu title when the item is null.
            title = item.title;
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        menu.setHeaderTitle(title);

        if (ringtoneMenuEnabled) {
            if (hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    // END onTrackContextMenu()
    // END RecyclerView OnItemContextMenuListener

    @Override
    public void onClick(View view) {
        // Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop
        // are sent as intents to the service's own class. Prev and next go to the service only
        // while it plays this playlist. Otherwise they move the activity's own current index and
        // redraw the list, or show a toast when there is no playlist.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes the service take this playlist, then starts at the playlist's
                // current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Class<?> audioServiceClass = audioService.getClass();

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                startService(play);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else 
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else 
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else 
        if (id == R.id.prev) {
            // isPlaylistActive is true only with a service reference, so audioService is non-null
            // inside this branch.
            if (isPlaylistActive()) {
                Class<?> audioServiceClass = audioService.getClass();

                Intent prev = new Intent(audioService.getPrevAction(), null, this, audioServiceClass);
                startService(prev);
            } else 
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else 
        if (id == R.id.next) {
            if (isPlaylistActive()) {
                Class<?> audioServiceClass = audioService.getClass();

                Intent next = new Intent(audioService.getNextAction(), null, this, audioServiceClass);
                startService(next);
            } else 
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else 
        if (id == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else 
        if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycles "off" -> "repeat current song" -> "repeat all songs" -> "off".
            Playlist.RepeatMode newMode;
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    String oneMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, oneMessage);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    String allMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, allMessage);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    String offMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, offMessage);
                    break;
                default:
                    break;
            }
        }
    }
    // END onClick()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches a context-menu pick by group id; the item id holds the row position set in
        // onCreateItemContextMenu. Item id -1 and unknown groups go to the base class. Every
        // handled group returns true, even when nothing could be done.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and opens TRACK_INFO_GET; onPrepareDialog for that dialog starts the
            // background lookup for pendingItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingItem = ai;
                        showDialog(TRACK_INFO_GET);
                    }
                }
                return true;
            // A sound entry first needs the write-settings grant (API 23 and later) and then
            // storage permission. The kind and position travel through
            // requestWriteSettingsPermission or checkRingtonePermission, and from there to
            // setRingtone.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RINGTONE_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RINGTONE_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RINGTONE_TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                    }
                }
                return true;
            // Shares describeTrack's text for the row as plain text. A missing playlist or item
            // shows a toast instead.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String errorMsg = "";

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String text = describeTrack(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, 
                                    AppInfo.getAppName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorMsg = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorMsg = getString(R.string.error_no_playlist);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download-and-play builds a PendingIntent for AudioService's PLAY action with this
            // position, the playlist id, the manager's action prefix, the title when non-empty,
            // and a PendingIntent that reloads PLAYLIST_FILE. This PendingIntent is handed to the
            // cache service with the download, directly or as the AUTOPLAY_INTENT extra. Live
            // streams and items that cannot be downloaded are skipped.
            case MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. The system reuses a
                        // PendingIntent whose request code and intent match an existing one, which
                        // would keep that one's old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = ai.title;
                        Intent play = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        play.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            play.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio109400_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio109400_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        play.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same uri and autoplay data starts AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri, false, true, service);
                        } else {
                            Intent download = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
                            download.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                            download.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }
                        getEventTag();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a plain download without autoplay, either directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_GROUP_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                            return true;
                        }
                        Intent download = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
                        download.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
                return true;
            // Cancelling goes only through the bound cache service; without the binding nothing
            // happens.
            case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_PLAY_NOTIFICATION:
                playTrackAt(position);

                getEventTag();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current index of the playlist the
            // service is playing.
            case MENU_GROUP_TRACK_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // When the row is the one playing, reset rewinds the service and, if the cache service
            // is bound, sets the cached progress for the row's uri to 0. For any other row only
            // the cached progress is reset, and only with the cache service bound. The list is
            // redrawn only if something was reset.
            case MENU_GROUP_TRACK_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else 
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the cached copy of the row's uri, either directly or through a DELETE
            // intent.
            case MENU_GROUP_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(ai.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", ai.uri);
                        startService(delete);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    // END onContextItemSelected()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items set the mode but leave handled false, so the base class also receives
        // them. Repeat items count as handled only when a playlist exists.
        boolean handled = false;
        int viewId = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        if (viewId == R.id.stop) {
            if (audioService != null) {
                Class<?> audioServiceClass = audioService.getClass();

                Intent stop = new Intent(audioService.getStopAction(), null, 
                    this, audioServiceClass);
                startService(stop);
            }
            handled = true;
        } else 
        if (viewId == R.id.goto_current_track) {
            // This item only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        } else 
        if (viewId == R.id.refresh) {
            // Refresh saves the scroll row and player state first, then re-expands from resources;
            // the playlist is replaced when PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            expandPlaylist();

            getEventTag();
            getActivityTitleForAnalytics();

            handled = true;
        } else 
        if (viewId == R.id.share) {
            // The share text is chosen in order. First comes the service's now-playing text in
            // listening_to (unless it is the no_track placeholder), followed by a space and the
            // uri for a remote item. Next comes describeTrack for the playlist's current item.
            // Last comes listening_to with the app name. For example, now-playing "Song" on a
            // remote item gives listening_to for "Song", a space, then the uri.
            String track = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && 
                    !trackTitle.equals(getString(R.string.no_track))) {
                    String listeningTo = getString(R.string.listening_to, trackTitle);
                    track = listeningTo;
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (track.length() > 0) {
                        StringBuilder sb = new StringBuilder(track);
                        sb.append(" ");
                        sb.append(currentItem.uri);
                        track = sb.toString();
                    } else {
                        track = currentItem.uri;
                    }
                }
            } else 
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                track = describeTrack(playlist.getCurrentItem());
            }

            if (track.length() == 0) {
                track = getString(R.string.listening_to, 
                    AppInfo.getAppName(this, appLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, track);
            startActivity(intent);

            handled = true;
        } else 
        if (viewId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else 
        if (viewId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else 
        if (viewId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else 
        if (viewId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else 
        if (viewId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    // END onOptionsItemSelected;

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarIconsColor) {
        // A defaultColor of -1 leaves the controls bar background unchanged. A toolbarIconsColor
        // of -1 equals APPLY_THEME_TO_VIEWS, so applyThemeColor then takes its colour from the
        // toolbar theme.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarIconsColor);
    }
    // END onToolbarSwatchReady()

    private static boolean playbackControlsEnabled = true;

    /**
     * Sound kinds, used both as the pending request kind and as runtime-permission request codes.
     * They must stay distinct from any other code that reaches onRequestPermissionsResult.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs: the track-info view and the progress dialog shown while the info
     * is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GET = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each value must be
     * unique.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY_NOTIFICATION = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_RESET = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means it has not been looked up
     * yet.
     */
    int appLabelId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shared helper that isParentReachable asks.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Passed to applyThemeColor to take colours from the toolbar theme instead of a given colour.
     */
    private static final int APPLY_THEME_TO_VIEWS = -1;
    /**
     * Colours for the control icons and texts, replaced by applyThemeColor.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The pending ringtone request: permissionRequestCode holds the kind and pendingRingtoneType
     * holds the playlist position passed as id. Both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * refreshMenuItem is null until the menu is built, or when the refresh item was removed.
     * needRefreshAction decides whether the refresh item is kept in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgress;
    private boolean needRefreshAction;
    /**
     * True while TRACK_INFO_DIALOG is open; it is saved and restored so the dialog survives
     * recreation, and it forces a max age of 0 in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may differ from the one the service plays;
     * isPlaylistActive checks which case holds.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private PlayerType playMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is reused, so quick mode changes replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound is set in onServiceConnected. bindRequested stops a second bindService call
     * while a bind is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread along with the activity, so work posted to it runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
     * applied in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Contents of the track-info dialog, written by fillTrackInfo and carried across recreation
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When non-null at recreation, onCreate treats a lookup
     * as interrupted.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * A stream URL for which isNewHtml returns false. Being volatile, a write from another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types call for expansion through the manager. In that case the
     * playlist is loaded from and saved to PLAYLIST_FILE.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. It is used up once
     * both a playlist and the service are available.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * On connect, the service instance is taken from the binder's serviceRef; the controls are
     * synced, and the blinking restarts if the service is paused. The playlists are then merged.
     * If the service's non-empty playlist is the same as the activity's, the activity and adapter
     * adopt the service's instance. If the service has none or an empty one, it receives the
     * activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment both sides hold one object, so index and state
                        // changes made by the service appear in the list directly.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // One pending autoplay runs: the index from the launching intent if there is one,
                // otherwise track 0. It runs only when the service is stopped, or paused on a
                // different playlist. For example, AutoPlayTrack 5 with a stopped service plays
                // track 5. Both autoplay flags are cleared either way.
                if (pendingAutoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and audioService keeps its reference, so playTrackAt sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service once connected, selects the shared cache file, then merges
            // this screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the elapsed time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time view alternates between visible and
            // invisible; stopBlinking leaves it visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates the seek bar (when cached) and the time text from the service position, then
            // posts itself again after 1000 ms while the service is playing. A position of -1
            // shows as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // This path runs when no seek bar is cached: only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatPosition(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Colours the play, pause and stop icons and the title and time texts. With
     * APPLY_THEME_TO_VIEWS the colour is the text colour of the toolbar theme, and accentColor
     * keeps its current value when the theme attribute is missing. Otherwise the given colour is
     * used. secondaryColor equals accentColor unless a toolbar theme exists, in which case
     * ThemeUtils.getAccentColor supplies it.
     */
    private void applyThemeColor(final int newColor) {
        boolean applyToViews = (newColor == APPLY_THEME_TO_VIEWS);

        if (applyToViews) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context initialColor = ThemeUtils.getThemedContext(this, theme);

                int newForegroundColor = ThemeUtils.getTextColor(initialColor);
                accentColor = newForegroundColor;
            }
        } else {
            accentColor = newColor;
        }
        secondaryColor = accentColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context initialColor = ThemeUtils.getThemedContext(this, theme);
            int newForegroundColor = ThemeUtils.getAccentColor(initialColor, accentColor);
            secondaryColor = newForegroundColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the colour inside the icon's shape and keeps the icon's alpha.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109400_activity_title);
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
        // Class names of the possible parent screens, read from a string array resource.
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
    public void onDelayedAdLoad() {
        // After the base class's delayed ad load, the content ad is loaded into this layout's ad
        // slot.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys in this activity's private preferences, written by savePlaybackState;
     * refreshPlaylistView reads SAVED_LIST_INDEX back.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_TRACK_INDEX = "currentTrack";

    /**
     * The file that the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILE = "Radio109400_playlist.json";

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * after the first autoplay attempt.
     */
    private int pendingAutoPlayIndex = -1;

    private static String getEventTag() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and an existing file at the
        // path the service resolves for that name. It touches the file system; CacheStatusTask
        // calls it from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * different objects. It then stores the mode under PLAYLIST_MODE in the shared audio
     * preferences. A message is shown only when non-empty; the options menu passes null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity playlist through its field.
     * The mode is stored under REPEAT_MODE; the toast follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // A single toast is created on first use and then only its text changes, so a new message
        // replaces the one on screen.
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

    private void refreshPlaylistView() {
        // Creates the adapter on the first call or swaps in the new playlist, then scrolls to the
        // row saved by savePlaybackState. When the service is already bound, the one-time autoplay
        // runs here; audioConnection runs the same logic when the service connects after the
        // playlist arrives. Both places clear the autoplay flags after one attempt.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio109400));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences file for shuffle and repeat mode, separate from this activity's own
        // preferences used for the scroll row.
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopBlinking() {
        // The time view is forced visible because the blinker may stop during its invisible phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // Clears the seek bar (looked up if not cached) and shows "0:00".
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates radio_controls into the controls stub, wires play, pause and stop to onClick,
        // prepares the list and restores the track-info and refresh state. It then obtains a
        // playlist. When the manager is idle, an expandable playlist is loaded from file and a
        // fixed one is built straight from the resource arrays. When the manager is busy, only the
        // expandable flags are set, and the spinner resumes if the manager is expanding.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio109400_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a lookup was interrupted; gettingTrackInfo then forces a
            // max age of 0 below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack picks a track to start once both the service and the playlist are
            // ready.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay happens only on a fresh launch: not after recreation, and not when opened from
        // a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        if (!Radio109400_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio109400_track_types,
                    R.array.Radio109400_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age 86400000 ms (24 hours) normally, or 0 when the track-info dialog was
                // open or a lookup was under way.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio109400/radio_playlist_481490_504518_109400";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio109400_track_files,
                        R.array.Radio109400_track_titles,
                        R.array.Radio109400_track_descriptions,
                        R.array.Radio109400_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same expandability result.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio109400_track_types,
                        R.array.Radio109400_track_files);
            }
            if (Radio109400_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Initial colouring from the toolbar theme; onToolbarSwatchReady may recolour the controls
        // later.
        applyThemeColor(APPLY_THEME_TO_VIEWS);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. TRACK_INFO_DIALOG inflates the info view and keeps it
        // in trackInfoView for onPrepareDialog; closing it by OK or by cancel clears
        // showingTrackInfo. TRACK_INFO_GET is an indeterminate progress dialog.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case TRACK_INFO_GET:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling aborts the running task and removes the dialog, so the
                            // next showDialog builds it again and a new lookup starts.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_GET);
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
        // Share is kept as an always-visible action with its icon when enabled, and removed
        // otherwise. Refresh is kept only when needRefreshAction is set, and its spinner starts if
        // a start was requested before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup, allowing interruption, and clears pendingItem and the
        // service reference before the base class is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row and player state each time the screen leaves the foreground. It
        // also clears retainingInstance, which onRetainCustomNonConfigurationInstance sets.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For TRACK_INFO_DIALOG, it fills the info
        // view from the trackInfo* fields; each heading, divider and text is shown only when its
        // field is non-empty. For TRACK_INFO_GET, it starts the lookup.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known; it restores the offset saved before recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == TRACK_INFO_GET) {
            // Starts the lookup for pendingItem. Streams use ShoutcastInfoTask unless the URL
            // equals lastBadHtml. Assets use AssetInfoTask, and anything else uses ShoutcastTask.
            // Each result replaces the progress dialog with TRACK_INFO_DIALOG.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask.DownloadCallback shoutcastListener = new TrackInfoDownloadListener(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        infoTask = shoutcastTask;
                        // The task is kept in infoTask, so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallbackListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                        // or empty folder leaves just the uri.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and TrackInfoRefreshTask is
                        // posted for the item.
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRefreshTask(this, item));
                        }
                        return;
                    }
                }
                ShoutcastTask remoteTask = new ShoutcastTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is simply removed on the main thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_GET);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns from the background with an expandable playlist, ads are
        // refreshed and the manager's last status decides what happens. EXPANDED re-expands from
        // resources, SAVED reloads the file with the 24-hour max age, and any other status changes
        // nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109400_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores, under the same keys. The keys must match on both sides, or
        // the values are lost across recreation.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with a START action; bindRequested stops a second bind while one
        // is pending. Each of the three local receivers is registered only when it is not
        // registered already. The closing syncPlaybackUi has an effect only when a service
        // reference exists, which after a restart is the one kept from before.
        super.onStart();
        // Reads the player type preference each time the screen starts.
        playMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109400.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, and cancels the
        // cache-status task. It unbinds and resets both binding flags so onStart binds again,
        // unregisters the receivers, and drops cached views that are looked up again later.
        super.onStop();
        if (playlistIsExpandable && !Radio109400_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service broadcasts are ignored unless the service plays this activity's playlist.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing STATE extra (NullPointerException) or for an
                // unknown name (IllegalArgumentException).
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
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
                // The list is redrawn after every state change so the rows can show the new state.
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
                    setTimeText(formatPosition(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                setTimeText(formatPosition(position));
                return;
            }
            if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text becomes an
                // empty title while the player is stopped and the title is not already no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR changes anything here, by showing its message as the title; TRACK_CHANGED
            // ends with no effect.
            if (!"com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist entry in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread over every item of the activity's playlist and stops
            // early when cancelled. A ready cached item is marked not ready when its file is
            // unavailable. A DOWNLOADED item that is not ready becomes ready, or is reset to NONE.
            // The method returns whether any cache entry was changed.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // storageReady comes from NetworkState.isWifi() and networkReady from
                // NetworkState.isConnected(). A cached file counts as available only while
                // storageReady is true.
                boolean storageReady = NetworkState.isWifi();
                boolean networkReady = NetworkState.isConnected();
                if (audioService != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.ready) {
                                    if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemReady(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemReady(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // While connected, QUEUED entries are queued again if downloadable
                                // and not live. PLAYING or STREAMING entries that are not the
                                // active current track become STOPPED.
                                if (networkReady && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. When the player is
                            // neither, the loop moves on without changes.
                            if (active && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the ready and downloaded checks run, and no track
                    // counts as current.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.ready) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemReady(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemReady(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
