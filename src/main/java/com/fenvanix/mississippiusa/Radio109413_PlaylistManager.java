/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping one
 * static current playlist that every caller shares. onHandleIntent picks a branch by action: load
 * reads a file through a loader and checks its age, expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and save writes the current
 * playlist to a file. Each step writes a status name to private shared preferences, so static
 * helpers can read progress from any context. Results go out as local broadcasts. Cancel intents
 * are caught in onStartCommand on the main thread, so they can flag a loader or expander that is
 * still running.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio109413_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance within the process. It is replaced after a
     * successful load or expand and by setCurrentPlaylist, and read by the expand and save
     * branches.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread. Broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether created for a load or a save, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class. It is checked after a load
     * finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    public Radio109413_PlaylistManager() {
        super("Radio109413_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file built from this
     * intent is accepted whatever its timestamp. Without this extra, the 24-hour default would
     * apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.LOAD", null, context, Radio109413_PlaylistManager.class);
        intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path, which is also the only path that notifies
     * AudioService. Stale, failed, cancelled, missing and unreadable files all return null with a
     * status set but no broadcast sent, and onHandleIntent then sends the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request and a slow read does not push a fresh file past the limit.
                long checkTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if(!loader.isCancelled() && !loader.hasFailed()) {

                    long age = checkTimeMillis - loader.timestamp;

                    // Worked example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
                    // before checkTimeMillis, age is 90000000, which is more than the limit, so
                    // the result is STALE. A timestamp in the future gives a negative age and is
                    // stale too. Any maxAgeMillis of 0 or below skips the check entirely.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        loadStatus = PlaylistStatus.STALE;
                        setStatus(loadStatus);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        loadStatus = PlaylistStatus.FRESH;
                        setStatus(loadStatus);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            }
            catch(IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works even when no service
     * instance exists. It returns UNKNOWN when the key is absent. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.fenvanix.mississippiusa.Radio109413.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.STATUS_PREF) == true)
            status = PlaylistStatus.valueOf(preferences.getString(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings below. The EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.";
    }

    /**
     * Lets other code replace the shared playlist without running the service. It has no
     * synchronization with the worker thread's writes to the same field.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio109413_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sends PLAYLIST_SAVED and returns
     * early. Bad input and an IOException both fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;

            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is on disk before this returns and getStatus in
     * another component sees it at once. The blocking write happens on the worker thread when
     * called from onHandleIntent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences preferences = getSharedPreferences("com.fenvanix.mississippiusa.Radio109413.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the intent so receivers can tell the cause, for example
     * NOT_FOUND from CANCELLED_LOADING. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks see only the most recently persisted status, so a finished job shows as
     * EXPANDED or SAVED, not as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent always runs after onCreate in an IntentService, so the broadcast manager
        // is set before any branch uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress. Otherwise a pending or running
        // loader is marked cancelled as the service stops.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (com.fenvanix.mississippiusa.Radio109413_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing, the 24-hour default applies; createLoadIntent passes
                // 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, com.fenvanix.mississippiusa.Radio109413_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS);
                Intent broadcast;

                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source wins over a loaded playlist: the playlist is
                    // dropped and CANCELLED_LOADING is reported.
                    if(cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcast.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status field still holds the reason set by loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, and it is sent with the
                            // broadcast.
                            broadcast = new Intent();
                            broadcast.setAction(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (com.fenvanix.mississippiusa.Radio109413_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if(playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must name string-array resources. With the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename passes the flag through
                    // unchanged, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Intent broadcast;

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist == null) {
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander is built with only the id and name, so the rest
                                    // of the metadata is copied from the source playlist here.
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.image = playlist.image;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result.
                    if(expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the source playlist, not expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);

                            if(expandedPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, and the
                                // broadcast carries the id of the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if(saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so receivers get
                                // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an
                                // error. The final status is SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither an id nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (com.fenvanix.mississippiusa.Radio109413_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again when its input is valid, and otherwise goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(com.fenvanix.mississippiusa.Radio109413_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (com.fenvanix.mississippiusa.Radio109413_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (com.fenvanix.mississippiusa.Radio109413_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;  // 24 Hours
    private static final String ACTION_LOAD = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenvanix.mississippiusa.Radio109413.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.mississippiusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.mississippiusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.mississippiusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key inside the preferences file shared by setStatus and getStatus, which both name that file
     * with the same string.
     */
    private static final String STATUS_PREF = "STATUS";
    public static final String EXTRA_STATUS = "com.fenvanix.mississippiusa.PlaylistManager.extra.STATUS";
}
