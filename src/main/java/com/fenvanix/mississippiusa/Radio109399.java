/*
 * Hosts a radio playlist screen: a scrolling track list, play, pause and stop controls, a
 * now-playing title and a running time, all driven by a bound AudioService. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Radio109399_PlaylistManager
 * service. The manager's results come back as local broadcasts to PlaylistManagerReceiver, and
 * player state changes reach AudioServiceReceiver the same way. The activity and the service can
 * hold the same logical playlist, and most UI updates only happen when isPlaylistActive() says
 * they do. A context menu per track offers track info, sound setting with a two-step permission
 * flow, sharing and cache actions. List position, player modes and dialog contents survive in
 * preferences and in the instance bundle.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row click and
 * context-menu listener. The adapter is built in updateRecycler with this instance passed for both
 * roles.
 */
public class Radio109399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean debug = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch and painted behind the music controls; it
     * stays unset until onToolbarSwatchReady gets a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", shown again in onCreate, and compared with the no_track string before the
     * title is blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every playback path checks it for
     * null first, because a click or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check that onStop cancels and drops, so it can't post results to a stopped
     * screen.
     */
    private PlaybackCacheTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog and filled again on
     * every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog restores it, so a rotated dialog reopens at the same place. showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is open. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate treat the track info as still in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream address checked by differsFromLastBad. When a live track's uri equals it,
     * onPrepareDialog skips the network status fetch and shows empty info instead. Being volatile,
     * a write made on a worker thread is seen at once on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that has
     * both a playlist and a service, onServiceConnected or updateRecycler, plays track 0 and
     * clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu entry; when false, onCreateOptionsMenu removes the entry.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog should be shown. It is cleared by the dialog's OK and
     * cancel handlers and saved in the bundle so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo,
     * and the share fallback text uses it.
     */
    int appNameId = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) of a sound-setting request that is waiting
     * on a permission step, or -1 for none. It doubles as the runtime-permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the pending sound-setting request is for, or -1. It is always
     * cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the text colour of the title and time;
     * applyThemeColors replaces the starting value.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioBound is true between onServiceConnected and an unbind. audioBindRequested stops
     * onStart and playTrack from binding twice while a bind is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Capability flags that gate the context-menu entries and their handlers. With the values set
     * here, only the track-info and share entries are added.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which happens on the main thread, so anything
     * posted to it runs on the UI thread. Info callbacks use it through showTrackInfo.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Bind callback for AudioService. On connect it keeps the service reference, refreshes the
     * controls, reconciles the activity's playlist with the one the service holds, and then runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the project's ServiceBinder, and its serviceRef yields the running
            // service instance; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // Resumes the time blink when the service is paused on this playlist, so the paused
            // look survives a rebind.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state. If the
            // service holds nothing, it receives ours. A different non-empty playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is switched to the same instance so row highlighting follows the
                    // service's cursor.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is empty, so this screen's playlist becomes its source without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // Plays only when the service is stopped, or paused on another playlist, so an
                // ongoing session is never interrupted. Both auto-play flags are cleared either
                // way, so it is tried once. Example: launched with AutoPlayTrack 2 while stopped
                // gives playTrack(2).
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Same rule as above for a plain fresh launch, starting at track 0.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // null checks alone do not prove the service is connected.
            audioBound = false;
        }
    };
    /**
     * Bind callback for the cache service. On connect it selects the shared cache file and merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio109399_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // A disconnect drops any pending playlist request along with the bound flag.
            pendingRequest = null;
            isAudioCacheEnabled();
        }
    };
    // Toggles the time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Alternates the time text between VISIBLE (0) and INVISIBLE (4) on each timer tick.
            // INVISIBLE keeps the view's space, so the controls do not shift while blinking.
            if (timeCurrentView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = timeCurrentView;
                    visibility = 0;
                } else {
                    view = timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position about once a second and shows it on the seek bar, if one was
     * found, and in the time text. It schedules itself again only while the service reports
     * playing, so the loop stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update runs on the time view alone, and the next
                // tick is posted there.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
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
     * Builds the share text for a track: the title followed by a parenthesised list of the
     * non-empty album, artist and year, comma separated. For a remote item a space and its uri are
     * added. With no title the uri alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Trace: title "Song", album "LP", artist "", year "2001" gives "Song (" then
                // "Song (LP" then "Song (LP, 2001", and the closing parenthesis makes "Song (LP,
                // 2001)". With no album, no artist and no year the title stays bare.
                if (hasAlbum || hasArtist || hasGenre) {
                    String text = title + " (";
                    if (hasAlbum) {
                        String withAlbum = text + album;
                        text = hasArtist ? withAlbum + ", " + artist : withAlbum;
                        if (hasGenre) {
                            text = text + ", " + genre;
                        }
                    } else if (!hasArtist) {
                        if (hasGenre) {
                            text = text + genre;
                        }
                    } else {
                        text = text + artist;
                        if (hasGenre) {
                            text = text + ", " + genre;
                        }
                    }
                    title = text + ")";
                }
                // The space is added only when the title is non-empty, so a remote item never
                // starts with a blank.
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // When the item is null or has neither title nor uri, the string is still formatted, with
        // an empty argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound: it makes sure storage may be
     * written before starting the ringtone service. It first records the menu type and track so
     * the async permission answer can finish the job.
     */
    private void requestStorageAndSetSound(int ringtoneType, int trackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED. When storage writing is not yet granted, the method returns
        // after a dialog or a request, and onRequestPermissionsResult carries on.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user sees it first. OK (-1,
            // the positive button) sends the real request, while Cancel (-2), any other button or
            // dismissing clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The request code sent is the stored menu type, so
                        // onRequestPermissionsResult can tell which sound to set.
                        switch (which) {
                            case -2:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio109399.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system request is sent at once, using the menu type
            // as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // The menu type is turned into the platform ringtone type: 1 stays ringtone, 2 stays
        // notification, and 3 becomes 4, the alarm type. Any other value sets nothing.
        switch (ringtoneType) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The pending state is cleared only after a synchronous finish; the async branches clear
        // it in their own handlers.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing an age
     * limit in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.action.LOAD", null,
                this, Radio109399_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109399_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * End point of every track-info fetch. It clears the pending fetch at once, then posts the
     * dialog work to the UI thread, because callbacks can run off it. The dialog work removes the
     * progress dialog, fills the fields, resets the scroll and shows the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Removing dialog 3 means the next info request gets a freshly created progress dialog
            // instead of the cached one.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It stores the enum name under "PLAYLIST_MODE" and shows the message only
     * when one is given. The options menu passes null, so it changes the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        // Saved with commit, which writes synchronously, so the value is on disk before the toast
        // shows.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // An empty or null message shows nothing; showToast has the same guard.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set directly, and the name is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * Copies fetched info into the fields the track-info dialog shows. The song title from the
     * stream goes under the track title after a blank line. The status block lists online state,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blanked, so those sections stay hidden in the dialog.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult info) {
        String shoutcastText;
        // DownloadResult.empty() is checked by identity, as the no-data marker. With it or with
        // null, only the item's own title is shown and the status section is blank.
        if (info != null && info != DownloadResult.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            // online is an int flag, and any value other than 0 counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Only the description survives from the item itself; it feeds the description section and
        // its scroll restore.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives.
     * Dismissing without a button goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when playing is true
     * and the service holds this screen's playlist, so another screen's playback still shows play
     * here. GONE (8) lets the visible button take the shared slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // Views are looked up lazily and cached in fields; a layout without the button
                // just skips it.
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * Fixed feature switch read by several callers; its value alone decides.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * A cache file counts as present only while the cache service is bound, the name is non-empty,
     * and the file at the service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the uri stored as lastBadHtml, which makes live-stream info skip
     * the network fetch.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step for sound setting on systems that gate WRITE_SETTINGS. It records the pending
     * request and asks the user to open the system screen. OK launches that screen for this
     * package with request code 50, and onActivityResult picks the flow up again. Any other answer
     * clears the pending state.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    case -1:
                        {
                            // This is the system settings action for granting this package
                            // permission to modify system settings; the data uri names the
                            // package.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback continuity.
     * If the service holds a different version of the same logical playlist, the current track's
     * position is moved into the new list and the player state is copied.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist is a different logical playlist, the method returns
                // here and the service keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list by identity,
                    // then by uri. Example: the service plays a track that is item 4 in the new
                    // list, so index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // cursor as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists are equal, so rows in the new list show the live
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored. The toast is created once with empty text and
     * retargeted for each call.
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

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * Colours the controls for the toolbar theme. -1 means "take the text colour of the
     * toolbar_theme attribute"; if that attribute is missing, controlColor keeps its earlier
     * value. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and alpha but replaces its colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The secondary colour falls back to the control colour unless the toolbar theme supplies
        // an accent.
        secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.controlColor);
        }
        // Each view is looked up fresh and skipped when missing, so this is safe to call before or
        // after the controls are inflated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks everything the ringtone service needs, then hands the work to it. The checks are:
     * mounted external storage, a playlist, a valid index, a non-live item, and telephony when the
     * type is ringtone. Each failure ends in a long toast naming the problem. The outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the platform's value for external storage that is available for reading and
        // writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                1).show();
                        return;
                    }
                    // Type 1 is the ringtone type; a device with no phone radio has no use for
                    // one.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Item, folder and platform ringtone type travel as extras; the type must be
                    // 1, 2 or 4 to match getRingtoneLabel.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Finds the time view on first use and caches it; nothing is shown if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts the track at index through the service. The playlist cursor moves first so the list
     * highlights it. The service receives this playlist with auto-play off, then a play command
     * carrying the index. Nothing happens unless the adapter has an item there and the service
     * reference is set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter lookup is the bounds check; an index past the list gives no item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi load the new now-playing text,
            // because it only sets the title when this field is null.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind with BIND_AUTO_CREATE (1).
            // onServiceConnected then refreshes the UI, so the immediate refresh is skipped.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is kept for saving and
     * comparisons even while no view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Fixed feature switch; the cache-related calls that test it take no action from it.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Takes a platform ringtone type, not a menu type: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so menu type 3 must be mapped to 4
     * before it reaches here.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action and saves
     * the result to the JSON file when done. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio109399_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio109399/radio_playlist_481490_504518_109399";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The expander descriptor is handed to the manager through its static current-playlist
        // slot before the intent is sent, because the intent carries only resource ids and the
        // file name.
        Radio109399_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio109399_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio109399_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio109399_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio109399_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109399_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only records that the spinner should start
        // later.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards. It then scrolls to the saved list position and applies any pending
     * auto-play, once a service is available.
     */
    private void updateRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio109399));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" comes from savePlaybackState in these per-activity preferences; it defaults
        // to 0 on first run.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as in onServiceConnected: only when the service is stopped, or
        // paused on another playlist. A specific track beats playing from the start, and both
        // flags are consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the activity playlist's shuffle mode, else the service's, else SEQUENTIAL. During a
     * fresh onCreate neither source is set yet, so the built playlist starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in this activity's private preferences. Runs in onPause and before a refresh, and does
     * nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; it is stored as 0 so
            // the restore scroll stays valid.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both sides exist and the service's playlist is the same logical list; service
     * broadcasts and button states are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time text back to VISIBLE, so it is never left hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Before API 23 the permission was granted at install time, so this always reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 means no radio. A missing manager counts as having telephony, so the ringtone
     * entry stays offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu item exists. Otherwise it
     * sets progressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the controls with the service, but only when it is playing this screen's playlist. The
     * title is fetched only when no title view is cached, that is after playTrack or onStop. While
     * playing, it starts the once-a-second progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // A cached view means the title is already current, and the text-changed broadcast
                // keeps it so.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through the
     * manager's static slot just before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.action.SAVE", null,
                this, Radio109399_PlaylistManager.class);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109399_playlist.json");
        Radio109399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes, such as a row that no longer has a position, are ignored. A row tap plays
     * that track even if something else is playing.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row context menu. The group id encodes the action and the item id carries the
     * row index, which onContextItemSelected reads back. Group 6 is track info; groups 1 to 3 are
     * ringtone, notification and alarm; group 4 is share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio109399_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the pending sound request goes on to the storage step; otherwise
     * it is dropped. Other codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop are sent as service
     * intents, and they do nothing until the service reference exists. Previous and next go to the
     * service when it is playing this playlist; otherwise they only move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist. The player
                    // type extra travels with the command.
                    intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // When another playlist is playing, stepping moves this list's cursor and
                // refreshes the rows without starting playback.
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without a playlist there is nothing to step through, so the user is told.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a
                // toast.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, starting
                // from OFF when the playlist or its mode is missing.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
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
    }

    /**
     * Dispatches a chosen context-menu entry; the group id selects the action and the item id is
     * the playlist index. Recognised groups return true even when a check fails, and only unknown
     * groups and a -1 item id reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled at the end of this method; everything else goes
            // through the switch below.
            if (groupId != 6) {
                Intent intent = null;
                boolean removed = false;
                groups: switch (groupId) {
                    case 1:
                        // Sound entries first need WRITE_SETTINGS. If it is granted they go
                        // straight to the storage-permission step; otherwise the user is asked to
                        // grant it and onActivityResult resumes.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Share builds its text from describeTrack, falling back to a listening_to
                    // message with the app name, and sends it as plain text through ACTION_SEND.
                    case 4:
                        if (canShare) {
                            int messageResId;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String description = describeTrack(selectedItem);
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageResId = R.string.error_no_playlist;
                                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Group 11 downloads the track to the cache and plays it when the
                                // download finishes. The play command is wrapped in a
                                // PendingIntent for AudioService, together with a pending LOAD
                                // intent so the manager can reload this playlist first. Live
                                // streams and non-downloadable items are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable()
                                                && !selectedItem.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code.
                                            // Matching ignores extras, so sharing a code could
                                            // reuse an older PendingIntent with stale extras.
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio109399_PlaylistManager.getPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio109399_PlaylistManager.createLoadIntent(this,
                                                    "Radio109399_playlist.json");
                                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                            if (autoplayIntent != null) {
                                                // A bound cache service takes the download directly;
                                                // otherwise an explicit DOWNLOAD intent starts the
                                                // cache service with the same auto-play
                                                // PendingIntent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selectedItem.uri, false, true,
                                                            autoplayIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    1).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 queues a download without auto-play, through the bound
                                // service or a DOWNLOAD intent.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable()
                                                && !selectedItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI",
                                                    selectedItem.uri);
                                            cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download, and only while the cache service is
                                // bound.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both simply play the chosen row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause (16) and stop (17) act only when the row is the current
                                // track of the playlist the service is playing; for other rows
                                // they do nothing.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // Group 18 rewinds. For the playing track it resets the service
                                // position, and where a cache service is bound it also zeroes that
                                // item's saved progress. The rows are refreshed once anything
                                // changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.resetPosition();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            }
                                            removed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            removed = true;
                                        }
                                        if (removed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached file, through the bound service or a
                                // DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteItem(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Unknown groups are not handled here.
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Reached after an inner break, meaning a download was started or a
                            // row was played.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Opening the progress dialog triggers the fetch, because onPrepareDialog for id 3
                // reads pendingTrackItem and starts the matching task.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and decides where the playlist comes from. The saved bundle restores
     * dialog and menu state, and the launching intent supplies auto-play settings. Expandable
     * playlists are loaded through the manager service, unless a load is already running. Fixed
     * playlists are built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio109399_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) lets the inflated controls keep their own root id; if inflation yields
            // nothing the stub is hidden.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restoring is treated as in progress when the dialog was showing or a fetch was pending;
        // that changes the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play from track 0 only on a first launch; a recreated activity or one opened from a
        // notification leaves playback alone.
        autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is already loading, for example after a configuration change, the
        // result will arrive as a broadcast, so no new request is sent.
        if (!Radio109399_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109399_track_types,
                    R.array.Radio109399_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The age limit is 86,400,000 ms (24 hours) normally, and 0 while the track-info
                // dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the track arrays and shown
                // right away, without the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio109399/radio_playlist_481490_504518_109399";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio109399_track_files,
                        R.array.Radio109399_track_titles,
                        R.array.Radio109399_track_descriptions,
                        R.array.Radio109399_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecycler();
            }
        } else {
            // While a load runs, a fresh start still works out expandability so the refresh entry
            // appears; a recreated activity kept it in the bundle.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio109399_track_types,
                        R.array.Radio109399_track_files);
            }
            if (Radio109399_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded here, before the first theme pass colours the controls.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 shows track info and id 3 is an indeterminate progress
     * dialog while info is fetched. A managed dialog is created once and reused until
     * removeDialog, and onPrepareDialog refills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Leaving through OK or cancel clears showingTrackInfo, so the dialog is not brought
            // back after recreation.
            case 2:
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
            // Cancelling cancels the running task and removes the dialog, so the next request
            // starts from a fresh one.
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is forced into the action bar (2, always show) when
     * enabled, and refresh is kept only when needsRefresh. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is shown in the action bar with its own icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing the item here is what later lets start and stopRefreshAnimation reach the
        // spinner.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still running so its callback cannot open dialogs on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled fall through to the superclass. The
     * shuffle items change the mode but still report unhandled, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only says so.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    savePlaybackState();
                    refreshPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text prefers what the service is playing: its now-playing text,
                    // unless that is the no_track placeholder, plus the uri of a remote item.
                    // Without a service track it falls back to describeTrack for the playlist's
                    // current item.
                    String s = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeTrack(playlist.getCurrentItem());
                    }
                    // An empty result becomes a listening_to message naming the app.
                    String shareText = s.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : s;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Saves the list position and player state on every pause, so a later onCreate scrolls back to
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they show. For id 2 it copies the stored info fields
     * into the view. For id 3 it starts the fetch for pendingTrackItem with a task that fits the
     * track's kind. Both read fields set just before showDialog, or restored from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown (0) with its heading and divider when its text is non-empty,
            // and hidden (8) as a whole otherwise. The title alone falls back to
            // track_has_no_title.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // applyTrackInfo always blanks artist, album and year, so in the fetch paths here
                // those three sections end up hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have nowhere to go.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // With no pending track there is nothing to fetch, and the progress dialog is removed
            // on a later main-loop pass.
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                // Live streams get the station status page through ShoutcastInfoTask, unless their
                // uri equals lastBadHtml, in which case empty info is shown at once.
                if (track.type.isLiveStream()) {
                    if (differsFromLastBad(track.uri)) {
                        this.pendingTrackItem = track;
                        ShoutcastInfoTask.DownloadCallback shoutcastListener = new Radio109399StatusPageCallback(this, track);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    // The empty marker makes applyTrackInfo show only the title.
                    showTrackInfo(track, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = track;
                TrackInfoCallback infoListener = new Radio109399TagsCallback(this, track);
                // Asset tracks are read from the APK's assets, under the playlist folder when one
                // is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty folder string is treated like no folder, so no leading slash is
                        // added.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio109399TitleOnlyTrackInfo(this, track));
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by ShoutcastTask, with the tags callback
                // receiving the result.
                ShoutcastTask remoteTask = new ShoutcastTask(infoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // Removing the dialog is deferred through the handler instead of being done during its
            // own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type stored earlier. If the first result is 0 (granted), the
     * sound is set, with menu type 3 mapped to the alarm type 4. A denial does nothing visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, including codes handed to the superclass.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist: if the manager last expanded it, it is expanded
     * again; if it was saved, it is reloaded with a 24-hour age limit. Other states change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio109399_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried over a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch, the dialog fields, menu flags and the
     * title text. The scroll offset is taken from the live view only while the dialog is showing;
     * otherwise the last value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without the view the stored trackInfoScrollY is not written; onCreate then reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers for as long as the screen is
     * started; onStop undoes each step. The player type is read from preferences on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while one is pending or already done, so repeated starts never bind
        // twice.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations never stack.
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
            IntentFilter filter = new IntentFilter("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, stops the
     * cache check, unbinds and unregisters. The cached title and seek bar views are dropped, so
     * the next updatePlaybackUi reloads the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The isSaving check stops a second save being queued for the same file.
        if (playlistExpandable && !Radio109399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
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
        // A null title view tells updatePlaybackUi to fetch fresh now-playing text after the
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no background colour was found, and the controls keep their background. The
     * foreground value still goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Left empty, so leaving through the home key does nothing extra.
     */
    @Override
    protected void onUserLeaveHint() {}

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
     * Applies playlist manager results. A loaded or expanded playlist replaces this screen's, gets
     * synced into the service, is shown in the list, and refreshes the controls. NOT_LOADED falls
     * back to expanding from resources. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncService must be worked out before the playlist field is replaced, because
            // isSameAs compares against the old playlist. It is true when the service has no
            // playlist or holds the same logical one.
            boolean loaded = "com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean syncService = false;
            if (loaded) {
                // Both modes are read before the replacement too, so getPlaylistMode returns the
                // old playlist's shuffle mode. Repeat always resets to the default OFF.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio109399_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateRecycler();
                    // A freshly loaded playlist is written back right away; an expanded one is
                    // not, because the EXPAND request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            // Nothing saved to load, so the list is rebuilt from the resource arrays through the
            // expander.
            if ("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
                return;
            }
            // Same adoption steps as for a load, but without the UI refresh; the spinner started
            // by refreshPlaylist is stopped here.
            if ("com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio109399_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateRecycler();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts that carry a status are acted on, and only an expand error
            // changes anything: it stops the spinner. Save and load errors pass silently.
            if (!"com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.mississippiusa.Radio109399.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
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
            isAudioCacheEnabled();
        }
    }

    /**
     * Follows playback broadcasts from AudioService, and ignores them all unless the service is
     * playing this screen's playlist. State changes set the title, time, buttons and blink, and
     * the rows are refreshed afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Another screen's playback must not change these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into a PlayerState.
                // Preparing shows pause and resets the time. Stopped shows play and blanks the
                // title unless it is the no-track text. Playing restarts the progress loop. Paused
                // starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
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
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track placeholder is left in place, so a stop never blanks it.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            isSeekBarEnabled();
                            isTimeDisplayEnabled();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's state display follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek updates move the seek bar when one exists and always update the time text; a
            // missing position extra counts as 0.
            if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            // An empty or missing text becomes the no_track string. A real text arriving while the
            // service is stopped is blanked, unless the title currently shows no_track.
            if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Error broadcasts show their message in the title line; TRACK_CHANGED broadcasts
            // change nothing here.
            if (!"com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.mississippiusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class PlaybackCacheTask extends AsyncTask {
        /**
         * Walks the playlist in the background and makes each cached item's state match the disk
         * and the player. It returns whether anything changed so onPostExecute can redraw. It does
         * nothing unless a playlist exists and the cache service is bound, and the loops stop
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Items stay ready only while NetworkState.isWifi() is true and their cached file
                // exists. New downloads are re-queued only while NetworkState.isConnected() is
                // true.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                // With a service, items are also matched against what is playing; without one, the
                // lower loop only does the file checks.
                if (audioService != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // When the playlist is not the one playing, no item is treated as current,
                    // because the empty item is passed as the comparison target.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A ready item loses readiness when its file or the wifi condition
                                // fails. A DOWNLOADED but unready item becomes ready if its file
                                // is there, or drops to NONE otherwise.
                                if (cacheItem.ready) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemReady(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemReady(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above. A QUEUED item is
                                // queued again when downloading is allowed, and a PLAYING or
                                // STREAMING item that is no longer the current track is marked
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active playlist gets its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. In
                            // any other state it is left as it is.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service is bound, so only readiness against the files on disk is
                    // corrected.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.ready) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemReady(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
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

        /**
         * Rows are redrawn only for a run that finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
