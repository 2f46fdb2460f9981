/*
 * Runs a radio playlist screen. It gets a Playlist either by building it directly from four
 * resource arrays or by asking the Radio109423_PlaylistManager service to load, expand or save a
 * JSON copy, then shows it in a RecyclerView. Play, pause, stop, previous and next go to a bound
 * AudioService as start-service intents. Whenever a new playlist arrives or the service connects,
 * the activity's playlist is reconciled with the one the service holds, and then the pending
 * auto-play markers are consumed. Local broadcast receivers registered in onStart and removed in
 * onStop update the title, time, buttons and rows. Context-menu actions set sounds after a
 * permission round trip, share text, manage cache entries, or fetch track details for a dialog
 * whose fields survive recreation through the saved-state bundle.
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
 * The activity is its own click listener for the control buttons, and it serves the
 * PlaylistAdapter both as the row-click listener and as the context-menu builder. PlaylistAdapter
 * receives it through `this, this, this` in refreshList.
 */
public class Radio109423 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
    {
    /**
     * Keys for the saved-state Bundle. onSaveInstanceState writes these values and onCreate reads
     * them back, so the track-info dialog, the refresh spinner and the status text come back after
     * a configuration change.
     */
    private static final String IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Stores lastBadHtml. A live item whose URI equals it skips the network lookup when its track
     * info is requested.
     */
    private static final String LAST_BAD_HTML7_KEY = "LastBad7Html";
    /**
     * Holds the parcelable pendingItem only while a track-info fetch is in progress. Its presence
     * on restore sets isGettingTrackInfo in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Intent extra with a playlist index to start on launch. It reads as -1 when absent, and -1
     * means no explicit track.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * When this launch extra is true, autoPlayPending stays false, so opening from a notification
     * does not start track 0.
     */
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes it on every showDialog call.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the values 1 to 3, which serve as runtime-permission request codes.
     */
    private static final int ANDROID_PERMISSIONS_REQUEST_CODE = 50;

    // Request codes for the ringtone operations
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These operation codes double as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. Each menu item's id carries the playlist position, and
     * onContextItemSelected switches on the group to pick the action and uses the id as the row
     * index.
     */
    private static final int SET_AS_RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int SHOW_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int PLAY_AND_QUEUE_FOR_CACHE = 11;
    private static final int QUEUE_CACHE_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_CACHE_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_ONLY_INFO_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_AND_STOP_INFO_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_GROUP = 17;
    private static final int RESET_CACHE_CONTEXT_MENU_GROUP = 18;
    private static final int REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP = 19;

    /**
     * A receiver is non-null only while it is registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null, so the null check keeps onStart from
     * registering it twice.
     */
    private Radio109423.AudioServiceReceiver audioReceiver;
    private Radio109423.SetRingtoneReceiver setRingtoneReceiver;
    private Radio109423.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. All three receivers register with it, so they get only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means unset. onCreate replaces it with AppInfo.getAppNameResId, and the share paths pass
     * it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether the title should be blanked.
     */
    private String statusText;

    /**
     * Operation code awaiting a permission grant, with pendingRequestArg holding its playlist
     * position. Both are -1 when nothing is pending and are cleared once the operation runs or is
     * declined.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private static boolean enabled = true;

    /**
     * A single reused Toast. showToast replaces its text, so a quick second message updates the
     * toast already on screen instead of queueing a new one.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xdf (223 of 255, about 87% opaque). It is the default until
     * applyThemeColors picks a theme or swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;

    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio109423.CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    /**
     * Set before bindService is called so that onStart does not bind again while a connection is
     * still being made. onStop resets it together with audioBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback actions do
     * nothing while it is null.
     */
    private AudioService audioService;

    private boolean audioBound = false;

    /**
     * Set when the cache connection delivers its binder. While it is null, the cache actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Feature switches for the context menu. The first three sound options start off and sharing
     * starts on. Each switch controls both whether the menu entry is added and whether its handler
     * acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. Callbacks use it to change dialogs and fields there.
     */
    private final Handler uiHandler = new Handler();

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int displayRotation = -1;

    /**
     * The view references below are looked up lazily with findViewById whenever they are null.
     * onStop nulls some of them so the next use looks them up again.
     */
    protected RecyclerView recyclerView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Explicit track to auto-play, taken from the launch intent. -1 means none, and it is reset to
     * -1 as soon as it is handled.
     */
    private int autoPlayTrack = -1;

    /**
     * True on a fresh launch that does not come from a notification. refreshList or
     * onServiceConnected consumes it by playing track 0 when the service is idle.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. showTrackInfo sets them, the saved-state Bundle keeps
     * them, and onPrepareDialog hides each row whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * decides whether the scroll position is saved.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched, and the background task doing the fetch.
     * Cancelling the progress dialog or destroying the activity cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;

    /**
     * A URI compared by isNewBadHtml. A live item with this URI is shown with an empty result
     * instead of starting another status-page download.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The playlist the screen shows. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded list, and onServiceConnected may swap it for the service's own instance.
     */
    private Playlist playlist;

    private PlaylistLoader cacheTask;

    private int toolbarColor;

    /**
     * Builds the share text for one item and formats it into the listening_to string. For example,
     * title "Blues FM" with artist "Ann" and year "1999" gives "Blues FM (Ann, 1999)", and a
     * remote item also gets " " plus its URI. A null item formats an empty string.
     */
    private String getListeningText(AudioItem item)
        {
        String result = "";
        if (item != null)
            {
            String title = item.title;

            if (title != null && title.length() > 0)
                {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // present. Commas go only between parts that are present, so an album with only a
                // year gives "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                    {
                    title += " (";

                    if (hasAlbum)
                        {
                        title += album;
                        if (hasArtist)
                            {
                            title += ", " + artist;
                            }
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasArtist)
                        {
                        title += artist;
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasYear)
                        {
                        title += year;
                        }

                    title += ")";
                    }

                // Remote items get their URI appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote())
                    {
                    if (title.length() > 0)
                        {
                        title += " ";
                        }
                    title += item.uri;
                    }

                result = title;
                }
            else
                {
                // With no title, the bare URI is used without the parenthesised details. If the
                // URI is also empty, the result stays "".
                String url = item.uri;
                if (url != null && url.length() > 0)
                    {
                    result = item.uri;
                    }
                }
            }

        return getString(R.string.listening_to, result);
        }

    /**
     * Sets a sound after making sure WRITE_EXTERNAL_STORAGE is granted. The operation and position
     * are kept in the pending fields across the asynchronous request. If the permission is already
     * held, setRingtone runs at once. Otherwise the result arrives later in
     * onRequestPermissionsResult, which reads pendingRequestArg for the position.
     */
    private void requestRingtonePermission(int operation, int index)
        {
        pendingRequestCode = operation;
        pendingRequestArg = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // When the platform asks for a rationale, a confirm dialog explains the request first,
            // and only its OK button triggers the system prompt.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                    switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            // The request code is the operation code (1 to 3), so
                            // onRequestPermissionsResult can map the grant back to the sound type.
                            ActivityCompat.requestPermissions(Radio109423.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                            break;
                            }

                        // Cancel and any unexpected button drop the pending operation, so a
                        // declined prompt leaves no stale position behind.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;

                            break;
                            }
                        }
                    }
                };

                // Dismissing with back or an outside tap counts as declining.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
                }
            else
                {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
                }
            }
        else // We have permission
            {
            // The permission is already held: the operation code selects the RingtoneManager type,
            // and the index is the playlist position.
            switch (operation)
                {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
                }
            // The operation finished synchronously, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            }
        }

    /**
     * Asks the playlist manager service to load the saved JSON copy. maxAgeMillis travels as the
     * MAX_AGE_MILLISECS extra: onCreate passes one day normally and 0 while track info is
     * involved. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
        {
        Intent playlistLoadIntent = new Intent("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.action.LOAD", null, Radio109423.this, Radio109423_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109423_playlist.json");
        playlistLoadIntent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
        }

    /**
     * Final step of a track-info fetch. It clears the pending task and item, then posts through
     * uiHandler the update of the dialog fields and the showDialog call. The DownloadResult is the
     * fetched status page; null or DownloadResult.empty() means nothing was fetched.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
        {
        pendingInfoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                String string = "";

                // The progress dialog is removed rather than dismissed, so the next request makes
                // onCreateDialog build a fresh one.
                removeDialog(PROGRESS_DIALOG);
                // Only a real result adds the song title and the status block. An empty result
                // leaves just the item title and an empty status text, which hides the status row.
                if (result != null && result != DownloadResult.empty())
                    {
                    String sep = System.getProperty("line.separator");
                    // Example: item title "Station" and song title "Song" give "Station", a blank
                    // line, then "Song", using the platform line separator.
                    trackTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
                    // Builds one line each for online or offline status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate, in that order.
                    string = (getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep + getString(R.string.metadata_bitrate, result.bitrate));
                    }
                else
                    {
                    trackTitle = item.title;
                    }
                trackShoutcast = string;
                // Artist, album and year are blanked so onPrepareDialog hides those rows. The
                // scroll offset is reset so the dialog opens at the top.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog reuses the dialog built once by onCreateDialog and reruns
                // onPrepareDialog, which copies these fields into the views.
                showDialog(TRACK_INFO_DIALOG);
                isNewBadHtml(item.uri);
                }
            });
            }
        }

    /**
     * Applies the shuffle mode to both the screen's playlist and the service's playlist, then
     * stores its name under PLAYLIST_MODE. getPlaylistMode reads that key first, so the choice
     * outlives the activity. A null or empty message skips the toast, which is how the
     * options-menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            {
            p.shuffleMode = mode;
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
     * Applies the repeat mode through the service's setter and to the local playlist, then stores
     * its name under REPEAT_MODE in the same preferences file. A null or empty message suppresses
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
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
     * Both buttons share one click listener, which tells them apart by the button id. The separate
     * cancel listener covers dismissals that press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
        }

    /**
     * Shows exactly one of play and pause. Pause is shown only when audio is true and the service
     * is holding this screen's playlist, so playback of some other list shows play here.
     */
    private void updatePlayPauseButtons(boolean audio)
        {
        audio = audio && isPlayingCurrent();
        if (playButton == null)
            {
            playButton = (ImageButton) findViewById(R.id.play);
            }
        if (playButton != null)
            {
            playButton.setVisibility(audio ? View.GONE : View.VISIBLE);
            }
        if (pauseButton == null)
            {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            pauseButton.setVisibility(audio ? View.VISIBLE : View.GONE);
            }
        }

    /**
     * True for any non-null URI that differs from lastBadHtml. A null URI returns false.
     */
    private boolean isNewBadHtml(String html)
        {
        return html != null && !html.equals(lastBadHtml);
        }

    /**
     * First step of setting a sound on devices where Settings.System.canWrite is false. After the
     * user confirms, it opens the system's manage-write-settings screen. On return,
     * onActivityResult checks again and continues to requestRingtonePermission with the stored
     * operation and position.
     */
    private void requestWriteSettingsPermission(int operation, int index)
        {
        pendingRequestCode = operation;
        pendingRequestArg = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
            switch (button)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open directly on this app's entry.
                    intent.setData(Uri.parse("package:com.fenvanix.mississippiusa"));
                    // Started for a result under ANDROID_PERMISSIONS_REQUEST_CODE, so
                    // onActivityResult can resume the pending operation.
                    startActivityForResult(intent, ANDROID_PERMISSIONS_REQUEST_CODE);

                    break;
                    }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;

                    break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
        }

    // Keeps the service's playlist position in step with a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist)
        {
        // Nothing changes unless the service is bound and a new playlist exists. If the service
        // has no playlist yet, the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
            {
            Playlist p = audioService.getPlaylist();
            if (p != null)
                {
                Playlist.ensureInitialized();
                // When the service holds the screen's current playlist, no index work is needed.
                // Otherwise the service list must at least match the new one.
                if (!p.isEqualTo((Object) playlist))
                    {
                    if (!p.isSameAs(newPlaylist))
                        {
                        // Leaves the service's playlist alone when it is neither the screen's
                        // current list nor a match for the new one.
                        return;
                        }

                    // Check current index.
                    int ci = p.getCurrentIndex();
                    // Recovers the position when the service's index is unset or points at a
                    // different item than the one playing. For example, a station that was at
                    // index 2 and is now at index 5 is found by item, and failing that by URI.
                    if (ci == -1 || !AudioItem.areSame(p.getItem(ci), audioService.getCurrentItem()))
                        {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                            {
                            ci = newPlaylist.indexOf(currentItem);
                            if (ci == -1)
                                {
                                ci = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        else
                            {
                            ci = -1;
                            }
                        }

                    // An index of -1 or one out of range keeps the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(ci))
                        {
                        newPlaylist.setCurrentIndex(ci);
                        }
                    }

                // Carries the player state over, so the reloaded list shows the same playing or
                // paused status.
                newPlaylist.playerState = audioService.getState();
                }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 is the value this screen always gives the service, both here and in
            // the play intents.
            audioService.playerType = 3;
            }
        }

    /**
     * Ignores null or empty messages. The single toast is created lazily with empty text and then
     * updated with setText for each message.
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
     * An accentColor of -1 means no swatch color is available, so the text color comes from the
     * toolbar_theme attribute. A theme id of 0 keeps the previous color. The resulting color tints
     * the play, pause and stop icons and the title and time text. The accent color is derived from
     * the theme, with the text color as its fallback argument.
     */
    private void applyThemeColors(int accentColor)
        {
        if (accentColor == -1)
            {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                }
            }
        else
            {
            toolbarTextColor = accentColor;
            }

        toolbarAccentColor = toolbarTextColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
            }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            {
            t.setTextColor(toolbarTextColor);
            }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            {
            t.setTextColor(toolbarTextColor);
            }

        ImageView v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Here which is the playlist position and index is the RingtoneManager type. Each failure (no
     * external storage, no playlist, no item, a live stream, or a ringtone on a device without
     * telephony) becomes a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type. getRingtoneTypeName throws for any type other than the three
     * RingtoneManager constants.
     */
    private void setRingtone(int which, int index)
        {
        String message = null;
        Toast toast = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            Playlist playlist = this.playlist;
            if (playlist != null)
                {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null)
                    {
                    // A live stream cannot become a sound file, so it is refused before any
                    // service work.
                    if (item.type.isLiveStream())
                        {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(index));
                        }
                    else if (!hasTelephony() && index == RingtoneManager.TYPE_RINGTONE)
                        {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    else
                        {
                        // The actual file work happens in SetRingtoneService. Its outcome is
                        // broadcast as RINGTONE_SET or ERROR, the actions registered for
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_TYPE", index);
                        startService(intent);
                        }
                    }
                else
                    {
                    message = getString(R.string.error_could_not_get_selected_item);
                    }
                }
            else
                {
                message = getString(R.string.error_no_playlist);
                }
            }
        else
            {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(index));
            }

        if (message != null)
            {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            }

        if (toast != null)
            {
            toast.show();
            }
        }

    /**
     * Looks up the time view lazily. If the layout has no time_current view, the text is silently
     * dropped.
     */
    private void setTimeText(String s)
        {
        if (currentTimeView == null)
            {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            }
        if (currentTimeView != null)
            {
            currentTimeView.setText(s);
            }
        }

    /**
     * Marks the position as current, checks the adapter has an item there, and sends a play intent
     * with TRACK_INDEX to the bound service. Autoplay is turned off first and the service is
     * handed this playlist. Nothing happens while the service is null.
     */
    private void playTrack(int position)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(position);
            }

        AudioItem item = null;
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null)
            {
            item = (AudioItem) a.getItem(position);
            }
        if (item != null)
            {
            if (audioService != null)
                {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                startIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);

                startService(startIntent);
                // updateNowPlaying writes the title only when this reference is null, so clearing
                // it forces the new track's title to be shown.
                trackTitleView = null;

                // When not yet bound, a bind is requested with the same intent. onServiceConnected
                // then calls updateNowPlaying.
                if (!audioBound)
                    {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                else
                    {
                    updateNowPlaying();
                    }
                }
            }
        }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String s)
        {
        statusText = s;
        if (trackTitleView == null)
            {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            }
        if (trackTitleView != null)
            {
            trackTitleView.setText(s);
            }
        }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, which callers must avoid by passing only the three constants.
     */
    private String getRingtoneTypeName(int type)
        {
        int titleId;
        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return getString(titleId);
        }

    private static String getEventName()
        {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
        }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander
     * result is published as the shared playlist first, and then the service is told which four
     * arrays to expand and to save the result afterwards. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio109423_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same path, expand mode, repeat OFF and id as the non-expandable branch of onCreate, but
        // without the resource arrays, which go to the service instead.
        expander.path = "Radio109423/radio_playlist_481490_504518_109423";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist sharedPlaylist = expander.build();
        Radio109423_PlaylistManager.setSharedPlaylist(sharedPlaylist);

        // Resource ids are passed instead of array contents, so the service reads the arrays
        // itself.
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio109423_track_files);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio109423_track_titles);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio109423_track_descriptions);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio109423_track_types);
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109423_playlist.json");
        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
        }

    /**
     * Binds the current playlist to the adapter (creating it on first use), scrolls to the saved
     * listIndex (0 by default), and then handles a pending auto-play. Returns at once when the
     * RecyclerView is not set up.
     */
    private void refreshList()
        {
        if (recyclerView == null)
            {
            return;
            }

        int selectedIndex = -1;

        if (recyclerView.getAdapter() == null)
            {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio109423);

            recyclerView.setAdapter(adapter);
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                {
                adapter.setPlaylist(playlist);
                }
            }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            selectedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                {
                layoutManager.scrollToPosition(selectedIndex);
                }
            }

        // Auto-play waits for both a playlist and a bound service. Otherwise the markers stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
            {
            boolean locallyPlaying = false;

            // An explicit track wins over the plain auto-play flag. Either plays only when the
            // service is stopped, or paused on a different playlist. Example: a launch with
            // AutoPlayTrack 4 while the service is stopped plays index 4.
            if (autoPlayTrack >= 0)
                {
                locallyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !locallyPlaying))
                    {
                    playTrack(autoPlayTrack);
                    }
                autoPlayTrack = -1;
                }
            else if (autoPlayPending)
                {
                locallyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !locallyPlaying))
                    {
                    playTrack(0);
                    }
                }
            else
                {
                // With no marker set, the method returns before reaching the flag reset below.
                return;
                }
            autoPlayPending = false;
            }
        }

    /**
     * A named preferences file for shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file used for the list position and track.
     */
    private SharedPreferences getPrefs()
        {
        return getSharedPreferences("com.fenvanix.mississippiusa.AudioActivity", MODE_PRIVATE);
        }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then the playlist's mode, then the
     * service's mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored
     * name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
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
            if (playlist != null && playlist.shuffleMode != null)
                {
                result = playlist.shuffleMode;
                }
            else if (audioService != null)
                {
                result = audioService.getShuffleMode();
                }
            else
                {
                result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        return result;
        }

    /**
     * Stores the first fully visible row (0 if none is fully visible) as listIndex, which
     * refreshList scrolls back to. When a playlist exists, its player state and current index are
     * stored as well.
     */
    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                {
                index = 0;
                }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", index);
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
     * True only when the service is bound and holds a playlist that isSameAs this screen's.
     * Receivers and button handlers use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrent()
        {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

    /**
     * Before API 23 there is no runtime write-settings grant, so it returns true.
     */
    private boolean canWriteSettings()
        {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23)
            {
            result = Settings.System.canWrite(this);
            }
        else
            {
            result = true;
            }
        return result;
        }

    /**
     * A missing TelephonyManager counts as telephony present. A device reporting PHONE_TYPE_NONE
     * cannot take a ringtone, so that menu entry is hidden.
     */
    private boolean hasTelephony()
        {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * If the options menu exists, the refresh item's action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the spinner. The flag is also
     * saved across recreation.
     */
    private void showRefreshProgress()
        {
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    /**
     * Collapses the spinner if the menu item exists and always clears the deferred-start flag.
     */
    private void hideRefreshProgress()
        {
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        startProgressWhenReady = false;
        }

    /**
     * Updates the controls only when the service is playing this screen's playlist. Position -1
     * shows "0:00". While playing, progressRunnable is posted to tick the time each second.
     */
    private void updateNowPlaying()
        {
        if (audioService != null && isPlayingCurrent())
            {
            if (audioService.hasTrack())
                {
                if (trackTitleView == null)
                    {
                    setTrackTitle(audioService.getNowPlayingText());
                    }

                int progress = audioService.getPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    {
                    currentTimeView.postDelayed(progressRunnable, 1000);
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
     * The intent carries only the file name, so the playlist itself is published through the
     * manager's static shared slot before the service starts.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.action.SAVE", null, Radio109423.this, Radio109423_PlaylistManager.class);

        intent.putExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME", "Radio109423_playlist.json");
        Radio109423_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Radio109423_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Radio";
        }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
        {
        // Checked through the shared static ActivityHelper with the "material" argument.
        return parentChecker.isReachable(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Tapping a row plays that position. Negative positions, such as RecyclerView's -1 for no
     * position, are ignored.
     */
    @Override
    public final void onItemClick(int position)
        {
        if (position < 0)
            {
            return;
            }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        }

    /**
     * Fills a row's context menu. Each entry uses its row position as the item id for
     * onContextItemSelected. The info entry appears only when the row has an item. The sound and
     * share entries follow their feature switches, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        if (playlist == null || !playlist.isValidIndex(position))
            {
            return;
            }

        AudioItem item = playlist.getItem(position);
        if (item != null)
            {
            menu.setHeaderTitle(item.title);

            menu.add(SHOW_INFO_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
        else
            {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        if (ringtoneEnabled && hasTelephony())
            {
            menu.add(SET_AS_RINGTONE_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        if (notificationSoundEnabled)
            {
            menu.add(SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
        if (alarmSoundEnabled)
            {
            menu.add(SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
        if (shareEnabled)
            {
            menu.add(SHARE_CONTEXT_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    /**
     * Return from the system write-settings screen. If writing is now allowed and an operation is
     * pending, the flow continues to the storage-permission step. Otherwise the pending operation
     * is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == ANDROID_PERMISSIONS_REQUEST_CODE)
            {
            if (canWriteSettings())
                {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                    }
                }
            else
                {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Dispatches the control-bar buttons by view id. Play hands this playlist to the service and
     * starts its current index (0 without a playlist). Pause and stop send the matching actions.
     * Previous and next go to the service only when it holds this playlist, and otherwise just
     * move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v)
        {
        if (v == null)
            {
            return;
            }

        final int vId = v.getId();

        if (vId == R.id.play)
            {
            if (audioService != null)
                {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio109423.this, audioService.getClass());

                intent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                }
            }
        else if (vId == R.id.pause)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio109423.this, audioService.getClass());

                startService(intent);
                }
            }
        else if (vId == R.id.stop)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio109423.this, audioService.getClass());

                startService(intent);
                }
            }
        else if (vId == R.id.prev)
            {
            // isPlayingCurrent has already checked that audioService is non-null, so the calls
            // below can use it directly.
            if (isPlayingCurrent())
                {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio109423.this, audioService.getClass());

                startService(intent);
                }
            else if (playlist != null)
                {
                // Without this screen's playback, previous only moves the highlighted current
                // index. Nothing is played.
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
        else if (vId == R.id.next)
            {
            if (isPlayingCurrent())
                {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio109423.this, audioService.getClass());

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
        else if (vId == R.id.indicator_shuffle)
            {
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as shuffled and
            // turns shuffle off.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            else
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        else if (vId == R.id.indicator_repeat)
            {
            // A missing playlist or repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
                {
                case OFF:
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    }
                case ONE_TRACK:
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    }
                case ALL_TRACKS:
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;
                    }
                default:
                    {
                    break;
                    }
                }
            }
        }

    /**
     * The menu item id is the playlist position. An id of -1, or an unknown group, goes to super.
     * Every handled group returns true, even when a precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        boolean result = true;

        final int position = item.getItemId();
        if (position != -1)
            {
            switch (item.getGroupId())
                {
                case SHOW_INFO_CONTEXT_MENU_GROUP:
                    {
                    if (playlist != null)
                        {
                        final AudioItem fileItem = playlist.getItem(position);
                        if (fileItem != null)
                            {
                            fileItem.type.isLiveStream();
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // for PROGRESS_DIALOG starts the actual fetch.
                            pendingItem = fileItem;
                            showDialog(PROGRESS_DIALOG);
                            }
                        }
                    break;
                    }
                case SET_AS_RINGTONE_CONTEXT_MENU_GROUP:
                    {
                    if (ringtoneEnabled)
                        {
                        // The sound flows need write-settings access first (API 23 and up) and
                        // then the storage permission. The same ordering is repeated for the alarm
                        // and notification groups below.
                        if (canWriteSettings())
                            {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                            }
                        }
                    break;
                    }
                case SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP:
                    {
                    if (alarmSoundEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                            }
                        }
                    break;
                    }
                case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                    {
                    if (notificationSoundEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                            }
                        }
                    break;
                    }
                case SHARE_CONTEXT_MENU_GROUP:
                    {
                    if (shareEnabled)
                        {
                        Intent intent = null;
                        String text = null;
                        if (playlist != null)
                            {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                                {
                                text = getListeningText(audioItem);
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

                        // An empty text falls back to "listening to" plus the app name, and the
                        // result goes to any app accepting plain-text ACTION_SEND.
                        if (text != null)
                            {
                            if (text.length() == 0)
                                {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            }

                        if (intent != null)
                            {
                            startActivity(intent);
                            }
                        }

                    break;
                    }
                case PLAY_AND_QUEUE_FOR_CACHE:
                    {
                    if (playlist != null)
                        {
                        AudioItem t = playlist.getItem(position);
                        // Only downloadable, non-live items can be cached. Other rows are skipped
                        // silently.
                        if (t == null || !t.isDownloadable() || t.type.isLiveStream())
                            {
                            break;
                            }
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Otherwise two with equal intents would resolve to one PendingIntent and
                        // overwrite each other's extras.
                        int code = RequestCodes.next();
                        Playlist p = playlist;
                        String title = t.title;

                        Intent playIntent = new Intent("com.fenvanix.mississippiusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

                        if (p != null)
                            {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_ID", p.id);
                            }
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_MANAGER_PREFIX", Radio109423_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            {
                            playIntent.putExtra("com.fenvanix.mississippiusa.extra.TITLE", title);
                            }
                        // The play intent carries a ready PendingIntent that reloads the saved
                        // playlist file, so the service can restore the list before auto-playing
                        // the downloaded track.
                        Intent loadIntent = Radio109423_PlaylistManager.createLoadIntent(this, "Radio109423_playlist.json");
                        PendingIntent autoLoadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYLIST_LOAD_INTENT", autoLoadPlaylistIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (autoPlayIntent != null)
                            {
                            // When the cache service is bound, it is called directly. Otherwise
                            // the same download is requested with a DOWNLOAD intent whose AUTOPLAY
                            // extra is true.
                            if (audioCacheService != null)
                                {
                                audioCacheService.download(t.uri, false, true, autoPlayIntent);
                                }
                            else
                                {
                                Intent i = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", t.uri);
                                i.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", true);
                                i.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                                }
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                            }

                        getEventName();
                        getActivityTitleForAnalytics();
                        }

                    break;
                    }
                // Both play groups just start the row.
                case PLAY_ONLY_INFO_CONTEXT_MENU_GROUP:
                case PLAY_AND_STOP_INFO_CONTEXT_MENU_GROUP:
                    {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    }
                case QUEUE_CACHE_CONTEXT_MENU_GROUP:
                    {
                    if (playlist != null)
                        {
                        AudioItem fileItem = playlist.getItem(position);
                        if (fileItem == null || !fileItem.isDownloadable() || fileItem.type.isLiveStream())
                            {
                            break;
                            }

                        if (audioCacheService != null)
                            {
                            // Queues a download with no auto-play. The unbound fallback below
                            // sends AUTOPLAY false.
                            audioCacheService.queueDownload(fileItem.uri);
                            }
                        else
                            {
                            Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", fileItem.uri);
                            intent.putExtra("com.fenvanix.mississippiusa.extra.AUTOPLAY", false);

                            startService(intent);
                            }
                        }

                    break;
                    }
                case CANCEL_CACHE_CONTEXT_MENU_GROUP:
                    {
                    // Cancelling needs the bound cache service. There is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null)
                        {
                        AudioItem fileItem = playlist.getItem(position);
                        if (fileItem != null)
                            {
                            audioCacheService.cancelDownload(fileItem.uri);
                            }
                        }

                    break;
                    }
                case PAUSE_CONTEXT_MENU_GROUP:
                    {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is holding. Other rows ignore the request.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }

                    break;
                    }
                case STOP_CONTEXT_MENU_GROUP:
                    {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }

                    break;
                    }
                case REMOVE_FROM_CACHE_CONTEXT_MENU_GROUP:
                    {
                    if (playlist != null)
                        {
                        AudioItem fileItem = playlist.getItem(position);
                        if (fileItem != null)
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.deleteItem(fileItem.uri);
                                }
                            else
                                {
                                Intent intent = new Intent("com.fenvanix.mississippiusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.fenvanix.mississippiusa.extra.FROM_URI", fileItem.uri);

                                startService(intent);
                                }
                            }
                        }

                    break;
                    }
                case RESET_CACHE_CONTEXT_MENU_GROUP:
                    {
                    boolean modifiedCache = false;
                    if (audioService != null && playlist != null)
                        {
                        // For the row now playing, the service's position is reset as well as the
                        // cached progress. Other rows only have their cache progress zeroed, and
                        // only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPosition();
                            if (audioCacheService != null)
                                {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                }
                            modifiedCache = true;
                            }
                        else if (audioCacheService != null)
                            {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            modifiedCache = true;
                            }

                        // Rows are redrawn only if cache data actually changed.
                        if (modifiedCache)
                            {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                                {
                                a.notifyDataSetChanged();
                                }
                            }
                        }

                    break;
                    }
                default:
                    {
                    result = super.onContextItemSelected(item);
                    }
                }
            }
        else
            {
            result = super.onContextItemSelected(item);
            }

        return result;
        }

    /**
     * Builds the screen, restores saved fields and chooses how to get the playlist. If the manager
     * is idle and the playlist is expandable, the saved copy is requested. If it is not
     * expandable, the playlist is built synchronously from resources and shown. If the manager is
     * already busy, the pending broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        boolean isShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio109423_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep whatever id the radio_controls layout gives
            // them.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not alter the RecyclerView's own size, which lets it skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            {
            accentColor = AppInfo.getAppNameResId(this);
            }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null)
            {
            isShowingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML7_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A restored pendingItem means a fetch was running when the activity went away. It
            // also makes the playlist load below use an age limit of 0.
            if (pendingItem != null)
                {
                isGettingTrackInfo = true;
                }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the restored status text back into the title view.
            if (statusText != null)
                {
                setTrackTitle(statusText);
                }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
            {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
            }

        // Example: a first launch from the launcher gives true, while a relaunch from the
        // notification or a recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio109423_PlaylistManager.isLoading(this))
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio109423_track_types, R.array.Radio109423_track_files);

            if (playlistExpandable)
                {
                needRefreshAction = true;
                // One day is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. The limit drops to 0 while
                // the track-info dialog is showing or its data is being fetched.
                long maxPlaylistAgeMillis = !showingTrackInfo && !isGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylist(maxPlaylistAgeMillis);
                }
            else // Not expandable
                {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the stored shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio109423/radio_playlist_481490_504518_109423";
                expander = expander.withResources(this, R.array.Radio109423_track_files, R.array.Radio109423_track_titles, R.array.Radio109423_track_descriptions, R.array.Radio109423_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
                }
            }
        else // Loading
            {
            // During a load already in progress, the expandable and refresh-action flags are
            // computed only on a fresh start. After recreation the restored values are kept.
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio109423_track_types, R.array.Radio109423_track_files);
                needRefreshAction = playlistExpandable;
                }

            // If the manager is expanding, the spinner is shown. It is deferred until the menu
            // exists when necessary.
            if (Radio109423_PlaylistManager.isExpanding(this))
                {
                showRefreshProgress();
                }
            }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            {
            displayRotation = display.getRotation();
            }

        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
        }

    /**
     * Builds each managed dialog once. The track-info dialog's content view is kept in
     * trackInfoView so onPrepareDialog can fill it. The progress dialog's cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        switch (id)
            {
            case TRACK_INFO_DIALOG:
                {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                    // Either OK or cancel clears the flag, so onSaveInstanceState no longer
                    // records the dialog as showing.
                    showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                    showingTrackInfo = false;
                    }
                });

                AlertDialog dialog = builder.create();
                return dialog;
                }
            case PROGRESS_DIALOG:
                {
                ProgressDialog pdlg = new ProgressDialog(this);

                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    // A cancel with no running task leaves the dialog managed. With a task, the
                    // dialog is removed so the next showDialog rebuilds it and onPrepareDialog
                    // starts a new fetch.
                    if (pendingInfoTask != null)
                        {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                return pdlg;
                }
            }

        return super.onCreateDialog(id);
        }

    /**
     * Keeps the share item as an always-visible action with its icon, or removes it when share
     * actions are off. Keeps the refresh item only when the playlist is expandable, remembering it
     * so the spinner can be toggled. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
            {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                {
                showRefreshProgress();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        }

    @Override
    protected void onDestroy()
        {
        // Cancels any running fetch and drops the service reference. The service's own lifetime
        // follows the unbind in onStop.
        if (pendingInfoTask != null)
            {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
            }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
        }

    /**
     * Handles the options menu. Items that set handled return true without calling super. The
     * shuffle items leave handled false, so super.onOptionsItemSelected still sees them and its
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;

        switch (item.getItemId())
            {
            case R.id.stop:
                {
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, Radio109423.this, audioService.getClass()));
                    }
                handled = true;
                break;
                }
            case R.id.goto_current_track:
                {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
                }
            case R.id.refresh:
                {
                // Saves the scroll position first, so refreshList can restore it after the
                // expanded playlist replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
                }
            case R.id.share:
                {
                String text = "";

                // Prefers the service's now-playing text. The no_track placeholder is not shared,
                // and a remote current item adds its URI after a space.
                if (audioService != null && audioService.hasTrack())
                    {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                        text = getString(R.string.listening_to, title);
                        }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                        {
                        if (text.length() > 0)
                            {
                            text += " ";
                            }
                        text += currentItem.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getListeningText(currentItem);
                    }

                if (text != null)
                    {
                    if (text.length() == 0)
                        {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    }
                handled = true;

                break;
                }
            case R.id.repeat_mode_off:
                {
                // The repeat items act only when a playlist exists. Without one they fall through
                // to super.
                if (playlist != null)
                    {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);

                    handled = true;
                    }
                break;
                }
            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);

                    handled = true;
                    }
                break;
                }
            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);

                    handled = true;
                    }
                break;
                }
            case R.id.shuffle_mode_on:
                {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(mode, null);
                break;
                }
            case R.id.shuffle_mode_off:
                {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(mode, null);
                break;
                }
            default:
                {
                break;
                }
            }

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

    @Override
    protected void onPause()
        {
        super.onPause();

        // Saves the list position on every pause, so a later refreshList scrolls back to it.
        savePlaybackState();

        retainingConfig = false;
        }

    /**
     * For the track-info dialog, each optional field shows its heading, divider and text only when
     * the value is non-empty. For the progress dialog, it starts the right fetch for pendingItem:
     * a status-page task for a new live URI, a tag read for assets and remote files, or an
     * immediate empty result for a live URI matching lastBadHtml.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch (id)
            {
            case TRACK_INFO_DIALOG:
                {
                // Skips filling when the dialog is being restored after it was closed, or before
                // its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    {
                    break;
                    }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    {
                    // An empty title falls back to the track_has_no_title string.
                    title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                    {
                    if (artistHeading != null)
                        {
                        artistHeading.setVisibility(View.VISIBLE);
                        }

                    if (artistLine != null)
                        {
                        artistLine.setVisibility(View.VISIBLE);
                        }

                    if (artist != null)
                        {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (artistHeading != null)
                        {
                        artistHeading.setVisibility(View.GONE);
                        }

                    if (artistLine != null)
                        {
                        artistLine.setVisibility(View.GONE);
                        }

                    if (artist != null)
                        {
                        artist.setVisibility(View.GONE);
                        }
                    }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                    if (albumHeading != null)
                        {
                        albumHeading.setVisibility(View.VISIBLE);
                        }

                    if (albumLine != null)
                        {
                        albumLine.setVisibility(View.VISIBLE);
                        }

                    if (album != null)
                        {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (albumHeading != null)
                        {
                        albumHeading.setVisibility(View.GONE);
                        }

                    if (albumLine != null)
                        {
                        albumLine.setVisibility(View.GONE);
                        }

                    if (album != null)
                        {
                        album.setVisibility(View.GONE);
                        }
                    }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                    {
                    if (yearHeading != null)
                        {
                        yearHeading.setVisibility(View.VISIBLE);
                        }

                    if (yearLine != null)
                        {
                        yearLine.setVisibility(View.VISIBLE);
                        }

                    if (year != null)
                        {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (yearHeading != null)
                        {
                        yearHeading.setVisibility(View.GONE);
                        }

                    if (yearLine != null)
                        {
                        yearLine.setVisibility(View.GONE);
                        }

                    if (year != null)
                        {
                        year.setVisibility(View.GONE);
                        }
                    }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                    if (shoutcastHeading != null)
                        {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                    if (shoutcastLine != null)
                        {
                        shoutcastLine.setVisibility(View.VISIBLE);
                        }

                    if (shoutcast != null)
                        {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (shoutcastHeading != null)
                        {
                        shoutcastHeading.setVisibility(View.GONE);
                        }

                    if (shoutcastLine != null)
                        {
                        shoutcastLine.setVisibility(View.GONE);
                        }

                    if (shoutcast != null)
                        {
                        shoutcast.setVisibility(View.GONE);
                        }
                    }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                    {
                    if (descriptionHeading != null)
                        {
                        descriptionHeading.setVisibility(View.VISIBLE);
                        }

                    if (descriptionLine != null)
                        {
                        descriptionLine.setVisibility(View.VISIBLE);
                        }

                    if (description != null)
                        {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out. Otherwise the saved offset could be clamped to the
                            // old content height.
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
                    if (descriptionHeading != null)
                        {
                        descriptionHeading.setVisibility(View.GONE);
                        }

                    if (descriptionLine != null)
                        {
                        descriptionLine.setVisibility(View.GONE);
                        }

                    if (description != null)
                        {
                        description.setVisibility(View.GONE);
                        }
                    }

                break;
                }
            case PROGRESS_DIALOG:
                {
                final AudioItem item = pendingItem;
                if (item != null)
                    {
                    boolean isLive = item.type.isLiveStream();
                    final AudioItem itemRef = item;

                    if (isLive)
                        {
                        // Only a URI different from lastBadHtml triggers a status-page download.
                        // Otherwise showTrackInfo runs at once with an empty result.
                        if (isNewBadHtml(item.uri))
                            {
                            pendingItem = item;

                            ShoutcastInfoTask.DownloadCallback listener = new Radio109423StatusPageCallback(this, itemRef);

                            ShoutcastInfoTask t = new ShoutcastInfoTask(listener);

                            pendingInfoTask = t;
                            t.execute(item.uri);
                            }
                        else
                            {
                            showTrackInfo(item, DownloadResult.empty());
                            }
                        }
                    else // Not live
                        {
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio109423TagsCallback(this, itemRef);

                        if (item.isAsset())
                            {
                            AssetInfoTask t = new AssetInfoTask(listener);

                            pendingInfoTask = t;
                            try
                                {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Radio109423" and URI "a.mp3" open the asset
                                // "Radio109423/a.mp3". An empty or null folder leaves the URI
                                // unchanged.
                                if (!(folder == null || "".equals(folder)))
                                    {
                                    name = folder + "/" + name;
                                    }

                                AssetFileDescriptor afd = getAssets().openFd(name);

                                t.execute(afd);
                                }
                            catch (IOException e)
                                {
                                // A missing asset clears the pending fetch, then posts an error
                                // toast and a title-only info runnable, which run on uiHandler in
                                // that order.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null)
                                    {
                                    uiHandler.post(new Radio109423TrackInfoErrorToast(this));
                                    uiHandler.post(new Radio109423TitleOnlyTrackInfo(this, itemRef));
                                    }
                                }
                            }
                        else // Remote file
                            {
                            ShoutcastTask t = new ShoutcastTask(listener);

                            pendingInfoTask = t;
                            t.execute(item.uri);
                            }
                        }
                    }
                else if (uiHandler != null)
                    {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        removeDialog(PROGRESS_DIALOG);
                        }
                    });
                    }
                }
            }
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Request codes 1 to 3 are the operation codes used in requestRingtonePermission. A grant sets
     * the sound for the stored position. The pending fields are cleared afterwards, whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
        switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
                {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    }

                break;
                }
            case REQUEST_SET_NOTIFICATION_SOUND:
                {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    }

                break;
                }
            case REQUEST_SET_ALARM_SOUND:
                {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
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
        pendingRequestArg = -1;
        }

    /**
     * Coming back to an expandable playlist refreshes the ad and re-reads the manager's saved
     * status. EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day age
     * limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable)
            {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio109423_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (playlistStatus == PlaylistStatus.SAVED)
                {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being carried through a configuration change. onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is running, so its absence on restore
        // means no fetch.
        if (pendingItem != null)
            {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
            }

        outState.putString(LAST_BAD_HTML7_KEY, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        }

    /**
     * Refreshes the player type, binds to AudioService once with player type 3, registers the
     * audio, ringtone and playlist-manager receivers, and refreshes the controls. The bound and
     * requested flags keep a restart from binding twice.
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested)
            {
            bindRequested = true;

            Intent startIntent = new Intent("com.fenvanix.mississippiusa.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        if (audioReceiver == null)
            {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.mississippiusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio109423.AudioServiceReceiver();
            if (audioReceiver != null)
                {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
                }
            }

        if (setRingtoneReceiver == null)
            {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.mississippiusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.mississippiusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio109423.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
                }
            }

        if (playlistManagerReceiver == null)
            {
            IntentFilter managerFilter = new IntentFilter("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
                }
            }

        // Runs before the binding completes, so on a cold start it usually finds audioService
        // null. onServiceConnected repeats the refresh.
        updateNowPlaying();
        }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * cache syncing, unbinds, unregisters the receivers, drops cached view references and hides
     * the spinner.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable && !Radio109423_PlaylistManager.isSaving(this))
            {
            savePlaylist();
            }

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // Unbinding only when bound keeps unbindService from being called for a connection that
        // never completed. bindRequested is reset so the next onStart binds again.
        if (audioBound)
            {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
            }

        if (audioReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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


        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
        }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
        {
        // A toolbar color of -1 means no swatch color, so the control background is left as it is.
        if (toolbarColor != -1)
            {
            this.toolbarColor = toolbarColor;
            LinearLayout rl = (LinearLayout) findViewById(R.id.music_controls);
            if (rl != null)
                {
                rl.setBackgroundColor(this.toolbarColor);
                }
            }

        applyThemeColors(accentColor);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Refreshes the seek bar (when present) and the time text from the service position, showing
     * "0:00" for -1. It reposts itself every 1000 ms while the service is playing, and stops once
     * playback stops or the service reference is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        if (audioService == null)
            {
            return;
            }

        if (progressBar != null)
            {
            int progress = audioService.getPosition();
            if (progress != -1)
                {
                progressBar.setProgress(progress);
                setTimeText(TimeFormatter.format(progress));
                }
            else
                {
                progressBar.setProgress(progress);
                setTimeText("0:00");
                }

            if (audioService.isPlaying())
                {
                progressBar.postDelayed(progressRunnable, 1000);
                }
            }
        else
            {
            int currentTime = audioService.getPosition();
            if (currentTime != -1)
                {
                setTimeText(TimeFormatter.format(currentTime));
                }
            else
                {
                setTimeText("0:00");
                }

            if (audioService.isPlaying())
                {
                currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * On connection, takes the service from the binder's serviceRef and refreshes the controls,
     * stopping the blink for a paused track of this playlist. It then reconciles playlists: an
     * empty service receives this screen's playlist, and a matching one replaces the local
     * instance so both share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        audioBound = true;

        updateNowPlaying();

        if (audioService != null)
            {
            if (isPlayingCurrent())
                {
                AudioService.PlayerState s = audioService.getState();
                if (s == AudioService.PlayerState.Paused)
                    {
                    if (blinkController != null)
                        {
                        blinkController.stop();
                        }
                    }
                }
            }

        if (playlist != null && audioService != null)
            {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0)
                {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                }
            else if (playlist.isSameAs(p))
                {
                // Adopting the service's instance keeps the current index and state the service
                // updates visible to the adapter without copying.
                playlist = p;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.setPlaylist(p);
                    }
                }

            // Here the pending auto-play starts with the idle or paused check made in
            // refreshList, and both pending markers are consumed.
            if (autoPlayTrack >= 0)
                {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                }
            else if (autoPlayPending)
                {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    playTrack(0);
                autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        // Only the bound flag is cleared. audioService keeps its old reference until onDestroy.
        audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
        // Selects the shared audio_cache.dat store and merges in this screen's
        // Radio109423_cache.dat entries.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheBound = true;
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.loadAndMerge("Radio109423_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        cacheBound = false;
        cacheTask = null;
        }
    };



    /**
     * Background pass that brings cache entries in line with the files on disk and the player. For
     * each playlist item with a cache entry, it rechecks readiness and re-queues queued downloads
     * while online. It marks stray playing rows as stopped and gives the current row the service's
     * state. It returns a Boolean saying whether anything changed, so onPostExecute redraws only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Radio109423 activity;

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
        boolean acb = activity.playlist != null && activity.audioCacheService != null;
        boolean done = false;
        if (acb)
            {
            boolean isWifi = NetworkState.isWifi();
            boolean isOnline = NetworkState.isConnected();
            boolean updated = false;

            if (activity.audioService != null)
                {
                boolean localPlayback = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another playlist, an empty AudioItem is used as the
                // comparison item for every row.
                AudioItem item0 = localPlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++)
                    {
                    if (isCancelled())
                        {
                        break;
                        }

                    AudioItem b = activity.playlist.getItem(i);
                    if (b == null)
                        {
                        continue;
                        }

                    String item = b.uri;
                    boolean same = b.isSameTrack(item0);
                    if (activity.audioCacheService.containsItem(item))
                        {
                        CacheItem ci = activity.audioCacheService.getItem(item);

                        boolean ready = ci.ready;
                        if (ready)
                            {
                            // A ready entry stays ready only on Wi-Fi with a non-empty file name
                            // whose file exists. Failing any check, it is marked not ready.
                            ready = isWifi && activity.audioCacheService != null
                                    && ci.fileName != null && ci.fileName.length() > 0
                                    && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists();
                            if (!ready)
                                {
                                activity.audioCacheService.setItemReady(item, false);
                                updated = true;
                                }
                            }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                            // A finished download becomes ready when the same checks pass.
                            // Otherwise its state is reset to NONE.
                            ready = isWifi && activity.audioCacheService != null
                                    && ci.fileName != null && ci.fileName.length() > 0
                                    && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists();
                            if (ready)
                                {
                                activity.audioCacheService.setItemReady(item, true);
                                }
                            else
                                {
                                activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.NONE);
                                }
                            updated = true;
                            }

                        CacheItem.CacheState state = ci.state;
                        // While online, a queued entry is queued again, but only for a
                        // downloadable, non-live item.
                        if (isOnline && state == CacheItem.CacheState.QUEUED)
                            {
                            if (!(!b.isDownloadable() || b.type.isLiveStream()))
                                {
                                activity.audioCacheService.queueDownload(b.uri);
                                }
                            }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && !(localPlayback && same))
                            {
                            activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.STOPPED);
                            updated = true;
                            }
                        }

                    // The current row of the service's playlist takes the live state: STREAMING or
                    // PLAYING while playing, PAUSED while paused.
                    if (localPlayback && same)
                        {
                        if (activity.audioService.isPlaying())
                            {
                            if (activity.audioService.isStreaming())
                                {
                                activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.STREAMING);
                                }
                            else
                                {
                                activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.PLAYING);
                                }
                            updated = true;
                            }
                        else if (activity.audioService.isPaused())
                            {
                            activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.PAUSED);
                            updated = true;
                            }
                        }
                    }
                }
            else // Not local playback
                {
                // Without a bound service, only the readiness checks run. Play states are left
                // untouched.
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++)
                    {
                    if (isCancelled())
                        {
                        break;
                        }

                    AudioItem b = activity.playlist.getItem(i);
                    if (b == null)
                        {
                        continue;
                        }

                    String item = b.uri;

                    if (activity.audioCacheService.containsItem(item))
                        {
                        CacheItem ci = activity.audioCacheService.getItem(item);

                        boolean ready = ci.ready;
                        if (ready)
                            {
                            ready = isWifi && activity.audioCacheService != null
                                    && ci.fileName != null && ci.fileName.length() > 0
                                    && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists();
                            if (!ready)
                                {
                                activity.audioCacheService.setItemReady(item, false);
                                updated = true;
                                }
                            }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                            ready = isWifi && activity.audioCacheService != null
                                    && ci.fileName != null && ci.fileName.length() > 0
                                    && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists();
                            if (ready)
                                {
                                activity.audioCacheService.setItemReady(item, true);
                                }
                            else
                                {
                                activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.NONE);
                                }
                            updated = true;
                            }
                        }
                    }
                }

            return new Boolean(updated);
            }
        else if (activity.playlist != null)
            {
            AudioCacheService service = activity.audioCacheService;
            }

        return new Boolean(done);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
        // Cancelled or unchanged passes skip the redraw.
        Boolean updated = (Boolean) result;
        if (isCancelled() || !updated)
            {
            return;
            }

        if (activity.recyclerView != null)
            {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                {
                adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the time text and flips timeVisibleToggle. The audio receiver
     * starts it in the Stopped, Preparing and Playing states and stops it in Paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
        if (currentTimeView != null)
            {
            currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
            timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Handles the service's local broadcasts only while the service holds this screen's playlist.
     * It updates the seek bar, time, title and buttons, and redraws the rows after each state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();

        if (!isPlayingCurrent())
            {
            return;
            }

        if ("com.fenvanix.mississippiusa.broadcast.STATE_CHANGED".equals(action))
            {
            String stateName = intent.getStringExtra("com.fenvanix.mississippiusa.extra.STATE");
            intent.getIntExtra("com.fenvanix.mississippiusa.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws if the STATE extra is null or names no PlayerState.
            AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);

            switch (newState)
                {
                // Stopped resets progress and time, shows the play button and starts the blink. It
                // blanks the title unless it already shows no_track.
                case Stopped:
                    {
                    if (progressBar == null)
                        {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                    if (progressBar != null)
                        {
                        progressBar.setProgress(0);
                        }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                        {
                        if (currentTimeView != null)
                            {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                        setTrackTitle("");
                        }

                    break;
                    }
                // Preparing already shows the pause button and the new now-playing text, with
                // progress reset to zero.
                case Preparing:
                    {
                    if (audioService != null)
                        {
                        setTrackTitle(audioService.getNowPlayingText());
                        }
                    updatePlayPauseButtons(true);
                    if (blinkController != null)
                        {
                        if (currentTimeView != null)
                            {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    if (progressBar != null)
                        {
                        progressBar.setProgress(0);
                        }
                    setTimeText("0:00");
                    break;
                    }
                case Playing:
                    {
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinkController != null)
                        {
                        if (currentTimeView != null)
                            {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    break;
                    }
                case Paused:
                    {
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                        {
                        blinkController.stop();
                        }
                    break;
                    }
                default:
                    {
                    break;
                    }
                }

            // Rows are redrawn after every state change so the adapter can reflect the new player
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                {
                adapter.notifyDataSetChanged();
                }
            }
        else if ("com.fenvanix.mississippiusa.broadcast.POSITION_CHANGED".equals(action))
            {
            if (progressBar != null)
                {
                // Sets the seek bar when present, and in both cases writes the formatted position,
                // defaulting to 0 when the extra is missing.
                int seekPosition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                progressBar.setProgress(seekPosition);
                setTimeText(TimeFormatter.format(seekPosition));
                }
            else
                {
                int seekPosition = intent.getIntExtra("com.fenvanix.mississippiusa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                }
            }
        else if ("com.fenvanix.mississippiusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            String text = intent.getStringExtra("com.fenvanix.mississippiusa.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While stopped, a real title is replaced by "" unless
            // the current status already is no_track. Example: stopped with status "Song A" and
            // new text "Song B" shows "".
            if (text == null || text.length() == 0)
                {
                text = getString(R.string.no_track);
                }
            else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                    text = "";
                    }
                }

            setTrackTitle(text);
            }
        else if ("com.fenvanix.mississippiusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
        else if ("com.fenvanix.mississippiusa.broadcast.ERROR".equals(action))
            {
            // An error message takes the title's place. A null message leaves the title alone.
            String message = intent.getStringExtra("com.fenvanix.mississippiusa.extra.ERROR_MESSAGE");

            if (message != null)
                {
                setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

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

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * screen's playlist and is synced to the service. A missing saved file triggers expansion from
     * resources, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();

        if ("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            boolean isPlaying = false;

            // Worked out before the playlist is replaced: true when the service has no playlist or
            // holds the old one, so the service can be repointed to the replacement below.
            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist sharedPlaylist = Radio109423_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null)
                {
                playlist = sharedPlaylist;
                // A loaded playlist always starts with repeat OFF and takes its shuffle mode from
                // getPlaylistMode.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncPlaylistWithService(playlist);

                refreshList();
                // The loaded list is written back right after being shown.
                savePlaylist();

                if (isPlaying)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    }
                updateNowPlaying();

                if (audioService != null && isPlayingCurrent())
                    {
                    AudioService.PlayerState s = audioService.getState();
                    if (s == AudioService.PlayerState.Paused)
                        {
                        if (blinkController != null)
                            {
                            blinkController.stop();
                            }
                        }
                    }
                }
            }
        else if ("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            // No usable saved copy, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
            }
        else if ("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            boolean isPlaying = false;

            isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist sharedPlaylist = Radio109423_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null)
                {
                playlist = sharedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncPlaylistWithService(playlist);

                // No save is needed here because the expand request already asked the manager to
                // save after expanding.
                refreshList();
                if (isPlaying)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    }
                }

            // The spinner is hidden even when no shared playlist was available.
            hideRefreshProgress();
            }
        else if ("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
        else if ("com.fenvanix.mississippiusa.Radio109423.PlaylistManager.broadcast.ERROR".equals(action))
            {
            String statusName = intent.getStringExtra("com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS");
            if (statusName != null)
                {
                // PlaylistStatus.valueOf throws if the STATUS extra names no constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status)
                    {
                    case ERROR_LOADING:
                        {
                        break;
                        }
                    case ERROR_SAVING:
                        {
                        break;
                        }
                    case ERROR_EXPANDING:
                        {
                        // Only an expansion error needs UI cleanup, namely the spinner started by
                        // expandPlaylist.
                        hideRefreshProgress();
                        break;
                        }
                    default:
                        {
                        break;
                        }
                    }
                }
            }
        }
    }
    }
