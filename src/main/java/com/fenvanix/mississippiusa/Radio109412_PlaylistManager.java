/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so other components can poll progress through the static getStatus
 * helpers, and reports outcomes as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that callers reach through getCurrentPlaylist and setCurrentPlaylist. CANCEL is
 * handled in onStartCommand on the main thread, because onHandleIntent runs queued intents one at
 * a time and would reach a cancel only after the running job finished.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio109412_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file; under the STATUS key it holds the name of the last
     * PlaylistStatus set.
     */
    private static final String PREFERENCES = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.LOAD";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a prefix without the Radio109412 segment, unlike actions and broadcasts, so
     * receivers must read them through these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance and stays readable while the service is
     * stopped; a failed LOAD or EXPAND leaves the previous value in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these and the cancelled flag while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true in the shown code, so once a CANCEL arrives every later LOAD or EXPAND
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Radio109412_PlaylistManager() {
        super("Radio109412_PlaylistManager");
    }

    /**
     * Passing 0 makes loadPlaylist accept a file of any age; without the extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(Radio109412_PlaylistManager.ACTION_LOAD, null, packageContext, Radio109412_PlaylistManager.class);
        intent.putExtra(Radio109412_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio109412_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Prefix shared by the action and broadcast names, so a receiver can match them by prefix.
     */
    public static String getNamePrefix() {
        return "com.fenvanix.mississippiusa.Radio109412.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the preferences instead of the field, so it works from any context without a service
     * instance; it returns UNKNOWN until setStatus has stored a value.
     */
    static PlaylistStatus getStatus(ContextWrapper packageContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = packageContext.getSharedPreferences(Radio109412_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio109412_PlaylistManager.STATUS)) {
                final String name = prefs.getString(Radio109412_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper packageContext) {
        return PlaylistStatus.EXPANDING == Radio109412_PlaylistManager.getStatus(packageContext);
    }

    static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
        final PlaylistStatus status = Radio109412_PlaylistManager.getStatus(packageContext);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
        final PlaylistStatus status = Radio109412_PlaylistManager.getStatus(packageContext);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets STALE, NOT_FOUND or
     * ERROR_LOADING to match, also when the loader fails without throwing. If the loader ends
     * cancelled, it returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading so the age is measured from the start of the
                // load. Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000
                // ms before t0, the age exceeds the limit and the result is STALE.
                long t0 = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillisecs = (t0 - playlistLoader.timestamp);
                    // A negative age, meaning a timestamp later than t0, also counts as stale, but
                    // only when a limit above zero is set.
                    if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // This handler must stay ahead of the IOException one because
                // FileNotFoundException is a subclass of it; a missing file is reported as
                // NOT_FOUND, not ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast. On success the method returns early after the SAVED broadcast, so the
     * trailing block runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field while status is SAVING, which is what makes onDestroy
            // leave this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Radio109412_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    saved = false;
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this class depends on this instance, and onCreate runs before
        // any onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while a job may be running on the worker. It raises the flag
            // and cancels the current loader and expander, and stopSelf ends the service once the
            // job returns.
            if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled so an interrupted destroy does not cut off the
        // file write; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename    = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel turns even a successful load into CANCELLED_LOADING with an error
                    // broadcast. loadPlaylist leaves the status unchanged on cancel, so this
                    // branch supplies it. The expander may be left from an earlier EXPAND on this
                    // instance, and its cancelled state counts too.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = null;
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(Radio109412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Carries the status that loadPlaylist left, such as STALE or
                            // NOT_FOUND, so the receiver can tell why nothing was loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio109412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without attempting
                    // a read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the static current playlist, so a LOAD must have succeeded, or
                // setCurrentPlaylist must have been called, first; otherwise it ends in
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Radio109412_PlaylistManager.currentPlaylist;
                // Kept because playlist is replaced by the expanded copy, and AudioService is
                // given this pre-expansion one.
                final Playlist originalPlaylist = playlist;

                String playlistId = null;
                Intent broadcast = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id must name a string array: an absent extra gives 0, and getStringArray
                // rejects it with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // A null saveAs passes this test, because only the empty string is excluded, and
                // then savePlaylist rejects it and reports ERROR_SAVING.
                boolean saveIt = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before this point stops the job before any resources are read.
                if (cancelled) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is built only from id and name, so the remaining
                                // metadata is copied over by hand.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.image = playlist.image;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // A cancel during expand outweighs any result, so the expanded playlist is
                // discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(Radio109412_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers reading getCurrentPlaylist
                        // see the expanded playlist.
                        Radio109412_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveIt)
                        savePlaylist(playlist, saveAs);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if ("com.fenvanix.mississippiusa.Radio109412.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it. commit
     * writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers must call setStatus first. The filename and id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
