/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each phase is recorded as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so other components can
 * query progress through the static helpers without a service instance. Load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in a static field. Expand builds a
 * fuller playlist from that stored one plus four string-array resources, and save writes the
 * stored playlist. Expand and save therefore depend on an earlier load or setLoadedPlaylist call.
 * Cancel requests act in onStartCommand on the main thread, setting flags that the worker and the
 * loader or expander observe.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a background thread.
 */
public class Radio109398_PlaylistManager extends IntentService {

    // Class constants
    private static final String PLAYLIST_MANAGER_PREFIX =
            "com.fenvanix.mississippiusa.Radio109398.PlaylistManager.";
    // Extras use a prefix without the radio part
    private static final String EXTRA_PREFIX =
            "com.fenvanix.mississippiusa.PlaylistManager.";
    /**
     * Preferences file that holds only the status key; setStatus writes it and readStatus reads
     * it, so the last status outlives this service instance.
     */
    private static final String PREFS_NAME =
            "com.fenvanix.mississippiusa.Radio109398.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Actions and broadcasts carry the radio-specific prefix returned by getPrefix, while extras
     * use EXTRA_PREFIX, so senders and receivers must match both prefixes exactly.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * A value of zero or less skips the age check entirely; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    /**
     * Static so it survives across intents and service instances in one process; load and expand
     * set it, expand and save read it.
     */
    private static Playlist loadedPlaylist = null; // Last playlist loaded
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing in this class clears it, and a new service
     * instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, so every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio109398_PlaylistManager() {
        super("Radio109398_PlaylistManager");
    }

    // Create intent for loading a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent intent = new Intent(ACTION_LOAD, null/*uri*/, context, Radio109398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, not found or unreadable. If the loader reports
     * failed, status is set to ERROR_LOADING. If it reports cancelled, status is left as the
     * caller set it, which is LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // this loader from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load. Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                // earlier, the playlist is STALE and null is returned. A negative age, from a
                // timestamp in the future, is also treated as stale unless the max age is 0 or
                // less.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge =
                            currentTimeMillis - playlistLoader.timestamp;
                    if ((maxAgeMillis <= 0) || // force to load
                            (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Register the playlist with the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* package */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences or the key are missing.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /* package */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio109398_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or no playlist fails at once; control then falls through to the
        // error broadcast at the end.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // On success the saved broadcast is sent and the early return skips the error
                    // path below.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when save threw an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        // Both invalid input and a failed write end here, with the status already set to
        // ERROR_SAVING.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts built right after this call carry the new
        // status name.
        status = newStatus;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor =
                    sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(
                        PREFS_STATUS,
                        newStatus.name());
                // commit writes synchronously, so readStatus callers on any thread see the new
                // status once this returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    // Broadcasts an error message
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which phase failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /* package */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return <code>true</code> if the playlist manager is expanding a playlist previously loaded
     */
    /* package */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the field, so it works from any component without a
        // reference to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the playlist manager is loading or expanding a playlist
     */
    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if the playlist manager is saving or expanding a playlist
     */
    /* package */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading when exiting, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly. This is skipped during SAVING
            // so that a file write is not interrupted.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns. Any of the three flags
                    // outranks a successful load, and in that case the playlist is neither stored
                    // nor broadcast.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means stale, not found or failed; the status that loadPlaylist
                        // set tells receivers which.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getLoadedPlaylist
                            // get this playlist.
                            Radio109398_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever was last loaded, expanded or set through
                // setLoadedPlaylist.
                final Playlist scannedPlaylist = Radio109398_PlaylistManager.loadedPlaylist;
                if (scannedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*filename*/, null/*playlistId*/);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String scannedPlaylistId = scannedPlaylist.id;
                // Missing extras yield 0, which is never a valid resource id, so callers must
                // supply all four array ids for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Loop that runs once and uses break as an early exit; every break leaves
                // expandedPlaylist null, which leads to ERROR_EXPANDING below.
                do {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null/*filename*/, scannedPlaylist.id);
                        return;
                    }

                    if (scannedPlaylist == null) {
                        break;
                    }

                    final Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }

                    // Assigned to the field before expanding, so a cancel arriving on the main
                    // thread can reach this expander while it runs.
                    playlistExpander =
                            new Playlist.PlaylistExpander(scannedPlaylist.id, scannedPlaylist.name);
                    if (playlistExpander == null) {
                        break;
                    }

                    final String[] files =
                            resources.getStringArray(filesResId);
                    final String[] titles =
                            resources.getStringArray(titlesResId);
                    final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);
                    // Metadata is copied from the scanned playlist; tracks come only from the four
                    // resource arrays.
                    playlistExpander.description = scannedPlaylist.description;
                    playlistExpander.author = scannedPlaylist.author;
                    playlistExpander.category = scannedPlaylist.category;
                    playlistExpander.image = scannedPlaylist.image;

                    // The four arrays are passed in parallel to expand, and build produces the
                    // finished playlist.
                    expandedPlaylist =
                            playlistExpander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();

                    break;
                } while (true);

                // The expander's cancel flag is checked first, so a playlist built just before
                // cancellation is discarded.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null/*filename*/, scannedPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Unregister the scanned playlist from the audio service
                        AudioService.onPlaylistExpanded(scannedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the scanned one, so a later SAVE writes
                        // the expanded version.
                        Radio109398_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            // The save runs inside the same intent: status moves EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING, and a second broadcast follows.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null/*filename*/, scannedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null loaded playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio109398_PlaylistManager.loadedPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } if (ACTION_CANCEL.equals(action)) {
                // No action
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, before queueing, because a queued intent
        // would only run after the current work finishes. The CANCEL intent is still queued
        // through super and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even if intents are still queued;
            // onDestroy then cancels any loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
