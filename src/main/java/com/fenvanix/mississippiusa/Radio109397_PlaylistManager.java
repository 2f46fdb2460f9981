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
 * This class saves and loads playlists to internal files on local storage, and expands the
 * current playlist from string-array resources.
 */
public class Radio109397_PlaylistManager extends IntentService {

    /**
     * All actions start with this string.
     *
     * <p>You should use {@link #getActionPrefix()} to get this, rather than hard-coding it in your
     * code.</p>
     */
    private static final String ACTION_PREFIX =
            "com.fenvanix.mississippiusa.Radio109397.PlaylistManager.";

    /** All extras start with this string. */
    private static final String EXTRA_PREFIX =
            "com.fenvanix.mississippiusa.PlaylistManager.extra.";

    /**
     * Status is kept in shared preferences as well as in a field, so readStatus() can report it
     * from any component, even when this service is not running.
     */
    private static final String PREFS_NAME = "com.fenvanix.mississippiusa.Radio109397.PlaylistManager";

    private LocalBroadcastManager broadcaster;

    /**
     * The playlist loader we use for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives this service, which is destroyed once its work queue empties
     * between intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand() and read on the worker thread in
     * onHandleIntent(). It stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio109397_PlaylistManager() {
        super("Radio109397_PlaylistManager");
    }


    /**
     * Creates an intent that, when launched, will load a playlist saved in the given file.
     *
     * @param context Context this is called from.
     * @param filename Filename for this playlist.
     * @return Intent that, when launched, will load the given playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i =
                new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                        Radio109397_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the freshness check. If the extra is missing, onHandleIntent()
        // falls back to one day instead.
        i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return i;
    }


    /**
     * Loads a playlist.
     *
     * <p>Remeber that this can potentially take a long time. Run it off the UI thread!</p>
     *
     * @param filename Filename of playlist.
     * @param maxAgeMs Maximum age of playlist in milliseconds, or 0 if we don't care if the
     * playlist is fresh or stale.
     * @return {@link Playlist} that was loaded, or {@code null} on error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try  {
                    // The time is taken before loading, so time spent reading the file does not
                    // count toward the playlist's age.
                    long ms1 = System.currentTimeMillis();
                    playlistLoader.load(this, filename);
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // Returns null. A failure has set ERROR_LOADING above, while a cancel leaves the
                    // status at LOADING.
                    if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                        return playlist;
                    }
                    // For example, with maxAgeMs 86400000 (24 h) and a save 25 h ago, the age is
                    // 90000000, so the result is STALE and null. A negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    long ageInMs = ms1 - playlistLoader.timestamp;
                    if (maxAgeMs > 0 && (ageInMs < 0 || ageInMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores this as the current
                        // playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf() throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                .name()));
        }
        return status;
    }


    /**
     * Returns a string that  all actions start with, then a period.
     *
     * @return String that all actions start with, then a period.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Sets the currently loaded playlist.
     *
     * @param p {@link Playlist} to be set for the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * Saves the given {@link Playlist} to a file.
     *
     * @param filename File to save playlist in.
     * @param p {@link Playlist} to save.
     */
    private void savePlaylist(Playlist p, String filename) {

        // A null or empty filename or a null playlist is reported as ERROR_SAVING. The filename
        // extra is left off the error broadcast when it is null.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING has to be set before save() runs, so onDestroy() leaves the loader alone while
        // the file is written.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(p);
        if (playlistLoader == null) {return;}
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved =
                    new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcaster.sendBroadcast(saved);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }


    /**
     * Updates the field and the preferences together. commit() writes synchronously, so
     * readStatus() sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {return;}
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {return;}
        edit.putString("STATUS", newStatus.name());
        edit.commit();
    }


    /**
     * The broadcast carries the current status, so callers call setStatus() first. Filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        // some kind of error occurred
        Intent notLoaded =
                new Intent(ACTION_PREFIX + "broadcast.ERROR");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            notLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (id != null) {
            notLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(notLoaded);
    }


    /**
     * Returns the current playlist.
     *
     * @return The current playlist, or {@code null} if no current playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // stop the loader or the expander if they are running
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is never cancelled, so that a half-written file is not left
            // behind.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX +
                        "MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancelled load reports CANCELLED_LOADING rather than
                // PLAYLIST_NOT_LOADED. The expander check can come from an earlier expand in this
                // instance.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    // we successfully loaded
                    if (p != null) {
                        Intent loaded =
                                new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        loaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        loaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(loaded);
                    }
                } else {
                    // handle load error
                    Intent notLoaded =
                            new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                    // loader was cancelled without throwing.
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    notLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(notLoaded);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;

                Playlist current = getCurrentPlaylist();
                String playlistId = null;
                // Expanding needs a playlist that was already loaded, because its id and metadata
                // are reused.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = current.id;
                // A missing extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int filesArrayResId = intent.getIntExtra(
                        EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesArrayResId = intent.getIntExtra(
                        EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsArrayResId = intent.getIntExtra(
                        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int typesArrayResId = intent.getIntExtra(
                        EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX +
                        "FILENAME");
                // A null filename passes this check. If saving was requested, savePlaylist() then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Id, title, creator, info, annotation and image come from the current
                        // playlist. Only the tracks come from the resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] types = res.getStringArray(typesArrayResId);
                            playlistExpander.description = current.description;
                            playlistExpander.author = current.author;
                            playlistExpander.category = current.category;
                            playlistExpander.image = current.image;
                            p = playlistExpander
                              .expand(files, titles, descriptions, types)
                              .build();
                        }
                    }
                }
                // Cancellation is checked after the build, so a cancelled expansion is never
                // stored or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because
                    // setCurrentPlaylist(p) runs afterwards.
                    AudioService.onPlaylistExpanded(current);
                    if (p != null) {
                        Intent expanded =
                                new Intent(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        expanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                                p.id);
                        broadcaster.sendBroadcast(expanded);
                    }
                    // Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // nothing; handled in onStartCommand()
            }
        }
    }


    /**
     * We override this here so we can see any incoming Intents before they start waiting in the
     * work queue, so that a cancel Intent can stop any running playlist tasks and this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a task already running
            // on the worker thread is cancelled at once.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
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
        // Every intent, CANCEL included, is still queued. onHandleIntent() treats CANCEL as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
